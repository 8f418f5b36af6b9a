/*
 * Exercises the group details screen for Ann as admin and Bob as a member. Each test builds a
 * fresh group with hikers(), opens the screen with a server-fetched copy of the group, and acts
 * through the screen, its dialogs and its confirm alerts. Outcomes are checked three ways: on the
 * screen itself, through the server's group lists, and through events another member's test socket
 * receives. Dialog fragments are found by tag once their views exist.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport.waitFor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.PartnerSocket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** J30-J35: a group's details as its admin and as a member; title, cover, removal, leaving and deletion. */
@RunWith(RobolectricTestRunner::class)
class GroupDetailActivityTest {

    /**
     * Set only by hikers(), so every test must call it before reading these three users.
     */
    private lateinit var ann: User
    private lateinit var bob: User
    private lateinit var carol: User

    @After
    fun tearDown() = AppTestSupport.reset()

    /** Ann's group "Hikers" with Bob and Carol, as the group list hands it to the details screen. */
    private fun hikers(): Group {
        ann = AppTestSupport.register("Ann")
        bob = AppTestSupport.register("Bob")
        carol = AppTestSupport.register("Carol")
        val id = AppTestSupport.createGroup("Hikers", ann, bob, carol)._id
        // The group is re-read from Ann's server list rather than taken from createGroup. The
        // screen then gets the same copy that the list would hand it.
        return groupsOf(ann).single { it._id == id }
    }

    /**
     * Throws if the reply has no body. An empty list means the user belongs to no group.
     */
    private fun groupsOf(user: User) = ApiService().groupApi.findGroupsByUserId(user._id).execute().body()!!

    private fun openAs(user: User, group: Group): GroupDetailActivity {
        // The user is brought online before the activity is built, so the screen starts as that
        // user.
        AppTestSupport.goOnline(user)
        return Robolectric.buildActivity(GroupDetailActivity::class.java, Intent().putExtra("extra_group", group)).setup().get()
    }

