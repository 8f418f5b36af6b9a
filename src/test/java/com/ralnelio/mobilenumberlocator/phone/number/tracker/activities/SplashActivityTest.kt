/*
 * Runs SplashActivity under Robolectric for each path through the terms and consent step. A new
 * user gets the "TermServiceAllow" dialog and then the agreement checkbox. A returning user, whose
 * TinyDB already holds both consent flags, sees neither and is sent to MainActivity after the
 * splash delay. Every outcome is judged by whether the activity finishes, which activity it
 * starts, and what TinyDB stores.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.widget.Button
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.TinyDB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1: terms and consent at the splash screen; a returning user is sent on by itself. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * The terms dialog is shown from onCreate, so after setup() its fragment already has a view
     * and requireView can be called directly.
     */
    private fun termsButton(activity: SplashActivity, id: Int) =
        (activity.supportFragmentManager.findFragmentByTag("TermServiceAllow") as DialogFragment)
            .requireView().findViewById<Button>(id)

    @Test
    fun newUserAllowsTermsAgreesAndGoesToLogin() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Allowing the terms reveals the agreement checkbox and its button.
        termsButton(activity, R.id.btn_allow).performClick()
        val box = activity.findViewById<CheckBox>(R.id.agreementChecked)
        val agree = activity.findViewById<Button>(R.id.agreement)
        assertFalse(agree.isEnabled)
        box.isChecked = true
        // Checking and then unchecking the box must disable the button again, not just leave it as
        // it was.
        box.isChecked = false
        assertFalse(agree.isEnabled)
        box.isChecked = true
        agree.performClick()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // Both consent flags must be saved; a later launch reads them to skip this step.
        val db = TinyDB.getInstance(RuntimeEnvironment.getApplication())
        assertTrue(db.getBoolean("key_allow_term_service") && db.getBoolean("key_is_agree"))
    }

    @Test
    fun decliningTheTermsClosesTheApp() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Declining finishes the splash without starting any other activity, which closes the app.
        termsButton(activity, R.id.btn_decline).performClick()

        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun returningUserSkipsTheTermsAndMovesOnAfterTheSplash() {
        // Both flags are stored before the activity is created, the way an earlier agreement would
        // have left them.
        TinyDB.getInstance(RuntimeEnvironment.getApplication()).apply {
            putBoolean("key_allow_term_service", true)
            putBoolean("key_is_agree", true)
        }
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A returning user gets no terms dialog and no agreement button.
        assertNull(activity.supportFragmentManager.findFragmentByTag("TermServiceAllow"))
        assertFalse(activity.findViewById<Button>(R.id.agreement).isShown)

        // The 6_000 limit lets waitFor outlast the splash delay before the activity finishes on
        // its own.
        AppTestSupport.waitFor("splash delay", 6_000) { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
