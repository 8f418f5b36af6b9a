/*
 * Lets the user type a place name and lists up to MAX_RESULTS matching addresses from the
 * Geocoder. Tapping search with non-blank text starts a lookup. On Android 13 and later the
 * Geocoder's listener delivers the results; earlier releases run the blocking call on a background
 * thread through doAsync. Both paths end in showPlaces on the UI thread. An error becomes an empty
 * list, which clears the list and shows a toast.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast

import kotlinx.android.synthetic.main.activity_search_places.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.io.IOException
import java.util.Locale

/**
 * Searches the typed place name with the Geocoder and lists the addresses it finds, one line each.
 */
class SearchPlaces : BaseActivity() {

    /**
     * Lazy, so it is created once the activity exists; it is attached in onActivityReady and
     * refilled by every search.
     */
    private val adapter by lazy { ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) }

    override fun getLayoutResources() = R.layout.activity_search_places

    override fun onActivityReady(savedInstanceState: Bundle?) {
        lv_places.adapter = adapter
        btn_search.setOnClickListener {
            // Blank input does nothing, and the text is passed on untrimmed.
            if (et_place.text.isNotBlank()) search(et_place.text.toString())
        }
    }

    private fun search(place: String) {
        val geocoder = Geocoder(this, Locale.getDefault())
        // From Android 13 the Geocoder answers through a listener; before, the lookup blocks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(place, MAX_RESULTS, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) = runOnUiThread { showPlaces(addresses) }
                // An error looks the same as no matches: the list empties and the toast appears.
                override fun onError(errorMessage: String?) = runOnUiThread { showPlaces(emptyList()) }
            })
        } else doAsync {
            val addresses = try {
                // A blocking lookup, kept off the UI thread by doAsync.
                geocoder.getFromLocationName(place, MAX_RESULTS)
            } catch (e: IOException) {
                // An I/O failure becomes null here, which orEmpty() then turns into no results.
                null
            }
            uiThread { showPlaces(addresses.orEmpty()) }
        }
    }

    private fun showPlaces(addresses: List<Address>) {
        // Clearing first keeps results from piling up across searches.
        adapter.clear()
        // Each address becomes one row with its lines joined by ", ". For example, the lines "1
        // Main St" and "Springfield" become "1 Main St, Springfield". maxAddressLineIndex is -1
        // for an address with no lines, so 0..-1 is empty and that row is blank.
        adapter.addAll(addresses.map { address ->
            (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
        })
        if (addresses.isEmpty()) toast(getString(R.string.search_places_none))
    }

    companion object {
        /**
         * Caps the number of Geocoder results on both lookup paths.
         */
        private const val MAX_RESULTS = 10
    }
}