    /**
     * Matches by prefix, so a name with extra text after it still matches. single fails unless
     * exactly one bound row matches.
     */
    private fun GroupDetailActivity.row(name: String): View = findViewById<RecyclerView>(R.id.rv_users).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tv_name).text.startsWith(name) }
    }

    private fun GroupDetailActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun GroupDetailActivity.dialog(tag: String): View {
        // A dialog is ready only once its fragment has a created view, so the test waits for that
        // before returning it.
        waitFor(tag) { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    @Test
    fun showsTitleMembersAndTheAdminsRights() {
        val group = hikers()
        val admin = openAs(ann, group)
        assertEquals("Hikers", admin.findViewById<TextView>(R.id.tv_group_name).text.toString())
        // Ann, Bob and Carol make three participants.
        assertEquals("3 participants", admin.findViewById<TextView>(R.id.tv_total_users).text.toString())
        assertEquals(admin.getString(R.string.you), admin.row(admin.getString(R.string.you)).findViewById<TextView>(R.id.tv_name).text)
        assertTrue(admin.row(admin.getString(R.string.you)).findViewById<View>(R.id.tv_admin).isShown)
        assertFalse(admin.row("Bob").findViewById<View>(R.id.tv_admin).isShown)
        assertTrue(admin.row("Bob").findViewById<View>(R.id.iv_delete).isShown)
        assertTrue(admin.shown(R.id.llAddParticipants) && admin.shown(R.id.tv_delete_group) && !admin.shown(R.id.tv_exit_group))

        AppTestSupport.logIn(bob)
        // Bob's own server copy of the group is passed in, so the screen shows it as a member
        // would see it.
        val member = Robolectric.buildActivity(GroupDetailActivity::class.java, Intent().putExtra("extra_group", groupsOf(bob).single()))
            .setup().get()
        assertFalse(member.row("Carol").findViewById<View>(R.id.iv_delete).isShown)
        assertTrue(member.row("Ann").findViewById<View>(R.id.tv_admin).isShown)
        assertTrue(!member.shown(R.id.llAddParticipants) && !member.shown(R.id.tv_delete_group) && member.shown(R.id.tv_exit_group))
        assertFalse(member.shown(R.id.iv_change_cover))
    }

    @Test
    fun editsTheTitleAndChangesTheCover() {
        val group = hikers()
        AppTestSupport.goOnline(ann)
        // The controller is kept, not just the activity, so the screen can be recreated below.
        val screen = Robolectric.buildActivity(GroupDetailActivity::class.java, Intent().putExtra("extra_group", group)).setup()
        // a rotation while the title dialog is open recreates the screen; the dialog, without its group, closes
        screen.get().findViewById<View>(R.id.tv_group_name).performClick()
        screen.get().dialog("EditGroupTitle")
        // The recreated activity is a new instance, and every later step must use it instead of
        // the old one.
        val details = screen.recreate().get()
        waitFor("the dialog closed") { details.supportFragmentManager.findFragmentByTag("EditGroupTitle") == null }
        details.findViewById<View>(R.id.tv_group_name).performClick()
        // The padded title must be saved trimmed, as "Walkers".
        details.dialog("EditGroupTitle").findViewById<EditText>(R.id.et_name).setText(" Walkers ")
        details.dialog("EditGroupTitle").findViewById<View>(R.id.btn_edit).performClick()
        waitFor("the new title") { details.findViewById<TextView>(R.id.tv_group_name).text == "Walkers" }
        // Bob's server list shows the new title, so the change reached the server and not only the
        // screen.
        assertEquals("Walkers", groupsOf(bob).single().title)

        val cover = URL(details.getString(R.string.thumbnail_group_url, group._id))
        // A 404 before the upload shows that any cover fetched later came from this test.
        assertEquals(404, (cover.openConnection() as HttpURLConnection).responseCode)
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "cover.png")
        picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Storage permissions are granted before the cover tap, so the gallery opens without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        details.findViewById<View>(R.id.iv_change_cover).performClick()
        details.dialog("CoverPicDialog").findViewById<View>(R.id.ll_photo).performClick()
        waitFor("the gallery") { shadowOf(details).peekNextStartedActivityForResult() != null }
        val gallery = shadowOf(details).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // The picked image comes back as a file Uri in the result data, as a gallery result would.
        shadowOf(details).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        details.dialog("ChangeCover").findViewById<View>(R.id.btn_edit).performClick()
        // The ChangeCover dialog is removed only once the upload ends, so its absence means the
        // upload is done.
        waitFor("the upload") { details.supportFragmentManager.findFragmentByTag("ChangeCover") == null }
        val reload = cover.openConnection() as HttpURLConnection
        assertEquals(200, reload.responseCode)
        // A 200 with a non-empty body shows the uploaded image is now served at the cover URL.
        assertTrue(reload.inputStream.readBytes().isNotEmpty())
    }

    @Test
    fun adminRemovesAMember() {
        val group = hikers()
        val bobSocket = PartnerSocket(bob).listen("ON_USER_REMOVED_FROM_GROUP")
        val details = openAs(ann, group)
        details.row("Carol").findViewById<View>(R.id.iv_delete).performClick()
        // Removing a member asks for confirmation first, so the positive button of the latest
        // alert runs the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the row gone") { details.findViewById<TextView>(R.id.tv_total_users).text == "2 participants" }
        waitFor("Bob told") { bobSocket.payloads("ON_USER_REMOVED_FROM_GROUP").isNotEmpty() }
        // The event Bob receives names Carol's id, so the other members learn who was removed.
        assertEquals(carol._id, (bobSocket.payloads("ON_USER_REMOVED_FROM_GROUP").single() as org.json.JSONObject).getJSONObject("user").getLong("_id"))
        assertEquals(emptyList<Group>(), groupsOf(carol))
        // The server keeps only Ann and Bob, and Carol's own list is empty.
        assertEquals(listOf(ann._id, bob._id), groupsOf(bob).single().users.map { it._id }.sorted())
        bobSocket.close()
    }

    @Test
    fun memberLeavesOnTheAck() {
        val group = hikers()
        val annSocket = PartnerSocket(ann).listen("ON_LEAVE_GROUP")
        val details = openAs(bob, groupsOf(bob).single { it._id == group._id })
        details.findViewById<View>(R.id.tv_exit_group).performClick()
        // The leave dialog's confirm button shares the btn_edit id with the title dialog.
        details.dialog("LeaveGroupDialog").findViewById<View>(R.id.btn_edit).performClick()

        // The screen finishes only after the server acks the leave, so isFinishing is the ack
        // signal.
        waitFor("the ack") { details.isFinishing }
        // Ann, as admin, gets ON_LEAVE_GROUP when Bob leaves.
        waitFor("Ann told") { annSocket.payloads("ON_LEAVE_GROUP").isNotEmpty() }
        assertEquals(emptyList<Group>(), groupsOf(bob))
        annSocket.close()
    }

    @Test
    fun adminDeletesOnTheAck() {
        val group = hikers()
        val bobSocket = PartnerSocket(bob).listen("ON_DELETE_GROUP")
        val details = openAs(ann, group)
        details.findViewById<View>(R.id.tv_delete_group).performClick()
        val confirm: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // As with leaving, the screen finishes once the delete is acked.
        waitFor("the ack") { details.isFinishing }
        waitFor("Bob told") { bobSocket.payloads("ON_DELETE_GROUP").isNotEmpty() }
        // Deletion removes the group for every member, so both lists are empty.
        assertEquals(emptyList<Group>(), groupsOf(ann))
        assertEquals(emptyList<Group>(), groupsOf(bob))
        bobSocket.close()
    }
}
