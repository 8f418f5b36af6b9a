package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

/**
 * Listener for API calls: onShowLoader brackets the request, while onData and onSuccess report its
 * outcome.
 */
interface OnApiCallback {
    /**
     * after response call this to send data to get response
     */
    fun onData(data: Any?)
    /**
     * Called with true or false depending on whether data was saved or executed properly
     */
    fun onSuccess(isSuccess: Boolean, message: String?)
    /**
     * This method is used to show and hide loader when api call is in progress and completed
     */
    fun onShowLoader(isShow: Boolean)
}
