/*
 * A Robolectric test builds the activity named by the package's launcher intent and collects the
 * shown texts of its window and of any dialog fragments' windows, printing them and requiring at
 * least one. AppTestSupport.reset runs after it, so Koin and the app's statics do not carry over
 * into the next test.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.koin.core.context.GlobalContext

/**
 * J0: the app starts as Android starts it, with the manifest's Application class and then its
 * launcher activity. Also the README's start command: it prints what the first screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun startsTheLauncherActivityUnderTheAppsApplication() {
        // Touching server starts the lazy stub backend before the app sends any request.
        AppTestSupport.server
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MobileNumberTrackerApp)
        // Koin must already be started before any activity is built.
        assertTrue(GlobalContext.getOrNull() != null)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the manifest's launcher intent, so the test follows whichever
        // activity is declared there.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<FragmentActivity>,
            Intent(launch)).setup().get()
        // Fragments may be added only once posted work runs; waitFor idles the main looper until
        // one exists.
        AppTestSupport.waitFor("first screen") { activity.supportFragmentManager.fragments.isNotEmpty() }
        assertEquals("activities.SplashActivity", launch.component!!.shortClassName.removePrefix("."))

        // Dialog fragments draw in their own windows, so their texts are gathered apart from the
        // activity's decor view.
        val texts = visibleTexts(activity.window.decorView) +
            activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                .flatMap { d -> d.dialog?.window?.decorView?.let(::visibleTexts) ?: emptyList() }
        println("First screen (${activity.javaClass.simpleName}):\n" + texts.joinToString("\n") { "  $it" })
        assertTrue(texts.isNotEmpty())
    }

    /**
     * Depth-first walk: a hidden view drops its whole subtree, groups recurse over their children
     * in order, and only non-blank TextView text counts, which takes in buttons and edit texts
     * too.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
