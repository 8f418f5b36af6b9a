/*
 * Drives a RecyclerView that mixes Group rows and Ads rows in one list of Any, picking the row
 * type by whether an element is a Group. It keeps two lists: items, which the screen shows, and
 * originalItems, the full set that the Filter rebuilds items from by title. Clicking a group row
 * marks it selected through changeGroup and then reports the click through onGroupItemClick; the
 * settings frame reports a detail request instead. removeUser and addUsers change a group's user
 * list in place and make no notify call.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.AdViewHolder
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.mikhaellopez.circularimageview.CircularImageView

class GroupListAdapter(
    private val activity: AppCompatActivity,
    private val storageService: StorageService,
    private val onGroupItemClick: (GroupItemClick) -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private val _items = mutableListOf<Any>()
    // Returns the backing list itself, so changes made through this property change the adapter's
    // rows directly.
    val items: MutableList<Any> get() = _items
    // Unfiltered source that performFiltering rebuilds items from. Each mutator below makes the
    // same change to it, so groups a search hides are kept.
    private val originalItems: MutableList<Any> = mutableListOf()

    companion object {
        private const val ITEM_GROUP = 0
        private const val ITEM_ADS = 1
    }

    // Any view type other than ITEM_GROUP gets an AdViewHolder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_GROUP) {
            ItemGroupViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_group_list_item, parent, false)
            )
        } else {
            AdViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_ad_view, parent, false),
                activity
            )
        }

    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch uses an as? cast, so an element of the wrong class binds nothing and the
        // holder keeps whatever it showed before.
        when (getItemViewType(position)) {
            ITEM_GROUP -> {
                (items[position] as? Group)?.let { item ->
                    (holder as ItemGroupViewHolder).onBind(item)
                }
            }

            ITEM_ADS -> {
                (items[position] as? Ads)?.let { ad ->
                    (holder as AdViewHolder).onBind(ad)
                }
            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Every element that is not a Group counts as an ad, whatever its class.
        return if (item is Group) ITEM_GROUP else ITEM_ADS
    }

    // Appends rather than replaces, so a list of 3 followed by a list of 2 leaves 5 rows. It also
    // ignores any active search.
    fun setItems(items: MutableList<Any>) {
        this._items.addAll(items)
        this.originalItems.addAll(items)
        notifyDataSetChanged()
    }

    // Only the group whose _id matches ends up selected; every other shown group is cleared.
    // Groups hidden by a search keep their old flag, so a hidden group that was selected stays
    // selected.
    internal fun changeGroup(group: Group) {
        items.filterIsInstance<Group>().forEach {
            it.isSelected = group._id == it._id
        }
        notifyDataSetChanged()
    }

    inner class ItemGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        /**
         * Every branch sets both views' visibility, because a recycled holder may still carry the
         * state of another group. INVISIBLE keeps the side bar's space, so rows do not shift when
         * the selection changes.
         */
        fun onBind(group: Group) {
            if (group.isSelected) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.blue_50))
                itemView.findViewById<ImageView>(R.id.ivCheck).visibility = View.GONE
                itemView.findViewById<View>(R.id.sideBar).visibility = View.VISIBLE
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
                itemView.findViewById<ImageView>(R.id.ivCheck).visibility = View.GONE
                itemView.findViewById<View>(R.id.sideBar).visibility = View.INVISIBLE
            }
            itemView.findViewById<TextView>(R.id.tv_name).text = group.title
            loadImage(itemView.findViewById<CircularImageView>(R.id.iv_profile), group._id)
            // Listeners are set again on each bind, so they act on the group that is bound now.
            // changeGroup runs before the callback, so the callback sees the updated isSelected
            // flag.
            itemView.setOnClickListener {
                changeGroup(group)
                onGroupItemClick.invoke(GroupItemClick.OnGroupChange(group))
            }
            itemView.findViewById<FrameLayout>(R.id.fm_settings).setOnClickListener {
                onGroupItemClick.invoke(GroupItemClick.OnGroupDetail(group))
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * One FilterResults object is reused across every search run by this Filter. Each
             * getFilter call returns a new Filter with its own object.
             */
            val filterResult = FilterResults()
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Runs on a worker thread, so it builds a new list from originalItems and leaves
                // items, which the list on screen reads, to publishResults. A null or blank
                // constraint restores everything, including ads.
                val filtered = mutableListOf<Any>()
                if (constraint == null || constraint.isBlank()) {
                    filtered.addAll(originalItems)
                } else {
                    // A search drops all ads and keeps groups whose title contains the text,
                    // ignoring case, so "fam" matches "Family".
                    val results = originalItems.filterIsInstance<Group>().filter {
                        it.title.contains(constraint, ignoreCase = true)
                    }
                    filtered.addAll(results)
                }
                filterResult.count = filtered.size
                filterResult.values = filtered
                return filterResult
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                items.clear()
                @Suppress("UNCHECKED_CAST")
                items.addAll(results?.values as List<Any>)
                notifyDataSetChanged()
            }

        }
    }

    // The index is a position in the shown list, which is the position notifyItemRemoved needs.
    // The removed object is then taken out of originalItems as well.
    fun removeGroup(groupId: String) {
        val index = items.indexOfFirst { item ->
            item is Group && item._id == groupId
        }
        if (index != -1) {
            this.originalItems.remove(items.removeAt(index))
            notifyItemRemoved(index)
        }
    }

    // Removes the matching user, by _id, from every group with groupUser.groupId, shown or hidden
    // by a search; both lists hold the same group objects. No notify call is made here.
    fun removeUser(groupUser: GroupUser) {
        val groups = originalItems.filterIsInstance<Group>()
        val matching = groups.filter { it._id == groupUser.groupId }
        matching.forEach {
            val user = it.users.find { item -> item._id == groupUser.user._id }
            it.users.remove(user)
        }

    }

    // A group whose _id is already listed, shown or hidden by a search, is ignored.
    fun add(group: Group) {
        val groups = originalItems.filterIsInstance<Group>()
        val existing = groups.find { item -> item._id == group._id }
        if (existing == null) {
            items.add(group)
            this.originalItems.add(group)
            notifyDataSetChanged()
        }

    }

    // The position must be valid in items, because removeAt throws for an index outside the list.
    fun removeItem(position: Int) {
        this.originalItems.remove(items.removeAt(position))
        notifyItemRemoved(position)
    }

    // Adds each incoming user whose _id is not already in the stored group. The lookup searches
    // only items, so if a search hides the group, or group is null, nothing is added.
    fun addUsers(group: Group?) {
        val stored = findGroupById(group?._id)
        group?.users?.forEach { user ->
            val existing = stored?.users?.find { item -> item._id == user._id }
            if (existing == null) stored?.users?.add(user)
        }

    }

    // Returns the first shown Group with this _id, or null if there is none.
    private fun findGroupById(id: String?): Group? {
        return items.filterIsInstance<Group>().find { it._id == id }
    }
}
