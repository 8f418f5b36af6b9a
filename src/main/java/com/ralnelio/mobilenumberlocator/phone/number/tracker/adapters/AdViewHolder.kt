/*
 * Loads a native banner ad into a list row for an Ads item and skips the request on later binds
 * once the load callback has set the item's isLoaded flag. Until that callback runs, each bind
 * requests the ad again.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters

import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads

class AdViewHolder(itemView: View, private val activity: AppCompatActivity) :
    RecyclerView.ViewHolder(itemView) {

    fun onBind(item: Ads) {
        if (!item.isLoaded) {
            // The cast throws ClassCastException unless the row's root view is a FrameLayout.
            activity.loadNativeAd(itemView as FrameLayout, R.layout.native_banner_ad) { item.isLoaded = true }
        }
    }
}
