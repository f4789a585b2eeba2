/*
 * Renders a collapsible panel of conversion settings in Compose. Each control reads its value
 * directly from a ConverterViewModel property and writes changes straight back, so the panel keeps
 * no copy of any option. ConversionOptions assembles the panel from FormatDropdown, CheckboxRow,
 * OptionGroup and OptionField, handing each a current value and a setter lambda. Visibility has
 * three layers: the panel is absent for the BOKO backend, sits behind a local show/hide toggle,
 * and then each OptionGroup has its own saveable collapsed state. The PDF cleanup button appends a
 * fixed flag string to the same free-form extra-arguments text that the Advanced group edits.
 */
package com.zalnoria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Appended as a single unit. The button's containment check compares against this whole string, so
 * editing it changes what counts as already applied.
 */
private const val PDF_CLEANUP_ARGS =
    "--enable-heuristics --unwrap-lines --delete-blank-paragraphs " +
        "--remove-paragraph-spacing --dehyphenate --change-justification left"

/**
 * Composes nothing while vm.backend is BOKO. The enabled flag reaches the toggle button and each
 * OptionGroup header. It does not reach the profile dropdown, the checkboxes, the radio buttons or
 * the fields inside the groups.
 */
@Composable
fun ConversionOptions(
    vm: ConverterViewModel,
    enabled: Boolean,
) {
    // Plain remember rather than rememberSaveable, so the panel reopens collapsed after
    // recreation. OptionGroup state, by contrast, is restored.
    var expanded by remember { mutableStateOf(false) }
    if (vm.backend != ConversionBackend.BOKO) {
        TextButton(
            onClick = { expanded = !expanded },
            enabled = enabled,
            contentPadding = PaddingValues(0.dp),
        ) {
            Icon(
                imageVector =
                    if (expanded) {
                        Icons.Default.KeyboardArrowUp
                    } else {
                        Icons.Default.KeyboardArrowDown
                    },
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.conversion_options))
        }
    }
    // The backend is checked again here. If it switches to BOKO while expanded is true, the panel
    // hides but expanded stays true, so it reappears open when another backend is chosen.
    if (expanded && vm.backend != ConversionBackend.BOKO) {
        FormatDropdown(
            label = stringResource(R.string.output_profile),
            value = vm.outputProfile,
            options = vm.outputProfiles,
            onSelect = { vm.outputProfile = it },
        )
        // PDF cleanup shortcut is only offered when at least one input is a PDF
        if (vm.inputFileNames.any { it.endsWith(".pdf", ignoreCase = true) }) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    if (!vm.extraArgs.contains(PDF_CLEANUP_ARGS)) {
                        // Empty or blank parts are filtered out before joining, so an extraArgs of
                        // "" becomes exactly PDF_CLEANUP_ARGS with no leading space. "--foo"
                        // becomes "--foo --enable-heuristics ...". Repeated taps do nothing while
                        // the full string is still present. If the user edits any part of it, the
                        // whole set is appended again.
                        vm.extraArgs = listOf(vm.extraArgs, PDF_CLEANUP_ARGS).filter { it.isNotBlank() }.joinToString(" ")
                    }
                },
            ) {
                Text(stringResource(R.string.apply_pdf_cleanup))
            }
        }
        Spacer(Modifier.height(8.dp))
        CheckboxRow(stringResource(R.string.smarten_punctuation), vm.smartenPunctuation) {
            vm.smartenPunctuation = it
        }
        // Case-sensitive match on "epub". The radios assign the strings "2" or "3"; if epubVersion
        // holds any other value, neither radio shows as selected.
        if (vm.outputFormat == "epub") {
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.epub_version_label))
                listOf("2", "3").forEach { version ->
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = vm.epubVersion == version, onClick = { vm.epubVersion = version })
                        Text(version)
                    }
                }
            }
        }
        // In batch mode only the title field is disabled, and its label switches to the batch
        // wording. Authors, publisher and comments stay editable.
        OptionGroup(stringResource(R.string.metadata), enabled) {
            OptionField(
                label =
                    stringResource(
                        if (vm.isBatch()) R.string.title_field_batch_disabled else R.string.title_field,
                    ),
                value = vm.title,
                enabled = !vm.isBatch(),
                onValueChange = { vm.title = it },
            )
            OptionField(stringResource(R.string.authors), vm.authors) { vm.authors = it }
            OptionField(stringResource(R.string.publisher), vm.publisher) { vm.publisher = it }
            OptionField(stringResource(R.string.comments), vm.comments) { vm.comments = it }
        }
        OptionGroup(stringResource(R.string.typography), enabled) {
            // Kept as raw text; nothing here parses or range-checks the size.
            OptionField(stringResource(R.string.base_font_size), vm.baseFontSize) { vm.baseFontSize = it }
            CheckboxRow(stringResource(R.string.disable_font_rescaling), vm.disableFontRescaling) {
                vm.disableFontRescaling = it
            }
        }
        OptionGroup(stringResource(R.string.margins_pt), enabled) {
            // Each field takes weight(1f), so the two fields in a row split the width equally
            // after the 8dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OptionField(stringResource(R.string.margin_top), vm.marginTop, modifier = Modifier.weight(1f)) { vm.marginTop = it }
                OptionField(stringResource(R.string.margin_bottom), vm.marginBottom, modifier = Modifier.weight(1f)) { vm.marginBottom = it }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OptionField(stringResource(R.string.margin_left), vm.marginLeft, modifier = Modifier.weight(1f)) { vm.marginLeft = it }
                OptionField(stringResource(R.string.margin_right), vm.marginRight, modifier = Modifier.weight(1f)) { vm.marginRight = it }
            }
        }
        // This field shows the same extraArgs text that the PDF cleanup button writes, so the
        // appended flags appear here and can be edited or removed.
        OptionGroup(stringResource(R.string.advanced), enabled) {
            Text(stringResource(R.string.extra_arguments), style = MaterialTheme.typography.labelLarge)
            OutlinedTextField(
                value = vm.extraArgs,
                onValueChange = { vm.extraArgs = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.extra_arguments)) },
            )
            Text(stringResource(R.string.remove_exact_text), style = MaterialTheme.typography.labelLarge)
            OutlinedTextField(
                value = vm.removeText,
                onValueChange = { vm.removeText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.remove_exact_text)) },
            )
        }
    }
}

