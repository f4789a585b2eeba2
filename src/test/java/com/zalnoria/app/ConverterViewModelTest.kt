/*
 * Robolectric tests for ConverterViewModel. They cover the format fallback when the backend
 * changes, the backend persisting across view model instances, and options reaching Calibre. They
 * also cover saving a converted file, the batch rule for the title, and the capped history with
 * restore. convertAndWait registers a service, starts a run, and idles the main looper until
 * isConverting clears.
 */
package com.zalnoria.app

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConverterViewModelTest {
    private val application = RuntimeEnvironment.getApplication()

    private fun ConverterViewModel.convertAndWait() {
        provideConversionService()
        convert()
        // convert returns at once, and the result arrives later through the main looper.
        idleUntil { !isConverting }
    }

    @Test
    fun backendIsKeptAndAnUnwritableFormatFallsBack() {
        val vm = ConverterViewModel(application)
        vm.outputFormat = "kfx"
        // Calibre does not offer kfx, so setting this backend makes outputFormat fall back to
        // "epub".
        vm.backend = ConversionBackend.CALIBRE

        assertEquals("epub", vm.outputFormat)
        // A new instance reads back the backend set on the first one, so the choice is stored
        // outside the instance.
        assertEquals(ConversionBackend.CALIBRE, ConverterViewModel(application).backend)
    }

    @Test
    fun optionsReachCalibreAndTheBookIsSaved() {
        val vm = ConverterViewModel(application)
        vm.selectBooks(listOf(Uri.fromFile(book("hills.txt", "The hills (far away) were green.\n"))))
        vm.title = "Green Hills"
        vm.authors = "Ann Walker"
        // Removing the literal "(far away) " turns the line into "The hills were green.", which is
        // checked below.
        vm.removeText = "(far away) "
        vm.convertAndWait()

        assertTrue(vm.status.isSuccess)
        val saved = File(application.filesDir, "saved.epub")
        vm.save(vm.convertedFiles.single(), Uri.fromFile(saved))
        val text = zipText(saved)
        assertTrue(text.contains("Green Hills"))
        assertTrue(text.contains("Ann Walker"))
        assertTrue(text.contains("The hills were green."))

        // In a batch one title cannot fit every book, so it is not passed.
        vm.selectBooks(listOf(Uri.fromFile(book("one.txt")), Uri.fromFile(book("two.txt"))))
        vm.convertAndWait()
        assertEquals(R.string.status_done_batch, vm.status.resourceId)
        vm.convertedFiles.forEach {
            assertFalse(zipText(it).contains("Green Hills"))
            assertTrue(zipText(it).contains("Ann Walker"))
        }
    }

    @Test
    fun historyKeepsTheNewestRunsAndRestoresOne() {
        val vm = ConverterViewModel(application)
        vm.backend = ConversionBackend.BOKO
        // Twenty-one books, book0 to book20, one run each.
        val books = (0..20).map { Uri.fromFile(book("book$it.txt")) }
        // boko reads no txt, so each run fails at once.
        books.forEach {
            vm.selectBooks(listOf(it))
            vm.convertAndWait()
        }

        // Twenty-one runs leave twenty entries, newest first: book20 heads the list, and book0,
        // the oldest, is dropped.
        assertEquals(20, vm.history.size) // MAX_HISTORY_ENTRIES
        assertEquals(listOf("book20.txt", "book1.txt"), listOf(vm.history.first().fileName, vm.history.last().fileName))
        assertTrue(vm.history.first().status.isError)

        vm.backend = ConversionBackend.CALIBRE
        vm.outputFormat = "docx"
        // Counting from book20 at index 0, index 5 is book15.
        vm.restore(vm.history[5])
        assertEquals(listOf(books[15]), vm.inputUris)
        assertEquals(listOf("book15.txt"), vm.inputFileNames)
        // restore brings back the entry's backend and format, overriding the CALIBRE and docx set
        // just above.
        assertEquals(ConversionBackend.BOKO, vm.backend)
        assertEquals("epub", vm.outputFormat)
    }
}
