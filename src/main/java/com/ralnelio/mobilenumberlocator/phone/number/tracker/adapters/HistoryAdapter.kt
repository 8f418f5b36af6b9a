/*
 * Shows a list of tracking records in a RecyclerView, with each record drawn as a sent or a
 * received location card. The card kind depends on whether the record's tracker user id equals the
 * id of the user kept in StorageService. getItemViewType picks the kind, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder works out the type again and passes the
 * record to that holder. Each holder draws a map at the record's first location point, loads
 * avatars by user id and sends taps to onItemClickListener.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnItemClickListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.helper.MapViewLoader
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlinx.android.synthetic.main.item_location_receiver.view.*
import kotlinx.android.synthetic.main.item_location_send.view.*

@SuppressLint("NotifyDataSetChanged")
class HistoryAdapter(private val storageService: StorageService) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {
        private const val ITEM_SEND = 0
        private const val ITEM_RECEIVE = 1
        private const val ITEM_OTHER = 2
    }


    // Entries of any type are accepted, and anything that is not a TrackingWithPoints gets
    // ITEM_OTHER. Only assigning a new list calls notifyDataSetChanged, so changing the current
    // list in place does not refresh the rows.
    var items: MutableList<Any> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    var onItemClickListener: OnItemClickListener<TrackingWithPoints>? = null

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is TrackingWithPoints -> {
                // The stored user is read again on every call. If both ids are equal the result is
                // ITEM_SEND (0), and if they differ it is ITEM_RECEIVE (1).
                if (item.tracker.user._id == storageService.user._id) ITEM_SEND
                else ITEM_RECEIVE
            }
            else -> {
                ITEM_OTHER
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {


        return when (viewType) {
            ITEM_SEND -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location_send, parent, false)
                LocationSendViewHolder(view)
            }
            ITEM_RECEIVE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location_receiver, parent, false)
                LocationReceiverViewHolder(view)
            }
            else -> {
                // ITEM_OTHER rows are built with the send layout and LocationSendViewHolder, but
                // onBindViewHolder has no branch for them, so they are never bound.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location_send, parent, false)
                LocationSendViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is worked out again from the current items instead of being read from
        // holder.itemViewType. The is-checks make sure the cast only runs for tracking entries.
        when (getItemViewType(position)) {
            ITEM_SEND -> {
                val item = items[position]
                if (item is TrackingWithPoints) {
                    (holder as LocationSendViewHolder).onBind(item)
                }
            }
            ITEM_RECEIVE -> {
                val item = items[position]
                if (item is TrackingWithPoints) {
                    (holder as LocationReceiverViewHolder).onBind(item)
                }
            }
        }
    }


    inner class LocationSendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(item: TrackingWithPoints) {
            // When a record has no points, the map step is skipped. Otherwise only the first
            // point, index 0, is drawn, and any later points are ignored.
            if (item.locationPoints.isNotEmpty()) {
                MapViewLoader.loadMap(
                    itemView.iv_sender_map,
                    LatLng(
                        item.locationPoints[0].lat,
                        item.locationPoints[0].lng
                    )
                )

            }
            itemView.user_avatar.loadImage( item.tracker.user._id)
            itemView.setOnClickListener {
                // adapterPosition is read when the tap happens, not when the row is bound, so it
                // matches the row's position at that moment. It can be RecyclerView.NO_POSITION
                // (-1) once the row has been removed.
                onItemClickListener?.onItemClick(item, adapterPosition)
            }
        }
    }

    inner class LocationReceiverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("CheckResult")
        fun onBind(item: TrackingWithPoints) {
            val context = itemView.context
            itemView.avatar.loadImage( item.tracker.user._id)

            // The friend_name_text string resource is filled with the tracker user's first name
            // and then last name, in that order.
            itemView.tv_name.text = context.getString(
                R.string.friend_name_text,
                item.tracker.user.firstname,
                item.tracker.user.lastname
            )

            if (item.locationPoints.isNotEmpty()) {
                MapViewLoader.loadMap(
                    itemView.iv_receiver_map,
                    LatLng(
                        item.locationPoints[0].lat,
                        item.locationPoints[0].lng
                    )
                )


            }


            // The same user id image is loaded a second time here, into user_dp as well as avatar.
            itemView.user_dp.loadImage(item.tracker.user._id)
            itemView.setOnClickListener {
                onItemClickListener?.onItemClick(item, adapterPosition)
            }
        }
    }

}
