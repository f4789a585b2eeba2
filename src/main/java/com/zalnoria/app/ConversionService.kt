/*
 * Runs book conversions in a bound service driven by Messenger messages. RUN starts one background
 * thread that copies each selected book into a numbered job folder and converts it with boko, with
 * calibre through Python, or with both. The thread replies PROGRESS before each book and DONE with
 * a status and the output paths. CANCEL and onDestroy stop work by killing the whole process. Run
 * state is kept only in the started flag and on the worker thread's stack.
 */
package com.zalnoria.app

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import io.github.ixrino.boko.Boko
import java.io.File

class ConversionService : Service() {
    /**
     * It is only read and set on the main looper, so it needs no lock. It is never reset, so each
     * instance runs at most one conversion.
     */
    private var started = false
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        when (message.what) {
            // A second RUN is ignored and gets no reply.
            RUN -> if (!started) {
                started = true
                // These are read before the thread starts because the Message is recycled once the
                // handler returns.
                val data = message.data
                val reply = message.replyTo
                Thread {
                    // A missing Bundle key, a failed require, or a per-book folder error ends up
                    // here as an error status with no files.
                    val result = try {
                        convertBooks(data, reply)
                    } catch (e: Exception) {
                        ConversionResult(
                            StatusMessage(R.string.status_error, listOf(e.message.orEmpty()), isError = true),
                        )
                    }
                    val bundle = result.status.toBundle()
                    // The output paths go under the files key, next to whatever toBundle wrote.
                    // The list is empty when nothing converted.
                    bundle.putStringArrayList("files", ArrayList(result.files.map { it.absolutePath }))
                    send(reply, DONE, bundle)
                }.start()
            }
            // Killing the process halts boko or calibre mid-call, and the client then receives no
            // DONE.
            CANCEL -> Process.killProcess(Process.myPid())
        }
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        super.onDestroy()
        // This ends a worker thread that is still converting once the service is destroyed, for
        // example after the last client unbinds.
        Process.killProcess(Process.myPid())
    }

    private fun send(reply: Messenger, what: Int, data: Bundle) {
        try {
            reply.send(Message.obtain(null, what).apply { this.data = data })
        } catch (e: RemoteException) {
            // A RemoteException means the client can no longer receive replies, so the process is
            // stopped instead of converting for nobody.
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Validates the whole request first, then converts the books in order. A copy or conversion
     * failure is recorded for that book and the loop moves on, but errors in validation or folder
     * creation abort the batch.
     */
    private fun convertBooks(data: Bundle, reply: Messenger): ConversionResult {
        val directory = File(data.getString("directory")!!)
        val uris = data.getStringArrayList("uris")!!
        val names = data.getStringArrayList("names")!!
        val format = data.getString("format")!!
        val args: List<String> = data.getStringArrayList("args") ?: emptyList()
        // The backend is matched by enum name, so the client must send CALIBRE, not the label
        // Calibre.
        val backend = ConversionBackend.entries.firstOrNull {
            it.name == data.getString("backend")
        } ?: error("Unknown conversion backend")
        require(uris.isNotEmpty() && uris.size == names.size) { "Invalid book selection" }
        require(format in backend.outputFormats) { "Unsupported output for ${backend.label}: $format" }
        // Only the name's extension is checked, compared in lowercase, and a name without a dot
        // fails.
        require(names.all { it.substringAfterLast('.', "").lowercase() in backend.inputFormats }) {
            "Unsupported input for ${backend.label}"
        }
        // The extra args are calibre options, and the BOKO path never passes them on.
        require(backend != ConversionBackend.BOKO || args.isEmpty()) {
            "Calibre options are unavailable with boko"
        }
        val converted = mutableListOf<File>()
        val failures = mutableListOf<String>()
        for ((index, original) in names.withIndex()) {
            // The index is zero-based, so three books send 0/3, 1/3 and 2/3.
            send(
                reply,
                PROGRESS,
                StatusMessage(
                    R.string.status_converting_progress,
                    listOf(index.toString(), uris.size.toString()),
                ).toBundle(),
            )
            // mkdirs returns false if the folder already exists, so a reused directory aborts the
            // batch here, outside the per-book try.
            val job = File(directory, index.toString())
            check(job.mkdirs()) { "Could not create temporary directory" }
            val name = File(original).name
            val source = File(job, "source").also { check(it.mkdir()) { "Could not create input directory" } }
            // The extension is lowercased to match the format sets. For example, Book.EPUB is
            // copied as Book.epub.
            val input = File(source, name.substringBeforeLast('.') + "." + name.substringAfterLast('.').lowercase())
            // Book.epub converted to mobi becomes Book.mobi. A blank base name such as .epub
            // becomes book.mobi.
            val output = File(job, name.substringBeforeLast('.').ifBlank { "book" } + "." + format)
            val stages = File(source, "stages")
            val intermediate = File(stages, "intermediate.epub")
            val normalized = File(stages, "normalized.epub")
            try {
                (contentResolver.openInputStream(Uri.parse(uris[index]))
                    ?: error("Could not read $name")).use { stream ->
                    input.outputStream().use(stream::copyTo)
                }
                when (backend) {
                    ConversionBackend.BOKO -> convertWithBoko(input, output)
                    ConversionBackend.CALIBRE -> convertWithCalibre(input, output, args, directory)
                    // Suppose a kfx book is converted to md. Boko first writes normalized.epub
                    // because calibre cannot read kfx. Calibre cannot write md either, so it
                    // writes intermediate.epub, and boko then produces the md file.
                    ConversionBackend.AUTO -> {
                        check(stages.mkdir()) { "Could not create conversion staging directory" }
                        val calibreSource = if (input.extension in ConversionBackend.CALIBRE.inputFormats) {
                            input
                        } else {
                            normalized.also { convertWithBoko(input, it) }
                        }
                        val calibreTarget =
                            if (format in ConversionBackend.CALIBRE.outputFormats) output else intermediate
                        convertWithCalibre(calibreSource, calibreTarget, args, directory)
                        if (calibreTarget != output) convertWithBoko(intermediate, output)
                    }
                }
                // This check covers the boko-only path, which has no output check of its own.
                check(output.isFile && output.length() > 0L) { "Converter produced no output" }
                converted += output
            } catch (e: Exception) {
                // A partial output is deleted so that a failed book never appears among the
                // results.
                output.delete()
                failures += "$name: ${e.message}"
            } finally {
                // The output file stays in the job folder for the caller, while the input and
                // staging copies are removed either way.
                input.delete()
                intermediate.delete()
                normalized.delete()
            }
        }
        // With several books, three books and one failure report 2, 1 and that failure line. A
        // single successful book gets the plain done status.
        val status = when {
            converted.isEmpty() -> StatusMessage(R.string.status_error, listOf(failures.joinToString("\n")), isError = true)
            uris.size == 1 -> StatusMessage(R.string.status_done, isSuccess = true)
            failures.isEmpty() ->
                StatusMessage(R.string.status_done_batch, listOf(converted.size.toString()), isSuccess = true)
            else -> StatusMessage(
                R.string.status_done_partial,
                listOf(converted.size.toString(), failures.size.toString(), failures.joinToString("\n")),
                isSuccess = true,
            )
        }
        return ConversionResult(status, converted)
    }

    private fun convertWithBoko(input: File, output: File) {
        // Boko failures are only rethrown here when they are a LinkageError, such as
        // UnsatisfiedLinkError. The per-book catch handles only Exception, so an Error would
        // otherwise escape it.
        try {
            Boko.convert(input.absolutePath, output.absolutePath)
        } catch (e: LinkageError) {
            throw IllegalStateException("boko backend unavailable: ${e.message}", e)
        }
    }

    private fun convertWithCalibre(input: File, output: File, args: List<String>, directory: File) {
        // Python is started once per process and reused for later books.
        if (!Python.isStarted()) Python.start(AndroidPlatform(this))
        val python = Python.getInstance()
        val temporary = File(directory, "tmp").also {
            check(it.isDirectory || it.mkdirs()) { "Could not create scratch directory" }
        }.absolutePath
        // Python's temporary files go into a tmp folder shared by all books, which is why an
        // existing folder is accepted.
        python.getModule("tempfile").put("tempdir", temporary)
        // The returned mapping is read for its success and message keys.
        val result = python.getModule("ebook_converter_lib").callAttr(
            "convert",
            input.absolutePath,
            output.absolutePath,
            *args.toTypedArray(),
        )
        if (!result.callAttr("__getitem__", "success").toBoolean()) {
            // The module's message becomes this book's failure line in convertBooks.
            error(result.callAttr("__getitem__", "message").toString())
        }
        check(output.isFile && output.length() > 0L) { "Calibre produced no output" }
    }

    companion object {
        /**
         * RUN and CANCEL arrive from the client, and PROGRESS and DONE are sent back to it.
         */
        const val RUN = 1
        const val CANCEL = 2
        const val PROGRESS = 3
        const val DONE = 4
    }
}
