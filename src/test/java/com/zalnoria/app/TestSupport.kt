package com.zalnoria.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Android's part of a run: a fresh ConversionService (as a fresh process) for the worker's bindService. */
fun provideConversionService() {
    val application: Application = RuntimeEnvironment.getApplication()
    val intent = Intent(application, ConversionService::class.java)
    val binder = Robolectric.buildService(ConversionService::class.java, intent).create().get().onBind(intent)
    shadowOf(application).setComponentNameAndServiceForBindService(ComponentName(application, ConversionService::class.java), binder)
}

/** Idles the main looper, where the app's coroutines and the service's replies run, until [done]. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 120_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs [block] on the main looper, as the app does, until it ends. */
fun <T> onMainLooper(block: suspend () -> T): T {
    val result = MainScope().async { block() }
    idleUntil { result.isCompleted }
    @Suppress("OPT_IN_USAGE")
    return result.getCompleted()
}

fun book(name: String, text: String = "Chapter One\n\nIt was a quiet morning in the valley.\n"): File =
    File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeText(text) }

/** The text of every entry of an EPUB (or other zip) file. */
fun zipText(file: File): String = ZipFile(file).use { zip ->
    zip.entries().toList().joinToString("\n") { zip.getInputStream(it).readBytes().decodeToString() }
}
