/*
 * Robolectric tests that drive ConversionWorker from start to finish. For each run, a fresh
 * ConversionService is registered for the worker to bind to, and the worker gets a new temp
 * directory under the cache and the books as file URIs. The worker then runs on the main looper
 * until it returns a ConversionResult. The tests check the status message, the files produced and
 * their contents, and how AUTO routes between boko and Calibre. They also cover partial batches,
 * boko rejecting Calibre options, and that failed or cancelled runs leave no run directory.
 */
package com.zalnoria.app

import android.net.Uri
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConversionWorkerTest {
    private val runs = RuntimeEnvironment.getApplication().cacheDir
    /**
     * This starts as a fixed path that is never created. convert replaces it with a fresh folder,
     * while the cancel test passes this path unchanged and checks that it still does not exist
     * afterwards.
     */
    private var directory = File(runs, "run")

    private fun convert(books: List<File>, format: String, args: List<String>, backend: ConversionBackend): ConversionResult {
        provideConversionService()
        // A new directory per run keeps the files of earlier runs in the same test apart, as in
        // the three runs of bokoAndAutoRouteThroughBoko.
        directory = createTempDirectory(runs.toPath(), "run").toFile()
        val worker = ConversionWorker(
            RuntimeEnvironment.getApplication(), directory, books.map(Uri::fromFile), books.map { it.name },
            format, args, backend,
        )
        // run is a suspend function and the bound service's replies arrive on the main looper, so
        // the looper must be idled until the run completes.
        return onMainLooper { worker.run() }
    }

    @Test
    fun calibreConvertsWithItsOptions() {
        val result = convert(listOf(book("walk.txt")), "epub", listOf("--title", "Valley Walk"), ConversionBackend.CALIBRE)

        assertEquals(StatusMessage(R.string.status_done, isSuccess = true), result.status)
        val epub = result.files.single()
        assertEquals("walk.epub", epub.name)
        val text = zipText(epub)
        assertTrue(text.contains("application/epub+zip"))
        assertTrue(text.contains("Valley Walk"))
        assertTrue(text.contains("quiet morning"))
    }

    @Test
    fun bokoAndAutoRouteThroughBoko() {
        // The assertion below shows that the boko run hands these bytes on unchanged as its kfx
        // output.
        val epub = book("shelf.epub", "stand-in bytes")
        val boko = convert(listOf(epub), "kfx", emptyList(), ConversionBackend.BOKO)
        assertEquals("stand-in bytes", boko.files.single().readText())

        // md is written only by boko, so AUTO goes Calibre (to an EPUB), then boko, which copies it.
        val auto = convert(listOf(book("notes.txt")), "md", emptyList(), ConversionBackend.AUTO)
        assertEquals("notes.md", auto.files.single().name)
        assertTrue(zipText(auto.files.single()).contains("quiet morning"))

        // kfx is read only by boko, so AUTO goes boko (the stand-in passes the EPUB bytes on), then Calibre.
        val kfx = book("notes.kfx").apply { writeBytes(auto.files.single().readBytes()) }
        val fromKfx = convert(listOf(kfx), "txt", emptyList(), ConversionBackend.AUTO)
        assertTrue(fromKfx.files.single().readText().contains("quiet morning"))
    }

    @Test
    fun batchKeepsTheBooksThatConverted() {
        // The second book is not a valid EPUB, so one book of the batch fails and one converts.
        val result = convert(listOf(book("good.txt"), book("broken.epub", "not a book")), "epub", emptyList(), ConversionBackend.CALIBRE)

        assertEquals(R.string.status_done_partial, result.status.resourceId)
        // One converted and one failed book give "1" and "1" as the first two arguments, and the
        // third argument starts with the failing book's name.
        assertEquals(listOf("1", "1"), result.status.args.take(2))
        assertTrue(result.status.args[2].startsWith("broken.epub: "))
        assertEquals("good.epub", result.files.single().name)
    }

    @Test
    fun bokoRefusesCalibreOptions() {
        val result = convert(listOf(book("shelf.epub")), "epub", listOf("--title", "x"), ConversionBackend.BOKO)

        assertEquals(R.string.status_error, result.status.resourceId)
        assertTrue(result.status.isError)
        assertEquals(listOf("Calibre options are unavailable with boko"), result.status.args)
        // The refusal comes before any file is written, and the run directory is not left behind.
        assertFalse(directory.exists())
    }

    @Test
    fun cancelReportsCancelledAndLeavesNoFolder() {
        provideConversionService()
        lateinit var run: ConversionWorker
        run = ConversionWorker(
            RuntimeEnvironment.getApplication(), directory, listOf(Uri.fromFile(book("long.txt"))), listOf("long.txt"),
            "epub", emptyList(), ConversionBackend.CALIBRE,
        ) { run.cancel() }
        val result = onMainLooper { run.run() }

        assertEquals(StatusMessage(R.string.status_cancelled), result.status)
        assertTrue(result.files.isEmpty())
        assertFalse(directory.exists())
    }
}
