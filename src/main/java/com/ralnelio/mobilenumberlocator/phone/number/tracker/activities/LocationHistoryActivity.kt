/*
 * Shows saved tracking sessions, each with its points, in a vertical list. The view model's
 * tracksHistory LiveData feeds the adapter that Koin injects, and each emission replaces the
 * adapter's items. The activity sets itself as the adapter's click listener, but it does nothing
 * with the clicks.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.HistoryAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.TrackingWithPoints
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnItemClickListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LocationHistoryViewModel

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LocationHistoryActivity : BaseActivity(), OnItemClickListener<TrackingWithPoints> {

    companion object {

        /**
         * Nothing in this class reads or writes these extra keys.
         */
        const val EXTRA_ITEM = "extra_item"
        const val EXTRA_POINTS = "extra_points"
    }

    private val viewModel by viewModel<LocationHistoryViewModel>()
    /**
     * The adapter is injected lazily, so it is first created when the list is attached below.
     */
    private val adapter by inject<HistoryAdapter>()

    override fun getLayoutResources(): Int {
        return R.layout.activity_location_history
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {


        findViewById<RecyclerView>(R.id.rv_history).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_history).adapter = adapter


        viewModel.tracksHistory.observe(this, Observer {

            // toMutableList gives the adapter its own mutable copy of each emitted list instead of
            // the LiveData's list.
            adapter.items = it.toMutableList()
        })


        adapter.onItemClickListener = this
    }


    /**
     * The body is empty, so a tap on a row has no effect.
     */
    override fun onItemClick(t: TrackingWithPoints, position: Int) {
    }
}
