/*
 * Two outcomes: the address lines found, or an error text.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.listener

interface OnGeocoderAddressListener {
    /** The address lines found. */
    fun onAddressFound(address: ArrayList<String>)
    fun onError(error: String)
}
