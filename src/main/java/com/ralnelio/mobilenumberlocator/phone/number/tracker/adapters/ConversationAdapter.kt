/*
 * A RecyclerView adapter for a list that mixes Conversation rows with Ads rows, with a search
 * filter over the conversations. The items setter fills two lists: mItems, which the screen reads,
 * and originalList, which the filter reads. The filter rebuilds mItems from originalList and never
 * changes originalList. Each conversation row starts a background lookup of the friend's stored
 * last location and turns it into an address text. The update methods change Conversation objects
 * in place and then tell the RecyclerView which rows to redraw.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts.FetchLocalContactService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnGeocoderAddressListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlinx.android.synthetic.main.item_conversation.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * onChatClick and profileClick run when the chat icon or the profile image of a row is tapped. The
 * activity is used for ad rows, string resources and address lookups.
 */
class ConversationAdapter(private val storageService: StorageService, val activity: AppCompatActivity,
                          val onChatClick: (Conversation) -> Unit,
                          val profileClick: (Conversation) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {
    /**
     * Runs when a row's name or description is tapped. It gets the position at the time of the
     * click. While it is null, those taps do nothing.
     */
    var onItemClick: ((item: Conversation, view: View, position: Int) -> Unit)? = null
    /**
     * The DAO is fetched once when the adapter is built. It is only queried inside the background
     * block in ItemViewHolder.onBind.
     */
    val lastLocationDao = AppDatabase.invoke().lastLocationDao()
    /**
     * The list on screen, holding Conversation and Ads objects. getItemCount, getItemViewType and
     * onBindViewHolder all read it through items.
     */
    private val mItems: MutableList<Any> = mutableListOf()
    /**
     * The default does nothing, so the owner is expected to replace it. It receives the tapped
     * Switch along with the conversation.
     */
    var onLocationEnable: (Conversation, Switch) -> Unit = { conversation, switch ->

    }
    /**
     * The full, unfiltered list. The items setter and addItem write to it; the filter only reads
     * it.
     */
    private val originalList: MutableList<Any> = mutableListOf()
    /**
     * Each call builds a new Filter object.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * This one result object is reused by every filtering pass of this Filter.
             */
            private val filterResults = FilterResults()

            /**
             * Runs on a worker thread, so it builds a new list and leaves mItems, which the list on
             * screen reads, to publishResults. A blank or null query restores every item, ads
             * included. Any other query keeps only conversations whose first name, last name or
             * last message contains it, ignoring case, so ads disappear while searching.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filtered = mutableListOf<Any>()
                if (charSequence.isNullOrBlank()) {
                    filtered.addAll(originalList)
                } else {
                    filtered.addAll(originalList.filterIsInstance<Conversation>().filter {
                        it.friend.firstname.contains(
                            charSequence,
                            true
                        ) ||
                                it.friend.lastname.contains(charSequence, true)
                                || it.lastMessage.contains(charSequence, true)
                    })


                }
                filterResults.values = filtered
                return filterResults
            }

            /**
             * Runs on the main thread. mItems changes here in one step, so the row count and the
             * row contents agree before notifyDataSetChanged.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                mItems.clear()
                @Suppress("UNCHECKED_CAST")
                mItems.addAll(results?.values as List<Any>)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The getter returns mItems itself, not a copy. The setter replaces both lists, which also
     * drops any active filter. For example, setting [c1, ad, c2] shows three rows, and a later
     * filter reads those same three.
     */
    var items: List<Any>
        get() = mItems
        set(value) {
            mItems.clear()
            originalList.clear()
            mItems.addAll(value)
            originalList.addAll(value)
            notifyDataSetChanged()
        }

    /**
     * Every view type other than ITEM_CONVERSATION gets the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType != ITEM_CONVERSATION) AdViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_ad_view, parent, false), activity
        )
        else ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
        )
    }

    /**
     * Updates only the first conversation whose conversationId matches, then redraws just that row
     * and returns. It does not touch time, unlike updateLastMessage.
     */
    fun updateItem(conversationReply: ConversationReply) {
        items.withIndex().forEach { (index, item) ->
            if (item is Conversation && item.conversationId == conversationReply.conversation.conversationId) {
                item.lastMessage = conversationReply.reply
                item.senderId = conversationReply.sender._id
                notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * Anything that is not a Conversation is treated as an ad row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] is Conversation) ITEM_CONVERSATION else ITEM_AD_VIEW
    }

    override fun getItemCount(): Int = items.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        when (getItemViewType(position)) {
            ITEM_CONVERSATION -> {
                val item = items[position]

                if (item is Conversation) {
                    (holder as ItemViewHolder).onBind(item)
                }
            }
            ITEM_AD_VIEW -> {

                val item = items[position]
                if (item is Ads) {
                    (holder as AdViewHolder).onBind(item)
                }
            }
        }
    }

    /**
     * An inner class so it can reach the adapter's activity, DAO and callbacks.
     */
    inner class ItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun onBind(item: Conversation) {
            // The row remembers which conversation it shows, so a lookup that answers after the
            // row was recycled for another one leaves it alone.
            itemView.tag = item
            // First posts the placeholder text, then does the database read and the address lookup
            // off the main thread. Its callbacks post their text back to the UI thread.
            doAsync {
                uiThread {
                    if (itemView.tag === item)
                        itemView.tv_description.text = activity.getString(R.string.no_address_found)
                }
                try {
                    // The friend's id, as a string, is the key. If no location is stored, the
                    // placeholder stays.
                    val lastLocation = lastLocationDao.findById(item.friend._id.toString())
                    if (lastLocation != null) {
                        Log.e("ConversationAdapter" , lastLocation.user.lastname)
                        Utils.getAddressFromLatLng(
                            activity,
                            LatLng(lastLocation.lat, lastLocation.lng),
                            object : OnGeocoderAddressListener {
                                override fun onError(error: String) {
                                    uiThread {
                                        if (itemView.tag === item)
                                            itemView.tv_description.text = activity.getString(R.string.no_address_found)

                                    }
                                }

                                override fun onAddressFound(address: ArrayList<String>) {
                                    uiThread {
                                        if (itemView.tag === item)
                                            itemView.tv_description.text = address.joinToString("\n")
                                    }
                                }
                            })
                    }
                } catch (ex: Exception) {
                    // An exception from the lookup is logged with the friend's first name, and the
                    // row keeps the placeholder.
                    Log.e("ConversationAdapter" , "Exception " + item.friend.firstname)
                }
            }
            val context = itemView.context

            itemView.iv_profile.loadImage(item.friend._id)


            // When a local contact name exists, it overwrites firstname and clears lastname on the
            // Conversation itself. The change therefore lasts beyond this bind, and the search
            // filter then matches the contact name.
            val name = FetchLocalContactService.getContactName(item.friend.phone, context)
            // A value of 1 shows the green dot; any other value shows the red one.
            if(item.friend.online == 1)
                itemView.status_view.setBackgroundResource(R.drawable.green_dot)
            else itemView.status_view.setBackgroundResource(R.drawable.red_dot)

            if (!name.isNullOrBlank()) {
                item.friend.firstname = name
                item.friend.lastname = ""
            }
            // The switch state comes from the item on every bind, so a recycled row does not keep
            // the previous conversation's state.
            itemView.sw_enable_location.isChecked = item.isLocationEnabled
            itemView.tv_name.text =
                itemView.context.getString(R.string.friend_name_text, item.friend.firstname, item.friend.lastname)
            itemView.sw_enable_location.setOnClickListener {
               onLocationEnable.invoke(item, it as Switch)
            }
            itemView.iv_chat.setOnClickListener {
                onChatClick.invoke(item)
            }
            itemView.iv_profile.setOnClickListener {
                profileClick.invoke(item)

            }
            // The position is read at click time, so rows inserted above since the bind count.
            itemView.tv_name.setOnClickListener {

                onItemClick?.invoke(item, it, adapterPosition)
            }
            itemView.tv_description.setOnClickListener {

                onItemClick?.invoke(item, it, adapterPosition)
            }

        }

    }

    /**
     * Adds a conversation at the top of both lists unless a conversation with the same phone is
     * already present. Only the shown list, mItems, is searched for that phone. A duplicate phone
     * leaves both lists unchanged and sends no notification.
     */
    fun addItem(conversation: Conversation) {


        val samePhone = mItems.filterIsInstance<Conversation>().firstOrNull {
            it.friend.phone == conversation.friend.phone

        }
        if (samePhone == null) {


            mItems.add(0, conversation)
            originalList.add(0, conversation)
        } else return

        notifyItemInserted(0)
    }

    /**
     * Updates the message, sender and time of every conversation whose id matches. index ends up
     * at the last match, and only that row is redrawn. If nothing matches, index stays at -1 and
     * nothing is notified.
     */
    fun updateLastMessage(conversationReply: ConversationReply) {
        var index = -1

        items.withIndex().forEach { (itemIndex, item) ->
            if (item is Conversation && item.conversationId == conversationReply.conversation.conversationId) {
                item.lastMessage = conversationReply.reply
                item.senderId = conversationReply.sender._id
                item.time = conversationReply.time
                index = itemIndex

            }
        }
        if (index > -1) notifyItemChanged(index)
    }

    /**
     * Compares each conversation's senderId, as a string, with remoteId. Every match has its
     * location flag cleared and its row redrawn, so the switch shows off.
     */
    fun onLocationEnableDisabled(remoteId: String) {
        items.withIndex().forEach { (index, item) ->
            if (item is Conversation && item.senderId.toString() == remoteId ) {
                item.isLocationEnabled = false

                notifyItemChanged(index)
            }
        }
    }
    /**
     * Stores online as 1 or 0 on each conversation whose friend id matches. The positions are not
     * tracked, so the whole list is redrawn, even when nothing matched.
     */
    fun updateUserOnlineStatus(onlineStatus: OnlineStatus) {
        items.filterIsInstance<Conversation>().filter {
            it.friend._id == onlineStatus._id }.forEach {
            it.friend.online = if(onlineStatus.online) 1 else 0
        }
        notifyDataSetChanged()

    }

    /**
     * The view type codes returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        private const val ITEM_CONVERSATION = 0
        private const val ITEM_AD_VIEW = 1
    }
}
