/*
 * Tests drive the login screen against the stub backend: users are registered through ApiService,
 * then their credentials are typed in or a built Google sign-in result is fed back. On success the
 * test waits for the screen to finish and checks that the dashboard was started and that
 * StorageService holds that user; failing paths check the toast and that nothing was stored. The
 * forgotten-password test reads the new password from the backend's mailbox and proves that it
 * authenticates while the old one no longer does.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.CONTACT_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.LOCATION_PERMISSION
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J2 email login, J3 Google login, J6 forgotten password: the login screen and where it leads. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * Touching the server first makes sure the backend is up before the activity's first request;
     * granting both permission groups by default keeps the permission dialogs away.
     */
    private fun start(grant: Boolean = true): MainActivity {
        AppTestSupport.server
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*LOCATION_PERMISSION, *CONTACT_PERMISSION)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun enter(activity: Activity, email: String, password: String) {
        activity.findViewById<EditText>(R.id.et_email).setText(email)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
        activity.findViewById<Button>(R.id.btn_enter).performClick()
    }

    private fun assertOnDashboardAs(activity: Activity, user: User) {
        AppTestSupport.waitFor("dashboard") { activity.isFinishing }
        // nextStartedActivity returns null once none are left, which ends the sequence; the
        // dashboard may be any of the activities started.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }
        assertTrue(MainDashboardActivity::class.java.name in started)
        val storage = StorageService()
        assertTrue(storage.isLoggedIn())
        // A matching _id shows that the stored user is the one who logged in, not just any user.
        assertEquals(user._id, storage.user._id)
    }

    /**
     * The toast follows the backend's answer, so it is polled for rather than read once.
     */
    private fun toastAfter(expected: String) =
        AppTestSupport.waitFor("toast $expected") { ShadowToast.getTextOfLatestToast() == expected }

    @Test
    fun logsInWithEmailAndPassword() {
        val user = AppTestSupport.register()
        val activity = start()
        enter(activity, user.email, user.password)
        assertOnDashboardAs(activity, user)
    }

    @Test
    fun aFirstLoginAsksForLocationThenContactsThenGoesOn() {
        val user = AppTestSupport.register()
        val activity = start(grant = false)
        enter(activity, user.email, user.password)
        // Order matters: the location dialog is answered before the contact dialog appears; each
        // pair is a dialog's tag and its accepting button.
        for ((tag, button) in listOf("LocationPermissionDialog" to R.id.btn_turn_on, "ContactPermissionDialog" to R.id.btn_allow)) {
            AppTestSupport.waitFor(tag) { activity.supportFragmentManager.findFragmentByTag(tag) != null }
            (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
                .findViewById<View>(button).performClick()
            // The accepting button makes the activity launch the system permission request as an
            // activity for result.
            AppTestSupport.waitFor("$tag request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
            // The system's permission screen answers: granted.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            // Granting in the shadow application too keeps later permission checks in line with
            // the result sent back.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked)
            // A new IntArray is filled with 0, which is PackageManager.PERMISSION_GRANTED, so
            // every permission asked for comes back granted.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size)))
        }
        assertOnDashboardAs(activity, user)
    }

    @Test
    fun refusesABadLogin() {
        val user = AppTestSupport.register()
        val activity = start()
        activity.findViewById<EditText>(R.id.et_email).setText("not-an-email")
        // An invalid email keeps the enter button hidden, so no login request can be sent.
        assertFalse(activity.findViewById<Button>(R.id.btn_enter).isShown)

        // A blank password is refused on the device, so its toast is checked at once without
        // waiting.
        enter(activity, user.email, "  ")
        assertEquals(activity.getString(R.string.password_is_required), ShadowToast.getTextOfLatestToast())
        // A wrong password reaches the backend, so its toast is waited for.
        enter(activity, user.email, "wrong-password")
        toastAfter(activity.getString(R.string.invalid_email_password_msg))
        assertFalse(StorageService().isLoggedIn())
        // Both failures leave the login screen open.
        assertFalse(activity.isFinishing)
    }

    /**
     * The button starts Google sign-in for a result; the test answers it with a result Intent
     * whose ID token carries the given email.
     */
    private fun signInWithGoogle(activity: Activity, button: Int, email: String) {
        activity.findViewById<Button>(button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, AppTestSupport.googleSignInResult(email))
    }

    @Test
    fun logsInWithGoogle() {
        val user = AppTestSupport.register()
        val activity = start()
        signInWithGoogle(activity, R.id.sign_in_button, user.email)
        assertOnDashboardAs(activity, user)
    }

    @Test
    fun refusesAGoogleAccountThatIsNotRegistered() {
        val activity = start()
        // The nanoTime suffix gives an address that no test registered.
        signInWithGoogle(activity, R.id.sign_in_button, "nobody${System.nanoTime()}@example.com")
        toastAfter("Account is not registered")
        assertFalse(StorageService().isLoggedIn())
    }

    @Test
    fun forgottenPasswordIsReplacedAndMailed() {
        val user = AppTestSupport.register()
        val login = start()
        login.findViewById<Button>(R.id.btn_forget).performClick()
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(login).nextStartedActivity)
            .setup().get()

        // An unknown address must be refused with a toast and leave the screen open.
        activity.findViewById<EditText>(R.id.et_email).setText("nobody${System.nanoTime()}@example.com")
        activity.findViewById<Button>(R.id.btn_send).performClick()
        toastAfter("Invalid email")
        assertFalse(activity.isFinishing)

        activity.findViewById<EditText>(R.id.et_email).setText(user.email)
        activity.findViewById<Button>(R.id.btn_send).performClick()
        // The screen finishes once the backend has accepted the reset.
        AppTestSupport.waitFor("reset") { activity.isFinishing }
        // The newest mail to this address holds the new password as the non-blank run after "new
        // password is".
        val password = Regex("new password is (\\S+)").find(AppTestSupport.lastMail(user.email)!!)!!.groupValues[1]
        // The mailed password must log in and the registered one must fail, which proves the
        // password was really replaced.
        assertTrue(ApiService().userApi.auth(User(email = user.email, password = password)).execute().body()!!.success)
        assertFalse(ApiService().userApi.auth(user).execute().body()!!.success)
    }
}
