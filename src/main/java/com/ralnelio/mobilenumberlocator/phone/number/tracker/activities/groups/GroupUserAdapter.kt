/*
 * Lists the contacts picked for a group, showing each one's avatar and name, with the phone number
 * used when the full name is blank. Items come in through setItems or addItem, both of which
 * append to the backing list. Tapping an item's remove button first drops it from this list and
 * then passes the contact to the registered remove listener, so the owner can update its own
 * selection.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.SelectedContact
import com.makeramen.roundedimageview.RoundedImageView

class GroupUserAdapter : RecyclerView.Adapter<GroupUserAdapter.ViewHolder>() {


    val items: MutableList<SelectedContact> = mutableListOf()

    /**
     * Appends to the current items instead of replacing them, so calling this twice with the same
     * list shows every contact twice.
     */
    fun setItems(items: List<SelectedContact>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun addItem(selectedContact: SelectedContact) {
        items.add(selectedContact)
        notifyItemInserted(items.size - 1)
    }

    /**
     * When null, removal only updates this list and tells no one else.
     */
    private var removeListener: ((SelectedContact) -> Unit)? = null

    fun setOnItemRemoveListener(function: ((SelectedContact) -> Unit)?) {
        removeListener = function
    }

    fun removeItem(selectedContact: SelectedContact) {
        // Matches on the contact's compareTo result being 0 and takes the last such index; an
        // index of -1 means no match, and the call does nothing.
        val index = items.indexOfLast { it.contact.compareTo(selectedContact.contact) == 0 }
        if (index > -1) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(selectedContact: SelectedContact) {
            itemView.findViewById<RoundedImageView>(R.id.iv_profile)
                .loadImage(selectedContact.contact)
            itemView.findViewById<TextView>(R.id.tv_name).text =
                if (selectedContact.contact.fullname.isBlank()) selectedContact.contact.phone
                else selectedContact.contact.fullname
            // The listener is reset on every bind and captures that bind's contact, so removal
            // looks the item up again instead of trusting a stored position.
            itemView.findViewById<ImageView>(R.id.iv_remove).setOnClickListener {
                removeItem(selectedContact)
                removeListener?.invoke(selectedContact)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_selected_contact,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(items[position])
    }


}
