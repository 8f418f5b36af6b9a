/*
 * Shows a list of users as rows inflated from item_pager_group, each with a name, a picture, an
 * online dot and a delete icon. The adapter keeps its own list of users. setItems, addUsers,
 * removeItem and updateUserOnlineStatus change that list and then notify the RecyclerView, so rows
 * rebind through onBindViewHolder and ViewHolder.onBind. setGroup only stores the group whose
 * admin id decides whether delete icons appear, and it does not refresh rows itself. Taps on the
 * picture, the name and the delete icon go back through the constructor callbacks.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts.FetchLocalContactService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LastLocationDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.makeramen.roundedimageview.RoundedImageView

class UserItemAdapter(
    private val storageService: StorageService,
    val userClick: ((User) -> Unit)?,
    val profileClick: ((User) -> Unit) = {},
    val deleteUserClick: ((User, Int) -> Unit) = {_,_ ->}
) : RecyclerView.Adapter<UserItemAdapter.ViewHolder>() {

    // Backing list for every count, bind and lookup. getUsers hands out this same mutable list, so
    // changes made through it skip the notify calls.
    private val users = mutableListOf<User>()

    // Read on each bind to decide whether the delete icon shows.
    private var group: Group? = null

    private val lastLocationDao: LastLocationDao = AppDatabase.invoke().lastLocationDao()

    fun setItems(users: List<User>?) {
        // A null list leaves the current rows untouched, while an empty list clears them all.
        users?.let {
            this.users.clear()
            this.users.addAll(it)
            notifyDataSetChanged()
        }
    }

    fun setGroup(group: Group?) {
        this.group = group
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pager_group, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(users[position])
    }

    fun updateUserOnlineStatus(onlineStatus: OnlineStatus) {
        // Changes matching users in place, setting 1 when online and 0 otherwise, then rebinds
        // every row.
        users.filter { it._id == onlineStatus._id }.forEach {
            if(onlineStatus.online) {
                it.online = 1
            } else {
                it.online = 0
            }
        }
        notifyDataSetChanged()
    }

    fun addUsers(items: List<User>) {
        // Each added item joins users before the next find, so duplicates inside one batch are
        // skipped too; for example, a batch of [A, A] adds A once.
        items.forEach { item ->
            val existing = users.find { it._id == item._id }
            if(existing == null) {
                users.add(item)
            }
        }
        notifyDataSetChanged()
    }

    fun removeItem(user: User): Boolean {
        var index = -1
        // The loop does not stop early, so with duplicate ids the last match is removed; for
        // example, ids [a, b, a] with a removed drop index 2, and only that one row animates out.
        users.forEachIndexed { i, u ->
            if(user._id == u._id) {
                index = i
            }
        }
        if(index > -1) {
            users.removeAt(index)
            notifyItemRemoved(index)
        }
        return index > -1
    }

    fun getUsers() = users

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(user: User) {

            // Delete is shown only to the group admin, and never on the admin's own entry
            itemView.findViewById<ImageView>(R.id.iv_delete).visibility =
                if(storageService.user._id == group?.adminId && group?.adminId != user._id)
                    View.VISIBLE
                else View.GONE

            // A non-blank local contact name replaces the first name and clears the last name on
            // the User itself, so the change stays in the list after binding.
            val contactName = FetchLocalContactService.getContactName(user.phone, itemView.context)

            if(contactName.isNullOrBlank().not()) {
                user.firstname = contactName
                user.lastname = ""
            }

            itemView.findViewById<TextView>(R.id.tvName).text = user.firstname
            itemView.findViewById<RoundedImageView>(R.id.item_img).loadImage(user._id)
            itemView.findViewById<View>(R.id.status_view).setBackgroundResource(
                if(user.online==1) R.drawable.green_dot else R.drawable.red_dot
            )
            // The signed-in user's own row is always green, overriding the online flag applied
            // just above.
            if(user._id == storageService.user._id) {
                itemView.findViewById<View>(R.id.status_view)
                    .setBackgroundResource(R.drawable.green_dot)
            }

            itemView.findViewById<RoundedImageView>(R.id.item_img).setOnClickListener {
                profileClick.invoke(user)
            }

            itemView.findViewById<TextView>(R.id.tvName).setOnClickListener {
                 userClick?.invoke(user)
            }

            itemView.findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
                // adapterPosition is read at tap time, so it reflects removals made since this row
                // was bound.
                deleteUserClick.invoke(user, adapterPosition)
            }
        }
    }

}
