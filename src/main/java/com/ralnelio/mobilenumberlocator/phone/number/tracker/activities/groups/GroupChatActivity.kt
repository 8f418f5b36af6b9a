/*
 * Runs the chat screen for one group passed in the launching intent, showing its avatar and title,
 * a native ad, and the message list through the injected adapter. History from getGroupChat
 * replaces the adapter's items, replies arriving on onGroupReply are appended, and a sent message
 * is added locally at once and then handed to updateItem when sendGroupReply emits. Typing state
 * goes both ways: keyboard visibility is reported through setUserTyping, while onUserTyping events
 * for this group's id show or hide the typing label. The group is joined each time the network
 * callback passes true.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter.GroupChatAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.isKeyBoardShowing
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserTyping
import com.makeramen.roundedimageview.RoundedImageView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class GroupChatActivity : BaseActivity() {


    val viewModel: GroupViewModel by viewModel()
    val adapter: GroupChatAdapter by inject()

    override fun getLayoutResources(): Int {
        return R.layout.activity_group_chat
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        // The cast is unchecked against a missing extra, so every caller must put a Group under
        // Constants.Extra.GROUP or this line throws.
        val group = intent.getSerializableExtra(Constants.Extra.GROUP) as Group
        loadNativeAd(findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)
        findViewById<RoundedImageView>(R.id.iv_profile).setOnClickListener {
            val intent = Intent(this, GroupDetailActivity::class.java)
            intent.putExtra(Constants.Extra.GROUP, group)
            startActivity(intent)
        }
        findViewById<RoundedImageView>(R.id.iv_profile).loadImage(group._id)
        findViewById<TextView>(R.id.tv_name).text = group.title
        // Each emission of the history replaces the whole adapter list rather than merging, then
        // jumps to the newest message.
        viewModel.getGroupChat(group).observe(this) {
            adapter.items = it.toMutableList()
            scrollToBottom()
        }
        // Joining is tied to connectivity, so it runs again after each reconnect the callback
        // reports.
        setNetworkCallback {
            if (it) {
                viewModel.joinGroup(group)
            }
        }
        findViewById<RecyclerView>(R.id.rv_chat).layoutManager = LinearLayoutManager(this@GroupChatActivity)
        findViewById<RecyclerView>(R.id.rv_chat).adapter = adapter
        viewModel.onGroupReply.observe(this) {
            adapter.addItems(it)
            scrollToBottom()
        }
        findViewById<ImageView>(R.id.iv_send).setOnClickListener {
            val message = findViewById<EditText>(R.id.et_message).text.toString().trim()
            if (message.isNotEmpty()) {
                // The reply is built on the device with -1L as its first field and the current
                // time in milliseconds, before any server response exists.
                val reply = GroupReply(
                    -1L,
                    message,
                    System.currentTimeMillis(),
                    group,
                    viewModel.user
                )
                // A new observer is registered for every send, and each result goes to updateItem
                // so the server's version can take the place of the local copy added below.
                viewModel.sendGroupReply(reply).observe(this) {
                    adapter.updateItem(it)
                    scrollToBottom()
                }
                // Adding locally right away makes the message visible without waiting for
                // sendGroupReply to emit.
                adapter.addItems(reply)
                scrollToBottom()
                findViewById<EditText>(R.id.et_message).setText("")
            }
        }
        viewModel.onUserTyping.observe(this) {
            // Typing events for other rooms also arrive here, so only those whose roomId equals
            // this group's id change the label.
            if (it.roomId == group._id) {
                if (it.isTyping) {
                    findViewById<TextView>(R.id.tv_typing).visibleViews()
                    findViewById<TextView>(R.id.tv_typing).text =
                        getString(R.string.is_typing_text, it.user.firstname)
                } else {
                    findViewById<TextView>(R.id.tv_typing).goneViews()
                }
            }
        }
        // The keyboard being shown is reported as typing true and hidden as typing false, for this
        // group's id and current user.
        isKeyBoardShowing {
            viewModel.setUserTyping(UserTyping(group._id, viewModel.user, it))
        }
    }

    /**
     * Scrolls only when there are at least two items; with 5 items it moves to position 4, and
     * with 0 or 1 nothing happens.
     */
    fun scrollToBottom() {
        if (adapter.itemCount > 1) {
            findViewById<RecyclerView>(R.id.rv_chat).smoothScrollToPosition(adapter.itemCount - 1)
        }
    }
}
