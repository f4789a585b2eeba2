/*
 * Runs one conversion in the bound ConversionService and suspends until it ends. run binds the
 * service, then sends a RUN message carrying the output directory, input URIs, names, format,
 * backend name and argument list. It then waits for a DONE reply; until then, PROGRESS replies are
 * passed to onProgress. Every outcome goes through the local finish: a DONE reply, a service crash
 * seen by the death recipient, a connection callback or a failed bind. finish runs once, guarded
 * by completed. cancel may be called before or during run: it sets cancelled and, when a
 * connection exists, sends CANCEL.
 */
package com.zalnoria.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ConversionWorker(
    context: Context,
    val directory: File,
    val uris: List<Uri>,
    val names: List<String>,
    val format: String,
    val args: List<String>,
    val backend: ConversionBackend = ConversionBackend.AUTO,
    private val onProgress: (StatusMessage) -> Unit = {},
) {
    // bindService and unbindService both go through the application context, so the binding does
    // not depend on the lifetime of the context that was passed in.
    private val context = context.applicationContext
    // Posting to the main looper puts cancel and death handling on the same thread as the
    // connection callbacks and the reply handler.
    private val handler = Handler(Looper.getMainLooper())
    // Set in onServiceConnected and cleared in finish; while it is null, a cancel only sets the
    // flag.
    private var remote: Messenger? = null
    private var completed = false
    private var cancelled = false

    // After finish this does nothing. Before the connection exists, the flag alone makes run
    // return at once, or makes onServiceConnected send CANCEL instead of RUN.
    fun cancel() {
        if (completed) return
        cancelled = true
        handler.post {
            try {
                remote?.send(Message.obtain(null, ConversionService.CANCEL))
            } catch (_: RemoteException) {
                // Ignored: the remote side may already be gone.
            }
        }
    }

    suspend fun run(): ConversionResult {
        // Cancelled before starting: no service is bound, and the unused directory is removed.
        if (cancelled) {
            directory.deleteRecursively()
            return ConversionResult(StatusMessage(R.string.status_cancelled))
        }

        return suspendCancellableCoroutine { continuation ->
            var bound = false
            // bound and linked record which steps finish must undo, so an early failure never
            // unbinds or unlinks something that was never set up.
            var linked = false
            var binder: IBinder? = null
            // These are lateinit because connection, death and finish refer to each other.
            lateinit var connection: ServiceConnection
            lateinit var death: IBinder.DeathRecipient

            // This is the single exit path: it releases the binding, decides whether the output
            // survives, and resumes at most once.
            fun finish(result: ConversionResult) {
                if (completed) return
                completed = true
                if (linked) binder?.unlinkToDeath(death, 0)
                if (bound) context.unbindService(connection)
                remote = null

                // A cancellation removes partial output even if files were
                // already returned.
                if (cancelled || !continuation.isActive || result.files.isEmpty()) {
                    directory.deleteRecursively()
                }
                // When the coroutine was cancelled, it is no longer active, so it is not resumed;
                // the directory was already deleted above.
                if (continuation.isActive) {
                    continuation.resume(if (cancelled) ConversionResult(StatusMessage(R.string.status_cancelled)) else result)
                }
            }

            // Death notifications arrive on a binder thread, so finish is posted to the main
            // thread.
            death = IBinder.DeathRecipient {
                handler.post {
                    finish(
                        ConversionResult(
                            if (cancelled) StatusMessage(R.string.status_cancelled)
                            else StatusMessage(R.string.status_worker_stopped, isError = true),
                        ),
                    )
                }
            }

            // Reply handler. Message codes other than PROGRESS and DONE are ignored, and returning
            // true marks each message handled.
            val messenger = Messenger(
                Handler(Looper.getMainLooper()) { message ->
                    when (message.what) {
                        ConversionService.PROGRESS -> {
                            if (!cancelled) onProgress(StatusMessage.fromBundle(message.data))
                        }
                        ConversionService.DONE -> {
                            val status = StatusMessage.fromBundle(message.data)
                            // File paths come back as strings. A missing list gives an empty
                            // result, and finish then deletes the directory.
                            val files = message.data.getStringArrayList("files").orEmpty().map(::File)
                            finish(ConversionResult(status, files))
                        }
                    }
                    true
                },
            )

            connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    binder = service
                    remote = Messenger(service)
                    // Linking before the request is sent means a crash after the send still
                    // reaches finish. If cancel ran before the connection existed, the cancel
                    // request is sent here in place of the start request.
                    try {
                        service.linkToDeath(death, 0)
                        linked = true
                        val request = Message.obtain(
                            null,
                            if (cancelled) ConversionService.CANCEL else ConversionService.RUN,
                        )
                        request.replyTo = messenger
                        request.data = Bundle().apply {
                            putString("directory", directory.absolutePath)
                            putStringArrayList("uris", ArrayList(uris.map(Uri::toString)))
                            putStringArrayList("names", ArrayList(names))
                            putString("format", format)
                            putString("backend", backend.name)
                            putStringArrayList("args", ArrayList(args))
                        }
                        remote?.send(request)
                    } catch (_: RemoteException) {
                        finish(ConversionResult(StatusMessage(R.string.status_worker_start_failed, isError = true)))
                    }
                }

                // finish runs once, so a later onBindingDied after this callback has no effect.
                override fun onServiceDisconnected(name: ComponentName) {
                    finish(ConversionResult(StatusMessage(R.string.status_worker_disconnected, isError = true)))
                }

                override fun onBindingDied(name: ComponentName) {
                    finish(ConversionResult(StatusMessage(R.string.status_worker_binding_died, isError = true)))
                }

                override fun onNullBinding(name: ComponentName) {
                    finish(ConversionResult(StatusMessage(R.string.status_worker_unavailable, isError = true)))
                }
            }

            // Coroutine cancellation takes the same route as a user cancel, and the service still
            // has to answer with DONE or die.
            continuation.invokeOnCancellation { cancel() }
            try {
                bound = context.bindService(
                    Intent(context, ConversionService::class.java),
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
                // A false return means no binding was made; bound stays false, so finish skips
                // unbindService.
                if (!bound) finish(ConversionResult(StatusMessage(R.string.status_worker_bind_failed, isError = true)))
            } catch (error: Exception) {
                // Exceptions thrown by bindService are reported with their message as a generic
                // error.
                finish(
                    ConversionResult(
                        StatusMessage(R.string.status_error, listOf(error.message.orEmpty()), isError = true),
                    ),
                )
            }
        }
    }

}
