/*
 * Shows one chat with a friend, taken from the Conversation passed in the launching intent. It
 * shows the friend's name, picture and status, and lists the messages through the view model. The
 * view model's live streams deliver chat history, incoming messages, online status and typing
 * events; each observer filters by room or user id before touching the list or the header. A sent
 * message goes into the list at once and is updated later with the send result. The conversation
 * field must be set before anything reads the adapter, because the adapter's injection takes it as
 * a parameter.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ChatAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getTodayYestFromMillis
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.isKeyBoardShowing
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserTyping
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ChatViewModel
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import com.makeramen.roundedimageview.RoundedImageView
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import java.io.Serializable

class UserChatActivity : BaseActivity() {

    val viewModel by viewModel<ChatViewModel>()
    private lateinit var conversation: Conversation
    /**
     * Resolved lazily on first access with the conversation as its parameter, so it must not be
     * read before onActivityReady assigns conversation; a lateinit read before then throws.
     */
    val adapter: ChatAdapter by inject { parametersOf(conversation) }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        loadNativeAd(findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)

        // The cast fails if the extra is missing or is not a Conversation, so every caller must
        // put one under this key.
        conversation = intent.getSerializableExtra(Constants.Extra.CONVERSATION) as Conversation

        // The friend's online flag is an Int where 1 means online; any other value is treated as
        // offline.
        val isOnline = (conversation.friend.online == 1)
        updateUserStatus(isOnline, conversation.friend.lastSeen)

        isKeyBoardShowing {
            // The value given to this callback is sent as the typing flag for this room, so
            // showing or hiding the keyboard is reported as the user starting or stopping typing.
            viewModel.setUserTyping(UserTyping(conversation.room,viewModel.user,it))
        }

        findViewById<TextView>(R.id.tv_name).text = getString(
            R.string.friend_name_text,
            conversation.friend.firstname,
            conversation.friend.lastname
        )

        findViewById<RoundedImageView>(R.id.iv_profile).loadImage(conversation.friend._id)

        findViewById<RecyclerView>(R.id.rv_chat).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_chat).adapter = adapter

        // The conversation is joined before the observers below are registered.
        viewModel.joinConversation(conversation)

        viewModel.getConversationChats().observe(this, Observer {
            // Each emission replaces the adapter's whole list with a mutable copy, then scrolls to
            // the newest message.
            adapter.setItems(it.toMutableList())
            scrollToBottom()
        })

        findViewById<ImageView>(R.id.iv_send).setOnClickListener {
            val message = findViewById<EditText>(R.id.et_message).text.toString().trim()

            if (message.isEmpty()) {
                toast(getString(R.string.type_something_to_send))
            } else {
                // The reply starts with id -1 and the current time. The value emitted by
                // sendMessage is later passed to updateItem.
                val reply = ConversationReply(
                    -1,
                    message,
                    viewModel.user,
                    System.currentTimeMillis(),
                    conversation
                )

                // The reply is shown and broadcast before sending, so it appears at once.
                adapter.addItems(reply)
                EventBus.getDefault().post(Events.OnNewReply(reply))
                scrollToBottom()

                // Each send registers its own observer, tied to this activity's lifecycle.
                viewModel.sendMessage(reply).observe(this, Observer {
                    adapter.updateItem(it)
                })

                // The input is cleared only after a non-empty message has been queued; an empty or
                // whitespace-only input leaves the text and shows a toast.
                findViewById<EditText>(R.id.et_message).setText("")
            }
        }

        findViewById<RoundedImageView>(R.id.iv_profile).setOnClickListener {
            // The profile opens inside the interstitial's callback, after the ad step finishes,
            // with the friend sent as a Serializable extra.
            KInterstitialAd.showInterstitial {
                val intent = Intent(this, RemoteProfileActivity::class.java)
                intent.putExtra(Constants.Extra.USER, conversation.friend as Serializable)
                startActivity(intent)
            }
        }

        viewModel.onMessage.observe(this, Observer {
            // A message is added only when it belongs to this room and its conversation names the
            // current user as the friend.
            if (it.conversation.room == conversation.room && it.conversation.friend._id == viewModel.user._id) {
                adapter.addItems(it)
                scrollToBottom()
            }
        })

        viewModel.onOnlineStatus.observe(this, Observer {
            if (it._id == conversation.friend._id) {
                updateUserStatus(it.online, it.lastSeen)
            }
        })

        viewModel.onUserTyping.observe(this, Observer {
            // Typing events are filtered by room only, and the typing label shows the name of the
            // user carried in the event.
            if (it.roomId == conversation.room) {
                if(it.isTyping){
                    findViewById<TextView>(R.id.tv_status).goneViews()
                    findViewById<TextView>(R.id.tv_typing).visibleViews()
                    findViewById<TextView>(R.id.tv_typing).text = getString(R.string.is_typing_text, it.user.firstname)
                }else{
                    findViewById<TextView>(R.id.tv_status).visibleViews()
                    findViewById<TextView>(R.id.tv_typing).goneViews()
                }
            }
        })
    }

    /**
     * Besides setting the label, this writes the status back into conversation.friend, so the
     * friend object later sent to the profile screen carries the latest online value. For example,
     * (false, t) sets online to 0 and shows the text getTodayYestFromMillis builds from t.
     */
    fun updateUserStatus(online: Boolean, timeInMillis: Long) {
        findViewById<TextView>(R.id.tv_status).text = when (online) {
            true -> {
                conversation.friend.online = 1
                getString(R.string.online)
            }
            false -> {
                conversation.friend.online = 0
                getTodayYestFromMillis(timeInMillis)
            }
        }
    }

    fun scrollToBottom() {
        // An empty list has no position to scroll to
        if (adapter.itemCount > 0) {
            // With 5 items this scrolls to position 4, the last message.
            findViewById<RecyclerView>(R.id.rv_chat).smoothScrollToPosition(
                adapter.itemCount - 1
            )
        }
    }

    override fun getLayoutResources(): Int = R.layout.activity_chat
}
