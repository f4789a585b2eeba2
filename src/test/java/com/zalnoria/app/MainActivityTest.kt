/*
 * Compose UI tests that launch MainActivity under Robolectric and work the screen through its
 * visible texts and content descriptions. System picker and save dialogs are answered by giving
 * the last activity started for a result an intent that holds the chosen URIs. Conversions bind a
 * freshly registered service and are awaited by polling for a status text. The tests cover batch
 * display, the backend persisting across recreation, converting and saving a DOCX, cancelling,
 * reporting an error and restoring it from history, and the About dialog.
 */
package com.zalnoria.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // AndroidViewModelFactory keeps its first Application in a static field, but Robolectric makes a
    // new Application for each test.
    @After
    fun forgetApplication() {
        // Clearing the static field makes the next test's viewModel() build its factory around
        // that test's new Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    /** Answers the system dialog that the screen started last (the picker or the save dialog). */
    private fun answer(vararg uris: Uri) {
        val activity = shadowOf(rule.activity)
        val data = Intent().apply {
            // OpenMultipleDocuments reads every URI from clipData, while CreateDocument reads only
            // Intent.data, so the intent carries both.
            clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            data = uris.first()
        }
        // The result goes to the activity most recently started for a result, so answer must
        // follow the click that opened the dialog.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    private fun pick(vararg books: File) {
        rule.onNodeWithText("Choose books").performClick()
        answer(*books.map(Uri::fromFile).toTypedArray())
        // Waiting lets recomposition show the picked names before the test looks for them.
        rule.waitForIdle()
    }

    private fun convert() {
        provideConversionService()
        rule.onNodeWithText("Convert").performClick()
    }

    private fun waitFor(status: String) =
        rule.waitUntil(120_000) { rule.onAllNodesWithText(status, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pickingTwoBooksShowsThemAsABatch() {
        pick(book("first.txt"), book("second.txt"))

        rule.onNodeWithText("first.txt\nsecond.txt").assertExists()
        rule.onNodeWithText("Conversion options").performClick()
        // performScrollTo brings the section into view, since it may lie below the visible part of
        // the column.
        rule.onNodeWithText("Metadata").performScrollTo().performClick()
        rule.onNodeWithText("Title (not set for a batch)").assertExists()
    }

    @Test
    fun chosenBackendStaysAfterRecreation() {
        rule.onNodeWithContentDescription("Conversion backend").performClick()
        rule.onNodeWithText("boko").performClick()
        rule.onNodeWithText("Close").performClick()
        // recreate destroys and rebuilds the activity, so the checks below see only what survived.
        rule.activityRule.scenario.recreate()

        // With boko chosen, the options section is not shown.
        rule.onNodeWithText("Conversion options").assertDoesNotExist()
        rule.onNodeWithContentDescription("Conversion backend").performClick()
        rule.onNodeWithText("Reads: epub, azw3, mobi, kfx").assertExists()
    }

    @Test
    fun convertsAndSavesABook() {
        pick(book("river.txt"))
        // Clicking the current format "epub" opens the format dropdown, from which docx is chosen.
        rule.onNodeWithText("epub").performClick()
        rule.onNodeWithText("docx").performScrollTo().performClick()
        convert()
        waitFor("Done")

        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.waitForIdle()
        val saved = File(RuntimeEnvironment.getApplication().filesDir, "saved.docx")
        answer(Uri.fromFile(saved))
        rule.waitForIdle()
        // A saved DOCX is a zip with a word/document.xml entry.
        ZipFile(saved).use { assertNotNull(it.getEntry("word/document.xml")) }
    }

    @Test
    fun cancelsARun() {
        pick(book("lake.txt"))
        convert()
        rule.onNodeWithText("Cancel").performClick()
        waitFor("Cancelled")
    }

    @Test
    fun failedRunIsReportedAndHistoryRestoresIt() {
        pick(book("broken.epub", "not a book"))
        convert()
        waitFor("Error: broken.epub: ")

        rule.onNodeWithText("Report").performScrollTo().performClick()
        val report = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, report.action)
        // The report's data URI is percent-encoded, so it is decoded before searching it for the
        // error text.
        assertTrue(Uri.decode(report.dataString).contains("**Error:** Error: broken.epub: "))

        pick(book("other.txt"))
        // Picking another book first changes the selection, so the assertion below shows that
        // restore put broken.epub back.
        rule.onNodeWithText("broken.epub → epub (Auto)").performScrollTo().performClick()
        rule.onNodeWithText("broken.epub").assertExists()
    }

    @Test
    fun aboutShowsTheVersion() {
        rule.onNodeWithContentDescription("About").performClick()
        rule.onNodeWithText("Version 1.0").assertExists()
    }
}
