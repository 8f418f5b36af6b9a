/*
 * Small helpers used across the app: Gson JSON conversion, email checks, a check for a running
 * service, "last seen" and date text, and a CountDownTimer factory. Each top-level function marked
 * @JvmName wraps an extension, so Java callers get a plain static method. The date helpers compare
 * calendar days in the default time zone by formatting both times as yyyyMMdd.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.app.ActivityManager
import android.content.Context
import android.os.CountDownTimer
import android.text.format.DateUtils
import android.util.Patterns
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A null receiver gives null rather than the text "null".
 */
fun Any?.toJson(): String? = this?.let { Gson().toJson(it) }

@JvmName("toJsonOf")
fun toJson(value: Any?) = value.toJson()

/**
 * Throws JsonSyntaxException on malformed text; fromJson below turns only that exception into
 * null.
 */
fun <T> String.fromJson(type: Class<T>): T = Gson().fromJson(this, type)

/** Null when the text is not JSON of that type. */
@JvmName("fromJsonOrNull")
fun <T> fromJson(json: String, type: Class<T>): T? = try {
    json.fromJson(type)
} catch (e: JsonSyntaxException) {
    null
}

/**
 * Null and blank input are rejected before the pattern runs.
 */
fun CharSequence?.isValidEmail() = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

@JvmName("isValidEmailOf")
fun isValidEmail(email: CharSequence?) = email.isValidEmail()

@Suppress("DEPRECATION")
fun isServiceIsRunning(context: Context, serviceClass: Class<*>): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Int.MAX_VALUE asks for every running service, and the match is made on the class name.
    return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
}

/** "Last seen today at 9:05 PM", "... yesterday at ...", or "Last seen 3 Mar 2021". */
fun getTodayYestFromMillis(timeInMillis: Long) = "Last seen " + when {
    // Yesterday at 21:05 plus one day falls on today's date, so isDaysAgo(1) holds and the result
    // is "Last seen yesterday at 9:05 PM".
    timeInMillis.isDaysAgo(0) -> "today at " + timeInMillis.format("h:mm a")
    timeInMillis.isDaysAgo(1) -> "yesterday at " + timeInMillis.format("h:mm a")
    else -> timeInMillis.format("d MMM yyyy")
}

/** The time of day for today's millis, else the date. */
fun Long.toDayTimeOrDate() = format(if (isDaysAgo(0)) "h:mm a" else "d MMM yyyy")

/**
 * Creates a new SimpleDateFormat on every call, using the default locale and time zone.
 */
private fun Long.format(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

/**
 * Shifts the time forward by the given number of days and compares calendar dates with now; a
 * later time on today's date also counts as 0 days ago.
 */
private fun Long.isDaysAgo(days: Int) =
    (this + days * DateUtils.DAY_IN_MILLIS).format("yyyyMMdd") == System.currentTimeMillis().format("yyyyMMdd")

/** Returned unstarted; onTick gets the millis left. */
fun countDownTimer(millisInFuture: Long, interval: Long, onTick: (Long) -> Unit, onFinish: () -> Unit) =
    object : CountDownTimer(millisInFuture, interval) {
        // Here onTick names the lambda parameter, not this override, so the call does not recurse.
        override fun onTick(millisUntilFinished: Long) = onTick.invoke(millisUntilFinished)
        override fun onFinish() = onFinish.invoke()
    }
