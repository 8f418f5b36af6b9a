/*
 * Shows a mixed list of contacts and ad entries in a RecyclerView, with text search and, in
 * SELECTION mode, multi-select. The items setter diffs the new list against the shown list and
 * then copies it into both originalList and mItems. The filter later swaps mItems for a subset of
 * originalList. Binding and view types read mItems by position, while selection state is keyed by
 * originalList index, so row clicks, toggleSelection and getSelectedItems share itemStateArray
 * across searches. setConversationList only stores its list, so it should be called before rows
 * are bound for the add and invite tags to reflect it.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters

import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.SelectedContact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnContactItemClickListener
import com.makeramen.roundedimageview.RoundedImageView

/**
 * adapterType decides whether rows show a checkbox and toggle selection on click, or show add and
 * invite tags and report clicks to the listener. activity is passed to each ad row holder.
 */
class ContactAdapter(private val adapterType: AdapterType, private val activity: AppCompatActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    companion object {
        const val ITEM_CONTACT = 0
        const val ITEM_AD_VIEW = 1
        val ADAPTER_TYPE = AdapterType.SIMPLE
    }


    /**
     * Called with the contact, its new checked state and its originalList index each time a row
     * click flips a selection.
     */
    private var selectionListener: ((SelectedContact) -> Unit?)? = null
    private var mOnContactItemClickListner: OnContactItemClickListener<Contact>? = null
    /**
     * Keys are positions in originalList, the unfiltered list, so a selection stays with its
     * contact whatever a search shows.
     */
    private val itemStateArray = SparseBooleanArray()
    private var group: Group? = null

    var onContactItemClickListner: OnContactItemClickListener<Contact>?
        get() = mOnContactItemClickListner
        set(value) {
            mOnContactItemClickListner = value
        }

    /*
    Show Filtered List based on mItems object
     */
    private var mItems = mutableListOf<Any>()

    /*
    Keep original list when we apply filter, or simply add items
     */

    private var originalList = mutableListOf<Any>()

    /**
     * Reading returns originalList, not the filtered rows. Writing drops any active filter,
     * because mItems is refilled with the whole new list.
     */
    var items: MutableList<Any>
        get() = originalList
        set(value) {
            // The diff compares the incoming list with the rows currently shown, which may be a
            // filtered subset, and its updates are dispatched before mItems is replaced.
            DiffUtil.calculateDiff(MyDiffUtilCallback(value, mItems))
                .apply {
                    dispatchUpdatesTo(this@ContactAdapter)
                }

            // Both lists are cleared and refilled rather than reassigned, so they keep no
            // reference to the caller's list.
            mItems.clear()
            originalList.clear()
            originalList.addAll(value)
            mItems.addAll(value)
        }

    /**
     * Holds Conversation objects and possibly other types. Only the Conversation entries are read
     * when binding, to hide tags.
     */
    private var conversationList: List<Any> = listOf()

    fun setOnSelectionChangeListener(function: (SelectedContact) -> Unit) {
        this.selectionListener = function
    }


    /**
     * Only keys stored as true count, so a contact toggled on and off again is skipped. Keys that
     * are not a Contact in originalList, or contacts with a null user, are also dropped. For
     * example, states {0: true, 2: false, 5: true} with a user-less contact at 5 return only the
     * user at 0.
     */
    fun getSelectedItems(): List<User> {
        val users = ArrayList<User>()
        for (i in 0 until itemStateArray.size()) {
            val key = itemStateArray.keyAt(i)
            if (itemStateArray.get(key, false)) {
                val contact = originalList.getOrNull(key) as? Contact
                contact?.user?.let {
                    users.add(it)
                }
            }
        }
        return users
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A single FilterResults object is reused by every filtering pass of this Filter.
             */
            private val filterResults = FilterResults()

            /**
             * Runs on a worker thread, so it builds a new list and leaves mItems, which the list on
             * screen reads, to publishResults. A null or blank constraint restores everything, ads
             * included. Otherwise only contacts whose name or phone contains the text, ignoring
             * case, are kept, so ads disappear while filtering.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filtered = mutableListOf<Any>()
                if (constraint.isNullOrBlank()) {
                    filtered.addAll(originalList)
                } else {
                    filtered.addAll(originalList.filterIsInstance<Contact>().filter { contact ->
                        contact.fullname.contains(constraint, ignoreCase = true) || contact.phone.contains(
                            constraint,
                            ignoreCase = true
                        )
                    })
                }
                filterResults.values = filtered
                return filterResults
            }

            /**
             * mItems becomes the list built in performFiltering. No diff is computed, so the whole
             * list is redrawn.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                @Suppress("UNCHECKED_CAST")
                mItems = results?.values as MutableList<Any>
                notifyDataSetChanged()
            }
        }
    }

    inner class ContactItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up on every bind. Click listeners are replaced each time, so each one
         * captures the contact currently bound to this holder.
         */
        fun onBind(item: Contact) {
            itemView.findViewById<TextView>(R.id.tv_description).text = item.phone
            itemView.findViewById<TextView>(R.id.tv_name).text =
                item.fullname.ifBlank { item.phone }
            itemView.findViewById<RoundedImageView>(R.id.iv_profile).loadImage(item)

            when (adapterType) {
                AdapterType.SELECTION -> {
                    itemView.findViewById<CheckBox>(R.id.chk_contact).visibility = View.VISIBLE
                    itemView.findViewById<CheckBox>(R.id.chk_contact).isChecked =
                        itemStateArray.get(originalList.indexOf(item), false)
                }
                AdapterType.SIMPLE -> {
                    // Contacts linked to a user show the add tag, and the others show the invite
                    // tag.
                    if (item.user != null) {
                        itemView.findViewById<TextView>(R.id.tv_admin).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tv_invite).visibility = View.GONE
                    } else {
                        itemView.findViewById<TextView>(R.id.tv_admin).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tv_invite).visibility = View.VISIBLE
                    }
                }
            }

            //Hide both tags if the contact's user already has a conversation
            conversationList.filterIsInstance<Conversation>().firstOrNull { conversation ->
                conversation.friend.phone == item.user?.phone
            }?.let {
                itemView.findViewById<TextView>(R.id.tv_admin).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_invite).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tv_admin).setOnClickListener {
                // The add tag does nothing for a contact without a user.
                item.user?.let { user ->
                    mOnContactItemClickListner?.onAddItemClick(user, adapterPosition)
                }
            }

            itemView.findViewById<TextView>(R.id.tv_invite).setOnClickListener {
                mOnContactItemClickListner?.onInviteItemClick(
                    item,
                    adapterPosition
                )
            }



            itemView.setOnClickListener {
                if (adapterType == AdapterType.SELECTION) {
                    // Flips the stored state for this contact and updates the checkbox directly
                    // instead of rebinding the row.
                    val position = originalList.indexOf(item)
                    if (!itemStateArray.get(position, false)) {
                        itemView.findViewById<CheckBox>(R.id.chk_contact).isChecked = true
                        itemStateArray.put(position, true)
                        selectionListener?.invoke(SelectedContact(item, true, position))
                    } else {
                        itemView.findViewById<CheckBox>(R.id.chk_contact).isChecked = false
                        itemStateArray.put(position, false)
                        selectionListener?.invoke(SelectedContact(item, false, position))
                    }
                } else {
                    // adapterPosition is the row in the possibly filtered mItems, not an index in
                    // originalList.
                    mOnContactItemClickListner?.onItemClick(item, adapterPosition)
                }
            }

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than ITEM_CONTACT gets an ad row.
        return if (viewType == ITEM_CONTACT) {
            val layout =
                LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
            ContactItemViewHolder(layout)
        } else {
            val layout =
                LayoutInflater.from(parent.context).inflate(R.layout.item_ad_view, parent, false)
            AdViewHolder(layout, activity)
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every entry that is not a Contact is treated as an ad. onBindViewHolder then binds it
        // only if it is an Ads.
        return if (mItems[position] is Contact) ITEM_CONTACT
        else ITEM_AD_VIEW
    }

    /**
     * The safe casts skip binding when an entry's class does not match its view type, leaving the
     * holder showing whatever it held before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_CONTACT -> {
                (mItems[position] as? Contact)?.let { contact ->
                    (holder as ContactItemViewHolder).onBind(contact)
                }
            }
            ITEM_AD_VIEW -> {
                (mItems[position] as? Ads)?.let { ad ->
                    (holder as AdViewHolder).onBind(ad)
                }
            }
        }
    }

    /**
     * position is an originalList index, the same key used by row clicks and getSelectedItems.
     */
    fun toggleSelection(position: Int) {
        // Flips selection for a position in originalList and rebinds that contact's row, when a
        // search shows it. The selection listener is not notified.
        if (itemStateArray.get(position, false).not()) {
            itemStateArray.put(position, true)
        } else {
            itemStateArray.put(position, false)
        }
        // Gives -1 when the contact is filtered out or the position is outside originalList, and
        // in that case nothing is redrawn.
        val row = mItems.indexOf(originalList.getOrNull(position))
        if (row >= 0) notifyItemChanged(row)

    }

    /**
     * Constructor order is newList first, then oldList, as the items setter passes them.
     */
    inner class MyDiffUtilCallback(
        private val newList: List<Any>,
        private val oldList: List<Any>,
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Two contacts match when compareTo returns 0. Any pair that is not two contacts, such as
         * ads, counts as unchanged.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val newItem = newList[newItemPosition]
            val oldItem = oldList[oldItemPosition]
            val res = if (newItem is Contact && oldItem is Contact) newItem.compareTo(oldItem) else 0
            return (res == 0)
        }

        /**
         * Every old entry counts as the same item as every new one, so the diff is driven only by
         * contents and list sizes.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val newUserItem = newList[newItemPosition]
            val oldUserItem = oldList[oldItemPosition]

            val diff: Bundle = Bundle()
            // The nested checks add a payload only when name, phone and user all differ. For
            // example, a contact whose name changed but whose phone stayed the same gives no
            // payload.
            if (newUserItem is Contact && oldUserItem is Contact)
                if (newUserItem.fullname != oldUserItem.fullname) {
                    if (newUserItem.phone != oldUserItem.phone) {
                        if (newUserItem.user != oldUserItem.user) {
                            diff.putSerializable("contact", newUserItem)
                        }
                    }
                }

            // Returning null when nothing was added makes RecyclerView rebind the row without a
            // payload.
            if (diff.size() == 0) {
                return null
            }
            return diff
        }
    }


    /**
     * No notify call is made here, so rows already bound keep their tags until they are rebound.
     */
    fun setConversationList(conversationList: List<Any>) {
        this.conversationList = conversationList
    }

    /**
     * The group is only stored here.
     */
    fun setGroup(group: Group) {
        this.group = group
    }

}
