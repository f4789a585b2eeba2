package com.zalnoria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity on Robolectric, which plays Android. It writes a picture of the
 * main screen to target/main-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MainScreenExample {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Android's part: the service that a run binds to.
        provideConversionService()
        rule.waitForIdle()
        val screen = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/main-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(node: SemanticsNode): List<String> = with(node.config) {
            getOrNull(SemanticsProperties.ContentDescription).orEmpty() + getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text)
        } + node.children.flatMap(::texts)
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.joinToString("\n"))
    }
}
