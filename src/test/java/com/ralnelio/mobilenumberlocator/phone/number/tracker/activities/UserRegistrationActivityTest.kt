/*
 * Runs the registration screen through both of its entry points and checks each result against the
 * live API and local storage. openRegistration starts from the method-choice screen, optionally
 * feeds it a Google sign-in result, and builds the registration activity from the intent that
 * screen starts. The page helpers reach the current ViewPager fragment's view, so they only act on
 * the page now shown. Each step waits for Next to become enabled before clicking it, because every
 * page's check finishes asynchronously. A unique email per test instance keeps the server-side
 * accounts of different tests apart.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.hbb20.CountryCodePicker
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.PagerAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.CONTACT_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.LOCATION_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.STORAGE_PERMISSIONS
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J4 registration with email (five pages, each checked with the server), J5 registration after Google sign-in. */
@RunWith(RobolectricTestRunner::class)
class UserRegistrationActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own address and the
     * "Email already exists" check never trips on another test's account.
     */
    private val email = "reg${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        // The property is only read and its value is dropped, so this line runs nothing but its
        // getter or initializer, before any screen is built.
        AppTestSupport.server
        // The spread operators merge the three permission arrays into one vararg call, so no page
        // stops to ask for a permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*LOCATION_PERMISSION, *CONTACT_PERMISSION, *STORAGE_PERMISSIONS)
    }

    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * Returns the activity built from the exact intent the method-choice screen started. That
     * keeps its extras, such as the Google account data, which a fresh intent would lack.
     */
    private fun openRegistration(button: Int, googleEmail: String? = null): UserRegistrationActivity {
        val method = Robolectric.buildActivity(SelectRegistrationMethodActivity::class.java).setup().get()
        method.findViewById<Button>(button).performClick()
        // With a Google email, the sign-in request that the button started is answered with
        // RESULT_OK and a faked sign-in result, standing in for the account picker.
        if (googleEmail != null) {
            val request = shadowOf(method).nextStartedActivityForResult.intent
            shadowOf(method).receiveResult(request, Activity.RESULT_OK, AppTestSupport.googleSignInResult(googleEmail))
        }
        lateinit var next: Intent
        // Polls until the next started activity targets UserRegistrationActivity, then captures
        // that intent; started activities of any other class are consumed and skipped.
        AppTestSupport.waitFor("registration") {
            shadowOf(method).nextStartedActivity?.takeIf { it.component?.className == UserRegistrationActivity::class.java.name }
                ?.also { next = it } != null
        }
        return Robolectric.buildActivity(UserRegistrationActivity::class.java, next).setup().get()
    }

    private fun UserRegistrationActivity.page(): View {
        val pager = findViewById<ViewPager>(R.id.viewpager)
        // The adapter's fragment for the current index supplies the view. requireView throws if
        // that page's view has not been created yet.
        return ((pager.adapter as PagerAdapter).getItem(pager.currentItem) as Fragment).requireView()
    }

    private fun UserRegistrationActivity.type(id: Int, text: String) = page().findViewById<EditText>(id).setText(text)

    private fun UserRegistrationActivity.nextAfter(what: String) {
        // Next is disabled while a page's check is pending or failing, so its enabled state is the
        // signal that the check passed.
        AppTestSupport.waitFor(what) { findViewById<Button>(R.id.btn_next).isEnabled }
        findViewById<Button>(R.id.btn_next).performClick()
    }

    private fun UserRegistrationActivity.typePhone(national: String) {
        // Setting the picker to US makes the country code 1 prefix the national number, so
        // "2015550123" is stored as "12015550123".
        page().findViewById<CountryCodePicker>(R.id.ccp).setCountryForNameCode("US")
        type(R.id.et_phone, national)
    }

    private fun UserRegistrationActivity.finishWith(first: String, last: String) {
        type(R.id.et_firstname, first)
        type(R.id.et_lastname, last)
        // Finish is on the activity, not the page, so it is found with the activity's
        // findViewById.
        findViewById<Button>(R.id.btn_finish).performClick()
    }

    /**
     * Passing needs all of these: the screen finishes, the dashboard is started, the server holds
     * the expected phone for this email, and StorageService holds the same user id.
     */
    private fun assertRegisteredAndOnDashboard(activity: Activity, phone: String): User {
        AppTestSupport.waitFor("dashboard") { activity.isFinishing }
        assertEquals(MainDashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val user = ApiService().userApi.findByEmail(email).execute().body()!!.user!!
        assertEquals(phone, user.phone)
        assertEquals(user._id, StorageService().user._id)
        return user
    }

    /**
     * Takes the digits after "code is" in the last mail sent to this test's address. It yields
     * null while no such mail exists, so it can be polled.
     */
    private fun code() = Regex("code is (\\d+)").find(AppTestSupport.lastMail(email) ?: "")?.groupValues?.get(1)

    @Test
    fun registersWithEmailThroughAllPages() {
        val activity = openRegistration(R.id.btn_create_account)
        activity.typePhone("2015550123")
        activity.nextAfter("phone check")
        activity.type(R.id.et_password, "secret1")
        activity.nextAfter("password")
        activity.type(R.id.et_email, email)
        activity.nextAfter("email check")
        // The mail is sent only after the email check passes, so the code is polled for, not read
        // at once.
        AppTestSupport.waitFor("mailed code") { code() != null }
        activity.type(R.id.otp_view, code()!!)
        activity.nextAfter("code")
        activity.finishWith("Ann", "Lee")

        assertRegisteredAndOnDashboard(activity, "12015550123")
        // Logging in with the typed password shows that it was saved on the account.
        assertTrue(ApiService().userApi.auth(User(email = email, password = "secret1")).execute().body()!!.success)
    }

    @Test
    fun eachPageRefusesWhatItChecks() {
        // Two clashes are set up: an account whose email is already taken, and one holding the
        // phone "12015550199".
        val taken = AppTestSupport.register()
        ApiService().userApi.registerUser(User(firstname = "Bo", email = "bo$email", phone = "12015550199")).execute()
        val activity = openRegistration(R.id.btn_create_account)
        // Next lives on the activity, so this single reference stays valid across all five pages.
        val next = activity.findViewById<Button>(R.id.btn_next)
        activity.typePhone("2015550199")
        AppTestSupport.waitFor("phone taken") { activity.page().findViewById<TextView>(R.id.tv_err_msg).text == "Phone number already registered" }
        assertFalse(next.isEnabled)
        activity.typePhone("2015550125")
        activity.nextAfter("phone check")

        // a password cut short, then left and come back to, does not count
        activity.type(R.id.et_password, "123456")
        // Leaves a short password in the field before the page switch, so the check must run again
        // when the page is shown.
        activity.type(R.id.et_password, "123")
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        // Moving to the first page and back returns to the password page with "123" still typed,
        // and Next must stay disabled.
        pager.currentItem = 0
        pager.currentItem = 1
        assertFalse(next.isEnabled)
        activity.type(R.id.et_password, "123456")
        activity.nextAfter("password")

        activity.type(R.id.et_email, taken.email)
        AppTestSupport.waitFor("email taken") { activity.page().findViewById<TextView>(R.id.tv_err_msg).text == "Email already exists" }
        assertFalse(next.isEnabled)
        activity.type(R.id.et_email, email)
        activity.nextAfter("email check")

        AppTestSupport.waitFor("mailed code") { code() != null }
        // Types whichever of 111111 and 222222 differs from the mailed code, so the entry is wrong
        // whatever code was sent.
        activity.type(R.id.otp_view, if (code() == "111111") "222222" else "111111")
        assertFalse(next.isEnabled)
        activity.type(R.id.otp_view, code()!!)
        activity.nextAfter("code")

        activity.finishWith("", "Lee")
        // The toast comes from the screen itself. findByEmail then reports no success, which shows
        // nothing was sent to the server.
        assertEquals(activity.getString(R.string.first_last_name_required_msg), ShadowToast.getTextOfLatestToast())
        assertFalse(ApiService().userApi.findByEmail(email).execute().body()!!.success)
    }

    @Test
    fun registersAfterGoogleSignInWithPhoneDetailsAndPhoto() {
        val activity = openRegistration(R.id.btn_sign_in_gmail, googleEmail = email)
        // The Google path has only two pages, so after the phone page the next page is the details
        // page with the photo.
        assertEquals(2, (activity.findViewById<ViewPager>(R.id.viewpager).adapter as PagerAdapter).count)
        activity.typePhone("2015550124")
        activity.nextAfter("phone check")

        val picture = File.createTempFile("pic", ".png")
        // Writes a real 300 by 200 PNG, so the gallery result points at a decodable image file.
        picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.page().findViewById<View>(R.id.tv_admin).performClick()
        // The picker dialog is a fragment, so the test waits until it is attached and its view is
        // created before clicking the photo option.
        AppTestSupport.waitFor("picker") { activity.supportFragmentManager.findFragmentByTag("PicImageDialog")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("PicImageDialog")!!.requireView().findViewById<View>(R.id.ll_photo).performClick()
        AppTestSupport.waitFor("gallery") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Answers the gallery request with the PNG's file Uri as the data, as a gallery pick would
        // return it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picture)))
        activity.finishWith("Gus", "Lee")

        val user = assertRegisteredAndOnDashboard(activity, "12015550124")
        // The thumbnail URL is built from the new user's id, so a 200 reply shows the photo was
        // uploaded for that account.
        val thumbnail = OkHttpClient().newCall(Request.Builder().url(activity.getString(R.string.thumbnail_url, user._id)).build()).execute()
        assertEquals(200, thumbnail.code())
    }
}
