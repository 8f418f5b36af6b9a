/*
 * Lists a group's members with avatar, name and phone, marks the admin and lets the admin remove
 * other members. The adapter reads and edits group.users directly, so removeAt, removeItem and
 * addUsers change the caller's Group object as well as the rows. Clicks are passed out through two
 * optional callbacks set by setOnItemClick and setOnUserRemoveListener. While a callback is null,
 * the click does nothing.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.makeramen.roundedimageview.RoundedImageView

class GroupDetailAdapter(
    private val group: Group,
    private val storageService: StorageService
) : RecyclerView.Adapter<GroupDetailAdapter.ViewHolder>() {


    /**
     * Both callbacks are read when a click happens, not when a row is bound, so setting them after
     * binding still takes effect.
     */
    private var onItemClick: ((User, View) -> Unit)? = null
    private var removeCallback: ((User, Int) -> Unit)? = null

    fun setOnUserRemoveListener(function: ((User, Int) -> Unit)?) {
        removeCallback = function
    }

    fun setOnItemClick(function: ((User, View) -> Unit)?) {
        onItemClick = function
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_group_detail_user, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = group.users.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(group.users[position])
    }

    /**
     * Expects a position inside group.users, such as the one given to removeCallback.
     */
    fun removeAt(position: Int) {
        group.users.removeAt(position)
        notifyItemRemoved(position)
    }

    fun addUsers(users: List<User>) {

        // Members are compared by _id, so a user already in the group is skipped and the existing
        // object is kept. For example, adding users a and b to a group that holds a appends only
        // b.
        users.forEach { user ->
            if (group.users.find { it._id == user._id } == null) group.users.add(user)


        }
        // One full refresh runs after all additions instead of one notification per user.
        notifyDataSetChanged()


    }

    fun removeItem(user: User) {
        // Finds the member by _id, and if ids repeat, the last match wins. If no member matches,
        // userPos stays -1 and nothing changes.
        var userPos = -1
        group.users.forEachIndexed { index, groupUser ->
            if (user._id == groupUser._id) {
                userPos = index
            }
        }
        if (userPos > -1) {
            group.users.removeAt(userPos)
            notifyItemRemoved(userPos)
        }

    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(user: User) {
            val context = itemView.context
            // Runs before firstname and lastname are read below.
            Utils.initUsername(user, context)

            itemView.findViewById<RoundedImageView>(R.id.iv_profile).loadImage(user._id)

            itemView.findViewById<TextView>(R.id.tv_name).text =
                if (user._id == storageService.user._id)
                    itemView.context.getString(R.string.you)
                else itemView.context.getString(
                    R.string.friend_name_text, user.firstname, user.lastname
                )

            itemView.findViewById<TextView>(R.id.tv_description).text = user.phone

            // A recycled row may have shown another member, so each tag is set both ways.
            if (group.adminId == user._id)
                itemView.findViewById<TextView>(R.id.tv_admin).visibleViews()
            else itemView.findViewById<TextView>(R.id.tv_admin).goneViews()

            // The delete icon shows only when the signed-in user is the admin and the row is
            // another member, so the admin's own row never offers removal.
            if (group.adminId == storageService.user._id
                && group.adminId != user._id
            )
                itemView.findViewById<ImageView>(R.id.iv_delete).visibleViews()
            else itemView.findViewById<ImageView>(R.id.iv_delete).goneViews()

            itemView.findViewById<ImageView>(R.id.iv_delete).setOnClickListener {

                // adapterPosition is read at click time, so it reflects earlier removals. It can
                // be RecyclerView.NO_POSITION (-1) while the row is being removed.
                removeCallback?.invoke(user, adapterPosition)
            }

            itemView.setOnClickListener {
                onItemClick?.invoke(user, itemView)
            }

        }


    }
}
