package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.AnimRes
import androidx.annotation.ColorRes
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

fun Context.toast(message: String?) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

@JvmName("toastWith")
fun toast(context: Context, message: String?) = context.toast(message)

fun Context.log(message: String?) = Log.d(javaClass.simpleName, message.toString())

@JvmName("logWith")
fun log(context: Context, message: String?) = context.log(message)

fun View.goneViews() { visibility = View.GONE }

fun goneViews(vararg views: View) = views.forEach { it.goneViews() }

fun View.visibleViews() { visibility = View.VISIBLE }

fun visibleViews(vararg views: View) = views.forEach { it.visibleViews() }

fun View.invisibleViews() { visibility = View.INVISIBLE }

fun View.enable(enable: Boolean) { isEnabled = enable }

/** Calls back with the whole text after every change. */
fun EditText.onChange(callback: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun afterTextChanged(s: Editable?) = callback(s.toString())
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
})

fun View.setMarginTop(margin: Int) {
    (layoutParams as ViewGroup.MarginLayoutParams).topMargin = margin
    requestLayout()
}

/** The height the view wants, measured now, so it is known before the first layout. */
fun View.getViewHeight(): Int {
    measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    return measuredHeight
}

/**
 * Hears each progress of the transition, and its final one (1f at the end, 0f at the start) when it
 * completes: MotionLayout reports that last step as a completion, not as a change.
 */
fun MotionLayout.addTransitionListener(onTransitionChange: (MotionLayout?, Int, Int, Float) -> Unit) =
    addTransitionListener(object : MotionLayout.TransitionListener {
        override fun onTransitionChange(layout: MotionLayout?, start: Int, end: Int, progress: Float) =
            onTransitionChange.invoke(layout, start, end, progress)
        override fun onTransitionStarted(layout: MotionLayout?, start: Int, end: Int) {}
        override fun onTransitionCompleted(layout: MotionLayout?, currentId: Int) =
            onTransitionChange.invoke(layout, startState, endState, progress)
        override fun onTransitionTrigger(layout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}
    })

/** Runs onEnd once the animation has ended. */
fun Animation.setAnimationListener(onEnd: () -> Unit) = setAnimationListener(object : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation?) = onEnd()
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
})

fun Context.loadAnimation(@AnimRes animation: Int): Animation = AnimationUtils.loadAnimation(this, animation)

/** Opens the link in the browser (no Custom Tabs library here). */
fun Context.browseChromeTab(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Opens this app's store page, on the web when no store app is there. */
fun Context.rate() = try {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
} catch (e: ActivityNotFoundException) {
    browseChromeTab("https://play.google.com/store/apps/details?id=$packageName")
}

fun Context.invite(subject: String, message: String) = startActivity(
    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, message), "Invite Via")
)

/** Calls back with true when the soft keyboard opens and false when it closes. */
fun Activity.isKeyBoardShowing(callback: (Boolean) -> Unit) =
    KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
        override fun onVisibilityChanged(isOpen: Boolean) = callback(isOpen)
    })

fun Activity.setStatusBarColor(@ColorRes color: Int) {
    window.statusBarColor = ContextCompat.getColor(this, color)
}

@JvmName("setStatusBarColorOf")
fun setStatusBarColor(activity: Activity, @ColorRes color: Int) = activity.setStatusBarColor(color)

/** A white status bar with dark icons. */
fun Activity.setLightStatusBar() = changeStatusBar(this, false, false, true)

/**
 * isTransparent clears the bar's colour, isFullScreen lays the content out behind it, and
 * isLightStatusBar turns its icons dark; the light case paints the bar white when it is not
 * transparent.
 */
fun changeStatusBar(activity: Activity, isTransparent: Boolean, isFullScreen: Boolean, isLightStatusBar: Boolean) {
    if (isTransparent) activity.setStatusBarColor(android.R.color.transparent)
    else if (isLightStatusBar) activity.setStatusBarColor(android.R.color.white)
    var flags = activity.window.decorView.systemUiVisibility
    if (isFullScreen) flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    if (isLightStatusBar) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    activity.window.decorView.systemUiVisibility = flags
}
