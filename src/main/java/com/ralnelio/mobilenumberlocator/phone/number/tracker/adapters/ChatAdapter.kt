/*
 * Shows one conversation's rows in a RecyclerView as four kinds: sent and received messages, an
 * "added you" notice, and ad rows. Two lists back it. mItems holds every row given through
 * setItems or addItems, and mFilterItems holds the displayed rows that counts, positions and view
 * types read. The Filter builds a subset of mItems off the main thread and swaps it into
 * mFilterItems in publishResults. updateItem searches mItems for a pending local reply and
 * refreshes that row at its index in mFilterItems, if it has one.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toDayTimeOrDate
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts.FetchLocalContactService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.makeramen.roundedimageview.RoundedImageView

class ChatAdapter(
    private val conversation: Conversation,
    private val storageService: StorageService
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Every row in arrival order; the filter always works from this list, never from the displayed
     * one.
     */
    private var mItems: MutableList<Any> = mutableListOf()
    /**
     * Displayed rows; after a filter publishes, this is a separate list object from mItems.
     */
    private var mFilterItems: MutableList<Any> = mutableListOf()

    /**
     * Each call builds a new Filter that closes over this adapter's lists.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val charString = charSequence.toString()
            // Runs on a worker thread, so it builds a new list and leaves mFilterItems, which the
            // list on screen reads, to publishResults. An empty query gives a copy of mItems, never
            // mItems itself. Otherwise only ConversationReply rows whose text contains the query
            // (ignoring case) are kept, so ad rows drop out.
            val filtered = if (charString.isEmpty()) {
               mItems.toMutableList()
            } else {
                val filterList = mutableListOf<Any>()
                for (x in mItems) {
                   if (x is ConversationReply &&
                       x.reply.contains(charString, true)
                    ) {
                        filterList.add(x)
                    }
                }
                filterList
            }
            val filterResults = FilterResults()
            filterResults.values = filtered
            return filterResults
        }

        // This replaces the list reference rather than editing it, so later writes to the old list
        // no longer reach the screen.
        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            mFilterItems = filterResults?.values as MutableList<Any>
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the live unfiltered list, not a copy, so callers see hidden rows too.
     */
    fun getItems(): List<Any> = mItems

    /**
     * Both lists are cleared and refilled, so any active query is dropped and every row shows. The
     * rows are copied in, so later changes to the caller's list don't reach the adapter.
     */
    fun setItems(items: List<Any>) {
        mItems.clear()
        mFilterItems.clear()
        mItems.addAll(items)
        mFilterItems.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Any view type other than the three message kinds gets the ad layout and this class's own
     * inner AdViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_SEND -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_sent, parent, false)
                ItemSendViewHolder(view)
            }
            ITEM_RECEIVE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_received, parent, false)
                ItemReceiveViewHolder(view)
            }
            ITEM_ADDED -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_added_conversation, parent, false)
                AddedViewHolder(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_ad_view, parent, false)
                AdViewHolder(view)
            }
        }
    }

    /**
     * The "added you" test comes first and is exact and case-sensitive, so that reply shows as a
     * notice even when the current user sent it. Otherwise the sender's _id is compared with the
     * stored user's on every call: a match gives ITEM_SEND, anything else ITEM_RECEIVE.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = mFilterItems[position]) {
            is ConversationReply -> {
                when {
                    item.reply == "added you" -> ITEM_ADDED
                    item.sender._id == storageService.getUser()._id -> ITEM_SEND
                    else -> ITEM_RECEIVE
                }
            }
            else -> ITEM_AD_VIEW
        }
    }

    override fun getItemCount(): Int = mFilterItems.size

    /**
     * The type is computed again from mFilterItems; ad rows match no branch and get no binding
     * here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_SEND -> {
                val item = mFilterItems[position]
                if (item is ConversationReply) {
                    (holder as ItemSendViewHolder).onBind(item)
                }
            }
            ITEM_RECEIVE -> {
                val item = mFilterItems[position]
                if (item is ConversationReply) {
                    (holder as ItemReceiveViewHolder).onBind(item)
                }
            }
            ITEM_ADDED -> {
                val item = mFilterItems[position]
                if (item is ConversationReply) {
                    (holder as AddedViewHolder).onBind(item)
                }
            }
        }
    }

    /**
     * The reply goes into both lists even while a query is active, so it shows whether or not it
     * matches. With 5 rows displayed, the insert is reported at position 5.
     */
    fun addItems(reply: ConversationReply) {
        mItems.add(reply)
        mFilterItems.add(reply)
        notifyItemInserted(mFilterItems.size - 1)
    }

    // Matches a locally added, not yet delivered reply (replyId -1) and copies the delivery state onto it
    fun updateItem(reply: ConversationReply?) {
        if (reply != null) {
            // Walks the unfiltered list, so rows hidden by a query are updated too. Every matching
            // row is changed, not only the first.
            getItems().forEach { item ->
                if (item is ConversationReply) {
                    // A row matches only if it is undelivered (0) and still has replyId -1, its
                    // text equals the reply's ignoring case, and its room and sender _id match.
                    // For example, a pending "Hi" becomes delivered when a reply "hi" arrives from
                    // the same sender in the same room.
                    if (item.isDeliverd == 0 && item.replyId.toInt() == -1 && item.reply.equals(
                            reply.reply,
                            true
                        ) && item.conversation.room == reply.conversation.room && item.sender._id == reply.sender._id
                    ) {
                        item.isDeliverd = reply.isDeliverd
                        item.replyId = reply.replyId
                        // The row's adapter position is in the displayed list; a row that a
                        // query hides has none.
                        val position = mFilterItems.indexOf(item)
                        if (position >= 0) notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /**
     * Status 1 shows delivered and 2 shows seen; any other value, including 0, shows sent.
     */
    inner class ItemSendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(item: ConversationReply) {
            itemView.apply {
                val drawable = when (item.isDeliverd) {
                    1 -> {
                        findViewById<TextView>(R.id.tv_msg_status).text =
                            context.getString(R.string.delivered)
                        R.drawable.ic_deliverd
                    }
                    2 -> {
                        findViewById<TextView>(R.id.tv_msg_status).text =
                            context.getString(R.string.seen)
                        R.drawable.ic_seen
                    }
                    else -> {
                        findViewById<TextView>(R.id.tv_msg_status).text =
                            context.getString(R.string.sent)
                        R.drawable.ic_sent
                    }
                }
                findViewById<ImageView>(R.id.iv_msg_delivery).setImageResource(drawable)
                findViewById<TextView>(R.id.message_body).text = item.reply
            }
        }
    }

    inner class ItemReceiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(item: ConversationReply) {
            itemView.apply {
                // The avatar and name label come from conversation.friend, not from the reply's
                // sender.
                findViewById<RoundedImageView>(R.id.avatar).apply {
                    loadImage(this,conversation.friend._id)
                }
                findViewById<TextView>(R.id.message_body).text = item.reply

                // A non-blank local contact name is written into item.sender, with lastname
                // cleared, so the shared model changes on bind; the label below does not read it.
                val contactName =
                    FetchLocalContactService.getContactName(item.sender.phone, this.context)
                if (contactName.isNullOrBlank().not()) {
                    item.sender.firstname = contactName
                    item.sender.lastname = ""
                }
                findViewById<TextView>(R.id.name).text =
                    context.getString(
                        R.string.friend_name_text,
                        conversation.friend.firstname,
                        conversation.friend.lastname
                    )

            }
        }
    }

    /**
     * Inside ChatAdapter this inner class, not the package-level AdViewHolder, is used for ad
     * rows, and it binds nothing.
     */
    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class AddedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(item: ConversationReply) {
            itemView.apply {
                findViewById<TextView>(R.id.tv_added).text = item.time.toDayTimeOrDate()
            }
        }
    }

    /**
     * View type ids; they only need to be distinct, since onCreateViewHolder maps any unknown id
     * to the ad layout.
     */
    companion object {
        private const val ITEM_SEND = 0
        private const val ITEM_RECEIVE = 1
        private const val ITEM_AD_VIEW = 2
        private const val ITEM_ADDED = 3
    }
}
