/*
 * Holds the conversion form as Compose state and starts each conversion. convert turns the form
 * into an argument list and runs a ConversionWorker in a fresh temporary directory under the
 * cache. When the worker finishes, the outcome goes to status, convertedFiles and a capped history
 * list. The chosen backend persists in shared preferences, and its setter keeps outputFormat among
 * the formats that backend can write. worker holds the running job so that cancel can reach it,
 * and it is cleared when the result arrives.
 */
package com.zalnoria.app

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.launch

private const val PREFERENCES_NAME = "settings"

private const val BACKEND_PREFERENCE_KEY = "backend"

private const val MAX_HISTORY_ENTRIES = 20

private const val CONVERSION_RUNS_DIRECTORY = "conversion-runs"

/** Characters that Python's re.escape escapes, so removeText matches only itself in Calibre. */
private const val PYTHON_REGEX_SPECIAL = "()[]{}?*+-|^$\\.&~# \t\n\r\u000b\u000c"

class ConverterViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private var worker: ConversionWorker? = null
    /**
     * A missing or unknown stored name falls back to AUTO.
     */
    private var savedBackend by mutableStateOf(
        ConversionBackend.entries.firstOrNull { it.name == preferences.getString(BACKEND_PREFERENCE_KEY, null) }
            ?: ConversionBackend.AUTO,
    )

    /** Kept in the preferences; a format that the new backend cannot write becomes its first. */
    var backend: ConversionBackend
        get() = savedBackend
        set(value) {
            savedBackend = value
            preferences.edit().putString(BACKEND_PREFERENCE_KEY, value.name).apply()
            // For example, if the current format is absent from the new backend's outputFormats,
            // it becomes that list's first entry.
            if (outputFormat !in value.outputFormats) outputFormat = value.outputFormats.first()
        }
    var outputFormat by mutableStateOf(savedBackend.outputFormats.first())
    val outputProfiles = listOf("default", "tablet", "kindle", "kindle_pw3", "kobo", "nook", "generic_eink")
    var outputProfile by mutableStateOf(outputProfiles.first())
    var smartenPunctuation by mutableStateOf(false)
    var epubVersion by mutableStateOf("2")
    var title by mutableStateOf("")
    var authors by mutableStateOf("")
    var publisher by mutableStateOf("")
    var comments by mutableStateOf("")
    var baseFontSize by mutableStateOf("")
    var disableFontRescaling by mutableStateOf(false)
    var marginTop by mutableStateOf("")
    var marginBottom by mutableStateOf("")
    var marginLeft by mutableStateOf("")
    var marginRight by mutableStateOf("")
    var extraArgs by mutableStateOf("")
    var removeText by mutableStateOf("")

    var inputUris by mutableStateOf(emptyList<Uri>())
        private set
    var inputFileNames by mutableStateOf(emptyList<String>())
        private set
    val inputFileName: String
        get() = inputFileNames.joinToString(", ")
    var status by mutableStateOf(StatusMessage())
        private set
    var isConverting by mutableStateOf(false)
        private set
    var convertedFiles by mutableStateOf(emptyList<File>())
        private set
    /**
     * Newest entry first, at most MAX_HISTORY_ENTRIES long.
     */
    val history = mutableStateListOf<HistoryEntry>()

    fun isBatch(): Boolean = inputFileNames.size > 1

    fun selectBooks(uris: List<Uri>) {
        val resolver = getApplication<Application>().contentResolver
        // Names stay index-aligned with uris. Each one is the provider's display name, else the
        // URI's last path segment, else empty.
        inputFileNames = uris.map { uri ->
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment.orEmpty()
        }
        inputUris = uris
    }

    fun restore(entry: HistoryEntry) {
        inputUris = entry.uris
        inputFileNames = entry.fileNames
        // The backend is set before the format: its setter may replace outputFormat, and the next
        // line then restores the saved format.
        backend = entry.backend
        outputFormat = entry.outputFormat
    }

    fun convert() {
        val application = getApplication<Application>()
        val runs = File(application.cacheDir, CONVERSION_RUNS_DIRECTORY).apply { mkdirs() }
        // Snapshots the inputs now; status and timestamp are filled in when the run ends.
        val entry = HistoryEntry(inputFileName, outputFormat, StatusMessage(), 0, inputUris, inputFileNames, backend)
        val run = ConversionWorker(
            application, createTempDirectory(runs.toPath(), "run").toFile(), inputUris, inputFileNames,
            outputFormat, calibreArguments(), backend,
        ) { status = it }
        worker = run
        isConverting = true
        convertedFiles = emptyList()
        // Shows 0 of N at the start, where N is the number of selected inputs.
        status = StatusMessage(R.string.status_converting_progress, listOf("0", inputUris.size.toString()))
        viewModelScope.launch {
            val result = run.run()
            status = result.status
            convertedFiles = result.files
            // With 20 entries already present, the new one makes 21 and the loop drops the oldest.
            history.add(0, entry.copy(status = result.status, timestamp = System.currentTimeMillis()))
            while (history.size > MAX_HISTORY_ENTRIES) history.removeAt(history.lastIndex)
            worker = null
            isConverting = false
        }
    }

    fun cancel() {
        // Does nothing when no conversion is running.
        worker?.cancel()
    }

    fun save(file: File, target: Uri) {
        try {
            getApplication<Application>().contentResolver.openOutputStream(target)!!.use { file.inputStream().use { input -> input.copyTo(it) } }
        } catch (e: Exception) {
            // A failed copy is reported through status rather than thrown.
            status = StatusMessage(R.string.status_error, listOf(e.message.orEmpty()), isError = true)
        }
    }

    private fun calibreArguments(): List<String> {
        // The BOKO backend receives no arguments at all.
        if (backend == ConversionBackend.BOKO) return emptyList()
        val args = mutableListOf("--output-profile", outputProfile)
        fun option(name: String, value: String) {
            if (value.isNotBlank()) args += listOf(name, value.trim())
        }
        if (smartenPunctuation) args += "--smarten-punctuation"
        if (outputFormat == "epub") args += listOf("--epub-version", epubVersion)
        // A batch would give every book the same title, so the title is only passed for a single
        // input.
        if (!isBatch()) option("--title", title)
        option("--authors", authors)
        option("--publisher", publisher)
        option("--comments", comments)
        option("--base-font-size", baseFontSize)
        if (disableFontRescaling) args += "--disable-font-rescaling"
        option("--margin-top", marginTop)
        option("--margin-bottom", marginBottom)
        option("--margin-left", marginLeft)
        option("--margin-right", marginRight)
        // Split on whitespace with no quoting, so a value containing spaces becomes separate
        // arguments.
        args += extraArgs.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (removeText.isNotEmpty()) {
            // Each special character gets a backslash, for example a.b becomes a\.b, and the empty
            // replacement then deletes every literal match.
            args += listOf("--sr1-search", removeText.map { if (it in PYTHON_REGEX_SPECIAL) "\\$it" else "$it" }.joinToString(""))
            args += listOf("--sr1-replace", "")
        }
        return args
    }
}
