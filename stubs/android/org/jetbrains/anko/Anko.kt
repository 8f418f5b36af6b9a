// Stand-in for Anko (org.jetbrains.anko, not served here): the helpers the app calls (toast, alert,
// doAsync/uiThread, browse, share, sendSMS, indeterminateProgressDialog), done with Android's own
// Toast, AlertDialog, ProgressDialog, Intents, a background executor and the main thread's Handler.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(messageResId: Int): Toast =
    Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).apply { show() }

/** Collects a dialog's title, message and buttons; show() builds and shows it. */
class AlertBuilder(private val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    var message: CharSequence = ""
        set(value) {
            field = value
            builder.setMessage(value)
        }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun okButton(onClicked: (dialog: DialogInterface) -> Unit) =
        positiveButton(ctx.getString(android.R.string.ok), onClicked)

    fun cancelButton(onClicked: (dialog: DialogInterface) -> Unit = {}) =
        negativeButton(ctx.getString(android.R.string.cancel), onClicked)

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder.() -> Unit)? = null
): AlertBuilder = AlertBuilder(this).apply {
    if (title != null) this.title = title
    this.message = message
    init?.invoke(this)
}

fun Context.alert(
    messageResId: Int,
    titleResId: Int? = null,
    init: (AlertBuilder.() -> Unit)? = null
): AlertBuilder = alert(getString(messageResId), titleResId?.let { getString(it) }, init)

fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null): ProgressDialog =
    ProgressDialog(this).apply {
        isIndeterminate = true
        setMessage(message)
        setTitle(title)
        show()
    }

/** What a doAsync block runs in: it holds the receiver that uiThread hands back. */
class AnkoAsyncContext<T>(val receiver: T)

private val backgroundExecutor: ExecutorService =
    Executors.newCachedThreadPool { runnable -> Thread(runnable, "doAsync").apply { isDaemon = true } }

/** Runs task on a background thread. An exception ends the task: it is logged and kept in the Future. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
            throw e
        }
    }
}

/** Runs f with the receiver on the main thread: at once when already there, else posted to it. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver)
    else Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}

fun Context.browse(url: String, newTask: Boolean = false): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return startIfFound(intent)
}

fun Context.share(text: String): Boolean {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    return startIfFound(Intent.createChooser(intent, null))
}

fun Context.sendSMS(number: String, text: String = ""): Boolean =
    startIfFound(Intent(Intent.ACTION_SENDTO, Uri.parse("sms:$number")).putExtra("sms_body", text))

private fun Context.startIfFound(intent: Intent): Boolean = try {
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}
