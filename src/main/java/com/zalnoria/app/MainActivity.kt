/*
 * Hosts the converter's single Compose screen, which reads all its state from a ConverterViewModel
 * and sends user actions back to it. Books come in through the system document picker and go to
 * selectBooks. Converting, cancelling and restoring a history entry are view model calls, and most
 * inputs are disabled while a run is active. After a successful run, Save fills a local queue of
 * files. A LaunchedEffect keyed on that queue opens one save dialog for the head file, and each
 * dialog result saves or skips that file and drops it from the queue.
 */
package com.zalnoria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.text.DateFormat
import java.util.Date

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel() returns the view model scoped to this activity, so its state outlives a
        // configuration change such as rotation.
        setContent { ConverterTheme { MainScreen(viewModel()) } }
    }
}

@Composable
fun MainScreen(vm: ConverterViewModel) {
    val context = LocalContext.current
    var showBackends by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // The converted books still to save, one system save dialog each.
    var unsaved by remember { mutableStateOf(emptyList<File>()) }
    // The contract returns an empty list when the user backs out, so a cancelled pick keeps the
    // earlier selection.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        if (it.isNotEmpty()) vm.selectBooks(it)
    }
    // The result is null when the dialog is dismissed. The head is dropped in both cases, so a
    // skipped book is not offered again and the rest of the queue still gets its dialogs. The
    // queue was not empty when the dialog was launched, so first() has an element.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) {
        if (it != null) vm.save(unsaved.first(), it)
        unsaved = unsaved.drop(1)
    }
    // Keyed on the list itself, the effect restarts whenever the queue changes. For example, with
    // [a.epub, b.epub] it suggests "a.epub", the result drops it, and the new key [b.epub]
    // launches the next dialog. An empty list launches nothing.
    LaunchedEffect(unsaved) { unsaved.firstOrNull()?.let { saver.launch(it.name) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { showBackends = true }, enabled = !vm.isConverting) {
                        Icon(Icons.Default.Settings, stringResource(R.string.backend_settings))
                    }
                    IconButton(onClick = { showAbout = true }) {
                        Icon(Icons.Default.Info, stringResource(R.string.about))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, enabled = !vm.isConverting) {
                Text(stringResource(R.string.choose_books))
            }
            // With no books, joinToString yields "", which ifEmpty swaps for the placeholder. Two
            // books show as "first.txt\nsecond.txt".
            Text(vm.inputFileNames.joinToString("\n").ifEmpty { stringResource(R.string.no_books) })
            // The options come from the current backend, so switching backend changes which output
            // formats are offered.
            FormatDropdown(
                label = stringResource(R.string.output_format),
                value = vm.outputFormat,
                options = vm.backend.outputFormats,
                enabled = !vm.isConverting,
                onSelect = { vm.outputFormat = it },
            )
            ConversionOptions(vm, enabled = !vm.isConverting)
            // During a run, Cancel takes Convert's place, so a second run cannot be started from
            // here.
            if (vm.isConverting) {
                Button(onClick = vm::cancel) { Text(stringResource(R.string.cancel)) }
            } else {
                // Convert stays disabled until at least one book is selected.
                Button(onClick = vm::convert, enabled = vm.inputUris.isNotEmpty()) { Text(stringResource(R.string.convert)) }
            }
            // Color.Unspecified keeps the default text colour for every status that is not an
            // error.
            Text(vm.status.text(context), color = if (vm.status.isError) MaterialTheme.colorScheme.error else Color.Unspecified)
            if (vm.status.isSuccess && vm.convertedFiles.isNotEmpty()) {
                // Assigning the list starts the save-dialog chain through the LaunchedEffect
                // above. Pressing Save again restarts it from the first file.
                Button(onClick = { unsaved = vm.convertedFiles }) { Text(stringResource(R.string.save)) }
            }
            if (vm.status.isError) {
                OutlinedButton(onClick = { reportOnGitHub(context, vm) }) { Text(stringResource(R.string.report)) }
            }
            if (vm.history.isNotEmpty()) Text(stringResource(R.string.history), style = MaterialTheme.typography.titleMedium)
            // Clicking an entry calls restore. Clicking is disabled during a run, so the inputs of
            // an active run cannot be swapped.
            vm.history.forEach { entry ->
                Column(Modifier.fillMaxWidth().clickable(enabled = !vm.isConverting) { vm.restore(entry) }.padding(vertical = 4.dp)) {
                    Text("${entry.fileName} → ${entry.outputFormat} (${entry.backend.label})")
                    // DateFormat.getDateTimeInstance formats the timestamp in the device's default
                    // locale and time zone.
                    Text(
                        entry.status.text(context) + " · " + DateFormat.getDateTimeInstance().format(Date(entry.timestamp)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
    // The chosen backend goes straight into the view model. The button that opens this dialog is
    // disabled during a run.
    if (showBackends) BackendSettingsDialog(vm.backend, onSelect = { vm.backend = it }, onDismiss = { showBackends = false })
    if (showAbout) AboutDialog { showAbout = false }
}
