/*
 * Shows a list of TimeModel entries as item_time rows, each showing the model's title. Row taps
 * are reported to an optional listener along with the tapped model and its adapter position.
 * Assigning items redraws the whole list.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.TimeModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnItemClickListener

class TimeAdapter : RecyclerView.Adapter<TimeAdapter.VH>() {

    var onItemClickListener: OnItemClickListener<TimeModel>? = null

    var items: List<TimeModel> = arrayListOf()
        set(value) {
            field = value
            // notifyDataSetChanged rebinds every row without item animations. Assigning the same
            // list again still triggers a full refresh.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.onBind(items[position])
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(timeModel: TimeModel) {
            itemView.findViewById<TextView>(R.id.tv_time).text = timeModel.title
            // The listener is read at click time, so a listener set after binding still receives
            // taps. adapterPosition can be RecyclerView.NO_POSITION while the row is being
            // removed.
            itemView.setOnClickListener {
                onItemClickListener?.onItemClick(timeModel, adapterPosition)
            }
        }
    }

}