/**
 * The text field is read-only and ignores typing; it only anchors the menu. Because expanded is
 * combined with enabled both when read and when changed, a disabled dropdown cannot open even if
 * expanded was left true. Selecting an option calls onSelect first, then closes the menu. The
 * value shown does not have to be one of the options.
 */
@Composable
fun FormatDropdown(
    label: String,
    value: String,
    options: List<String>,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = Modifier.fillMaxWidth(),
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        )
        // Receives the same gated flag as the box; dismissing by tapping outside only resets the
        // local state.
        ExposedDropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
            options.forEach {
                DropdownMenuItem(
                    text = { Text(it) },
                    onClick = {
                        onSelect(it)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Only the checkbox itself toggles; tapping the label text does nothing.
 */
@Composable
private fun CheckboxRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label)
    }
}

/**
 * Starts collapsed and uses rememberSaveable, so its state survives recreation. The content is
 * composed only while expanded, so collapsed fields leave composition. Enabled only disables the
 * header, so a group that is already open keeps its content visible after being disabled.
 */
@Composable
private fun OptionGroup(
    label: String,
    enabled: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block. Since the arrow icon has no contentDescription, this is what tells accessibility
    // services whether the group is open.
    val stateText = stringResource(if (expanded) R.string.expanded else R.string.collapsed)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider()
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.fillMaxWidth().semantics { stateDescription = stateText },
            enabled = enabled,
            contentPadding = PaddingValues(vertical = 12.dp),
        ) {
            // The weight fills the button's row, pushing the arrow to the trailing edge.
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Icon(
                imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
            )
        }
        if (expanded) {
            content()
        }
    }
}

/**
 * The caller's modifier is applied first and fillMaxWidth is added after it. In the margin rows
 * the weight therefore sets the share of the row, and the field fills that share.
 */
@Composable
private fun OptionField(
    label: String,
    value: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
    )
}
