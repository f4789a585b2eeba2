/*
 * Builds two Compose dialogs and a helper that opens a prefilled issue form in the repository. The
 * backend dialog shows one radio row for every ConversionBackend entry and passes each pick to
 * onSelect without keeping state itself, so the caller must feed the new backend back in to move
 * the check mark and refresh the format summary. The about dialog shows the installed version and
 * links to the repository. Both dialogs call CenterDialogWindow inside their text slot to center
 * the window that hosts them. The issue helper reads the view model's current state and device
 * details into the form's query string.
 */
package com.zalnoria.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Gravity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider

/**
 * The about dialog's button and the issue helper both open this repository address.
 */
private const val REPOSITORY_URL = "https://git.example/project"

@Composable
fun BackendSettingsDialog(
    backend: ConversionBackend,
    onSelect: (ConversionBackend) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.backend_settings)) },
        text = {
            CenterDialogWindow()
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                ConversionBackend.entries.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = backend == item,
                                onClick = { onSelect(item) },
                                role = Role.RadioButton,
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A null onClick leaves clicks to the row's selectable, so one tap is not
                        // handled twice.
                        RadioButton(selected = backend == item, onClick = null)
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(item.labelRes), style = MaterialTheme.typography.titleSmall)
                            Text(stringResource(item.descRes), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                HorizontalDivider()
                Spacer(Modifier.height(8.dp))

                // The summary follows the backend passed in, not the tapped row, so it changes
                // only after the caller recomposes with the new selection; for example formats mp3
                // and ogg read "mp3, ogg".
                val supportedInputs = backend.inputFormats.joinToString(", ")
                val supportedOutputs = backend.outputFormats.joinToString(", ")

                Text(
                    stringResource(R.string.input_formats_summary, supportedInputs),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    stringResource(R.string.output_formats_summary, supportedOutputs),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The version is looked up once and kept across recompositions, and it falls back to "unknown"
    // when the name is null or the package lookup throws.
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(REPOSITORY_URL)))
            }) {
                Text(stringResource(R.string.open_source_code))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.close))
            }
        },
        title = { Text(stringResource(R.string.about)) },
        text = {
            CenterDialogWindow()
            Column {
            Text(stringResource(R.string.version_format, versionName))
            Text(stringResource(R.string.author))
            Text(stringResource(R.string.license))
            }
        },
        )
}

/** Keeps the enclosing dialog window centered on screen. */
@Composable
private fun CenterDialogWindow() {
    // Inside a dialog the composed view's parent supplies the dialog window; anywhere else the
    // cast yields null and the effect does nothing.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    // SideEffect runs after every successful recomposition, so the gravity is set again on each
    // one.
    SideEffect { window?.setGravity(Gravity.CENTER) }
}

fun reportOnGitHub(context: Context, vm: ConverterViewModel) {
    val body = buildString {
        appendLine("## Bug Report")
        appendLine("")
        appendLine("- **Steps to reproduce:**")
        appendLine("- **Expected result:**")
        // The status is turned into text with the given context, so the report holds the message
        // the user sees.
        appendLine("- **Error:** ${vm.status.text(context)}")
        appendLine("- **Input file:** ${vm.inputFileName}")
        appendLine("- **Output format:** ${vm.outputFormat}")
        appendLine("- **Backend:** ${vm.backend.label}")
        appendLine("- **Output profile:** ${vm.outputProfile}")
        appendLine("- **Device:** ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("- **Android:** ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("- **Extra args:** ${vm.extraArgs}")
        appendLine("")
        // The body carries the input file name and extra args, so the user is asked to strip
        // private details first.
        appendLine("Remove personal information before submitting.")
    }

    // Everything after the last dot is taken as the input type, so "track.flac" gives "flac",
    // while a name with no dot is used whole.
    val title = "Conversion failed: ${vm.inputFileName.substringAfterLast(".")} → ${vm.outputFormat}"
    // Uri.encode percent-encodes the title and the multi-line body so spaces, line breaks and
    // symbols survive in the query string, and the bug label is set in the same request.
    val url = "$REPOSITORY_URL/issues/new?title=${Uri.encode(title)}&body=${Uri.encode(body)}&labels=bug"
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
