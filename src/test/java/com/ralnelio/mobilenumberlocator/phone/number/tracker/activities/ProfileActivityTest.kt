/*
 * Drives ProfileActivity under Robolectric against the backend the tests talk to, and judges each
 * action by what the screen shows and by what the backend or StorageService holds afterwards. Each
 * test builds the screen through start(), which logs Ann in before the activity exists. Calling
 * start() again gives a fresh screen that shows only what was kept, such as the chosen language or
 * the uploaded picture. Dialogs are reached by fragment tag through dialogView. Results that
 * arrive later are polled with AppTestSupport.waitFor instead of being asserted at once.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.CAMERA_PERMISSION
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.LocaleManager

/** J7-J13: own profile, name, password, picture, language, invite and privacy, rating, logout. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    /**
     * JUnit makes a new instance for every test, so every test registers its own Ann; the screen
     * is expected to show her as "Ann Test".
     */
    private val user = AppTestSupport.register("Ann")

    /**
     * AppTestSupport.reset runs after every test, pass or fail, so a login or stored state from
     * one test does not carry into the next.
     */
    @After
    fun tearDown() = AppTestSupport.reset()

    /**
     * Logging in must come first, because the activity reads the logged-in user while it is being
     * set up.
     */
    private fun start(): ProfileActivity {
        AppTestSupport.logIn(user)
        // setup() takes the activity through create, start, resume and visible, so its views are
        // inflated and filled when get() returns.
        return Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    }

    private fun dialogView(activity: ProfileActivity, tag: String): View {
        // A DialogFragment opened by a click is added through a fragment transaction that may not
        // have run yet, and requireView would throw before the fragment has a view, so this waits
        // for that view first.
        AppTestSupport.waitFor(tag) { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    @Test
    fun showsTheProfileAndEditsTheName() {
        val activity = start()
        assertEquals("Ann Test", activity.findViewById<TextView>(R.id.tv_name).text)
        // The own phone number is shown with a plus put in front of the stored number.
        assertEquals("+${user.phone}", activity.findViewById<TextView>(R.id.tv_phone).text)
        assertEquals(user.email, activity.findViewById<TextView>(R.id.tv_email).text)

        activity.findViewById<View>(R.id.cns_profile).performClick()
        val dialog = dialogView(activity, "EditProfileDialog")
        val edit = dialog.findViewById<Button>(R.id.btn_edit)
        // " ANN " differs from the stored "Ann" only in case and in the spaces around it, and Edit
        // stays disabled for it.
        dialog.findViewById<EditText>(R.id.et_firstname).setText(" ANN ")
        assertFalse(edit.isEnabled)
        dialog.findViewById<EditText>(R.id.et_firstname).setText("Anna")
        edit.performClick()

        // Saving is asynchronous, so the header changes only once the update has come back.
        AppTestSupport.waitFor("saved") { activity.findViewById<TextView>(R.id.tv_name).text == "Anna Test" }
        // The new name must reach both places: the backend, read back by email, and the local copy
        // in StorageService.
        assertEquals("Anna", ApiService().userApi.findByEmail(user.email).execute().body()!!.user!!.firstname)
        assertEquals("Anna", StorageService().user.firstname)
    }

    @Test
    fun aNameTheServerRefusesIsNotKept() {
        // the server knows no user with this id, so it refuses the update
        AppTestSupport.logIn(user.copy(_id = -1))
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.cns_profile).performClick()
        val dialog = dialogView(activity, "EditProfileDialog")
        dialog.findViewById<EditText>(R.id.et_firstname).setText("Anna")
        dialog.findViewById<Button>(R.id.btn_edit).performClick()

        // The refusal shows up as the generic error toast.
        AppTestSupport.waitFor("refused") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.something_went_wrong_msg) }
        // The Edit button becomes visible again, so the user can retry from the same dialog.
        AppTestSupport.waitFor("the button back") { dialog.findViewById<Button>(R.id.btn_edit).visibility == View.VISIBLE }
        // A refused update must leave both the stored copy and the header at the old name, and the
        // dialog stays open.
        assertEquals("Ann", StorageService().user.firstname)
        assertEquals("Ann Test", activity.findViewById<TextView>(R.id.tv_name).text)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("EditProfileDialog")!!.isVisible)
    }

    @Test
    fun changesThePasswordOnceTheConfirmationMatches() {
        val activity = start()
        activity.findViewById<View>(R.id.cns_password).performClick()
        val dialog = dialogView(activity, "ChangePasswordDialog")
        dialog.findViewById<EditText>(R.id.et_new_password).setText("newpass1")
        dialog.findViewById<EditText>(R.id.et_confirm_password).setText("newpass2")
        // Confirmation "newpass2" does not match "newpass1", so Edit is disabled and the mismatch
        // hint appears in tv_error.
        assertFalse(dialog.findViewById<Button>(R.id.btn_edit).isEnabled)
        assertEquals(activity.getString(R.string.hint_confirm_pass_not_match), dialog.findViewById<TextView>(R.id.tv_error).text)
        dialog.findViewById<EditText>(R.id.et_confirm_password).setText("newpass1")
        // a new password changed after the confirmation matched, or one too short, can't be sent
        dialog.findViewById<EditText>(R.id.et_new_password).setText("newpass3")
        // Editing the new password after the confirmation matched breaks the match again, so Edit
        // turns disabled.
        assertFalse(dialog.findViewById<Button>(R.id.btn_edit).isEnabled)
        dialog.findViewById<EditText>(R.id.et_new_password).setText("abc")
        dialog.findViewById<EditText>(R.id.et_confirm_password).setText("abc")
        // "abc" matches its confirmation but is too short, so Edit stays disabled.
        assertFalse(dialog.findViewById<Button>(R.id.btn_edit).isEnabled)
        dialog.findViewById<EditText>(R.id.et_new_password).setText("newpass1")
        dialog.findViewById<EditText>(R.id.et_confirm_password).setText("newpass1")
        dialog.findViewById<Button>(R.id.btn_edit).performClick()

        AppTestSupport.waitFor("changed") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.password_change_success) }
        // Only the new password logs in now; the old one in user is refused.
        assertTrue(ApiService().userApi.auth(User(email = user.email, password = "newpass1")).execute().body()!!.success)
        assertFalse(ApiService().userApi.auth(user).execute().body()!!.success)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded for real, so their pixels can be told apart
    fun takesAProfilePictureWithTheCamera() {
        // With the camera permission already granted, the tap goes straight to the camera without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*CAMERA_PERMISSION)
        val activity = start()
        activity.findViewById<View>(R.id.cns_pic).performClick()
        // Picks the camera entry in the picture source dialog.
        dialogView(activity, "SelectProfilePic").findViewById<View>(R.id.ll_camera).performClick()
        // The app starts the camera for a result, and this waits until that request is recorded.
        AppTestSupport.waitFor("camera") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The camera writes the photo where the app asked and answers without data.
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        // The app's Pictures directory holds exactly one file, the one the app created for this
        // capture; single() fails if it holds none or several.
        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single().outputStream().use {
            // The file is filled with a solid red 640x480 JPEG at quality 90. After compression
            // its pixels stay close to red 255 and green 0.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)

        // The literal toast text confirms that the upload finished.
        AppTestSupport.waitFor("uploaded") { ShadowToast.getTextOfLatestToast() == "Profile picture updated" }
        // The thumbnail URL formatted with Ann's id must answer HTTP 200 once the upload is done.
        val thumbnail = OkHttpClient().newCall(Request.Builder().url(activity.getString(R.string.thumbnail_url, user._id)).build()).execute()
        assertEquals(200, thumbnail.code())
        // Opened again, the profile shows the red picture downloaded from thumbnail_url, not the placeholder.
        val shown = start().findViewById<ImageView>(R.id.iv_profile)
        AppTestSupport.waitFor("the uploaded picture") {
            val bitmap = shown.drawable.toBitmap()
            // JPEG compression shifts colours slightly, so the centre pixel is checked against
            // thresholds rather than exact values. Red above 200 with green below 60 passes for
            // the uploaded picture.
            bitmap.getPixel(bitmap.width / 2, bitmap.height / 2).let { Color.red(it) > 200 && Color.green(it) < 60 }
        }

        // the screen recreated while the camera is open (a rotation, or the process restored) carries on
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.cns_pic).performClick()
        dialogView(screen.get(), "SelectProfilePic").findViewById<View>(R.id.ll_camera).performClick()
        AppTestSupport.waitFor("camera") { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        // recreate() rebuilds the activity while the camera request is still pending.
        val again = screen.recreate().get()
        // The rebuilt screen must still show the profile.
        assertEquals("Ann Test", again.findViewById<TextView>(R.id.tv_name).text)
    }

    @Test
    fun switchesTheLanguage() {
        // Opens the language dialog, picks the row at index, confirms it, then idles the main
        // looper so the work posted by that choice runs before the checks.
        fun choose(activity: ProfileActivity, index: Int) {
            activity.findViewById<View>(R.id.cns_language).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, index, index.toLong())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        val activity = start()
        choose(activity, 1)
        // Index 1 in the list is Urdu. The choice is stored by LocaleManager and also applied to
        // the activity's configuration.
        assertEquals("ur", LocaleManager.getCurrentLanguage(activity))
        assertEquals("ur", activity.resources.configuration.locales[0].language)
        // A screen opened afterwards is inflated with the stored language, so cns_pic carries its
        // Urdu label.
        val urdu = start()
        assertEquals("پروفائل تصویر تبدیل کریں", urdu.findViewById<TextView>(R.id.cns_pic).text.toString())

        choose(urdu, 0)
        // Index 0 switches back to English, seen on a newly opened screen.
        assertEquals("Change profile picture", start().findViewById<TextView>(R.id.cns_pic).text.toString())
    }

    @Test
    fun invitesOpensThePrivacyLinkAndRatesTheApp() {
        val activity = start()
        activity.findViewById<View>(R.id.cns_invite).performClick()
        // Invite starts a chooser, and the share intent it offers sits in the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(activity.getString(R.string.invite_user, activity.getString(R.string.share_link)), share.getStringExtra(Intent.EXTRA_TEXT))
        activity.findViewById<View>(R.id.cns_privacy).performClick()
        // The privacy row starts an activity whose data is the privacy link.
        assertEquals(activity.getString(R.string.privacy_link), shadowOf(activity).nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.cns_rate).performClick()
        // The intent that the rate row started is fed into RateAppActivity so the rating screen
        // gets the same extras.
        val rate = Robolectric.buildActivity(RateAppActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val submit = rate.findViewById<Button>(R.id.btn_submit)
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        // A rating of 3 keeps Submit disabled; a rating of 4 enables it.
        assertFalse(submit.isEnabled)
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        submit.performClick()
        // Submitting a 4-star rating opens the Play Store details page for this package.
        assertEquals("market://details?id=${rate.packageName}", shadowOf(rate).nextStartedActivity.dataString)
    }

    @Test
    fun logsOutTellsPartnersAndReturnsToLogin() {
        // Bob shares a conversation with Ann, which makes him a partner who should hear about her
        // status.
        val partner = AppTestSupport.register("Bob")
        ApiService().conversationApi.createConversation(ConversationFriend(user, partner)).execute()
        // Bob's socket records every ON_USER_ONLINE_STATUS payload it receives.
        val bob = PartnerSocket(partner).listen("ON_USER_ONLINE_STATUS")
        // Ann must be online with her socket before logging out, so that going offline is an event
        // Bob can observe.
        AppTestSupport.goOnline(user)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.iv_logout).performClick()

        AppTestSupport.waitFor("offline seen") {
            // Passes only for a payload that names Ann's id with online false.
            bob.payloads("ON_USER_ONLINE_STATUS").any { (it as JSONObject).getLong("_id") == user._id && !it.getBoolean("online") }
        }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // CLEAR_TASK means the login screen replaces the whole back stack instead of being pushed
        // on top of the profile.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(StorageService().isLoggedIn())
        bob.close()
    }
}
