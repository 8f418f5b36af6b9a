/*
 * Shows a group conversation in a RecyclerView as sent rows, received rows and ad rows, and lets
 * the conversation be searched by message text. It keeps two lists: mItems holds everything given
 * through items or addItems, and mFilterItems holds what is currently displayed. Every position,
 * count and view type is read from mFilterItems. The filter builds a new displayed list and swaps
 * it in when results are published. updateItem patches a pending local reply in place once the
 * server's copy arrives.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter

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
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts.FetchLocalContactService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.makeramen.roundedimageview.RoundedImageView

class GroupChatAdapter(private val storageService: StorageService) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Every item given to the adapter, in order, whatever the current query. Filtering reads from
     * this list and never changes it.
     */
    private var mItems = mutableListOf<Any>()
    /**
     * The rows on screen, which are either the same items as mItems or a query's result.
     * publishResults replaces this reference with a new list instead of copying into it.
     */
    private var mFilterItems = mutableListOf<Any>()
    var items: List<Any>
        get() = mItems
        set(list) {
            // Both lists are cleared and refilled with the same items, so setting items also drops
            // an active query's result until the filter runs again.
            mItems.clear()
            mFilterItems.clear()
            mItems.addAll(list)
            mFilterItems.addAll(list)
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // viewType comes from getItemViewType. Any value other than send or receive, which in
            // practice is ITEM_AD_VIEW, gets the ad layout.
            ITEM_SEND -> ItemSendViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_message_sent, parent, false)
            )
            ITEM_RECEIVE -> ItemReceiveViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_message_received, parent, false)
            )
            else -> AdViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_ad_view, parent, false)
            )
        }

    }

    override fun getItemViewType(position: Int): Int {

        val item = mFilterItems[position]
        // Items that are not GroupReply are ad rows. For example, a reply whose sender._id equals
        // the stored user's id goes on the sent side, and a reply from any other sender goes on
        // the received side.
        return if (item is GroupReply) {
            if (item.sender._id == storageService.user._id) ITEM_SEND else ITEM_RECEIVE
        } else ITEM_AD_VIEW


    }

    // Marks the locally added, still undelivered copy of this reply with the server's state
    fun updateItem(groupReply: GroupReply?) {
        if (groupReply != null) {
            // A pending local copy has isDeliverd 0 and replyId -1. It must match the server reply
            // in text (ignoring case), group id and sender id. The loop has no early exit, so
            // every matching item is updated, and two identical pending messages both take the
            // same replyId.
            items.forEach { item ->
                if (item is GroupReply
                    && item.isDeliverd == 0
                    && item.replyId.toInt() == -1
                    && item.reply.equals(groupReply.reply, true)
                    && item.group._id == groupReply.group._id
                    && item.sender._id == groupReply.sender._id
                ) {
                    // Both lists hold the same element instances, so this mutation is seen through
                    // mItems and mFilterItems alike.
                    item.isDeliverd = groupReply.isDeliverd
                    item.replyId = groupReply.replyId
                    // The row's adapter position is in the displayed list; a row that a query
                    // hides has none.
                    val position = mFilterItems.indexOf(item)
                    if (position >= 0) notifyItemChanged(position)

                }

            }

        }

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charSearch = charSequence.toString()
                // Runs on a worker thread, so it builds a new list and leaves mFilterItems, which
                // the list on screen reads, to publishResults. An empty query shows a copy of the
                // full list again, never mItems itself.
                val filtered = if (charSearch.isEmpty()) {
                    mItems.toMutableList()
                } else {
                    val resultList: MutableList<Any> = mutableListOf()

                    // Only GroupReply items are searched, using a case-insensitive substring
                    // match. Everything else, including ad rows, is hidden while a query is
                    // active.
                    mItems.filter { item ->
                        item is GroupReply && item.reply.contains(charSearch, true)
                    }.forEach {
                        resultList.add(it)
                    }

                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults

            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Later addItems calls append to whichever list this assigns. notifyDataSetChanged
                // redraws every row because any position may have shifted.
                mFilterItems = filterResults?.values as MutableList<Any>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Counts displayed rows only, so during a search this is the number of matches.
     */
    override fun getItemCount(): Int = mFilterItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Ad rows match neither branch and get no binding, so their layout stays as inflated.
        when (getItemViewType(position)) {
            ITEM_SEND -> {
                val item = mFilterItems[position]
                if (item is GroupReply) (holder as ItemSendViewHolder).onBind(item)
            }

            ITEM_RECEIVE -> {
                val item = mFilterItems[position]
                if (item is GroupReply) (holder as ItemReceiveViewHolder).onBind(item)
            }
        }

    }

    /**
     * Appends to both lists so the reply appears at once. For example, with 3 rows shown, it is
     * inserted at position 3.
     */
    fun addItems(reply: GroupReply) {
        mItems.add(reply)
        mFilterItems.add(reply)

        notifyItemInserted(mFilterItems.size - 1)
    }

    inner class ItemSendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(item: GroupReply) {
            val context = itemView.context

            itemView.findViewById<ImageView>(R.id.iv_msg_delivery).apply {
                // isDeliverd 1 shows delivered and 2 shows seen. Any other value, including the 0
                // of a pending local copy, shows sent.
                when (item.isDeliverd) {
                    1 -> {
                        itemView.findViewById<TextView>(R.id.tv_msg_status).text =
                            context.getString(R.string.delivered)
                        setImageResource(R.drawable.ic_deliverd)
                    }
                    2 -> {
                        itemView.findViewById<TextView>(R.id.tv_msg_status).text =
                            context.getString(R.string.seen)
                        setImageResource(R.drawable.ic_seen)
                    }

                    else -> {
                        itemView.findViewById<TextView>(R.id.tv_msg_status).text =
                            context.getString(R.string.sent)
                        setImageResource(R.drawable.ic_sent)
                    }
                }
            }

            itemView.findViewById<TextView>(R.id.message_body).text = item.reply

        }
    }

    inner class ItemReceiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(item: GroupReply) {
            itemView.findViewById<RoundedImageView>(R.id.avatar).loadImage(item.sender._id)
            itemView.findViewById<TextView>(R.id.message_body).text = item.reply

            // A non-blank name from the device's contacts for the sender's phone replaces the
            // first name and clears the last name. This writes to the item itself, so the change
            // outlives this bind.
            FetchLocalContactService.getContactName(
                item.sender.phone,
                itemView.context
            )?.let { contactsName ->
                if (contactsName.isNotBlank()) {
                    item.sender.firstname = contactsName
                    item.sender.lastname = ""
                }
            }

            // After a contact match, the last name passed here is empty.
            itemView.findViewById<TextView>(R.id.name).text =
                itemView.context.getString(
                    R.string.friend_name_text,
                    item.sender.firstname,
                    item.sender.lastname
                )


        }
    }

    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * View type ids that getItemViewType returns and that onCreateViewHolder and
         * onBindViewHolder switch on.
         */
        private const val ITEM_SEND = 0
        private const val ITEM_RECEIVE = 1
        private const val ITEM_AD_VIEW = 2
    }
}
