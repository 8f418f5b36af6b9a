package com.syvidor.k4retrofit.k4retro.exceptions

import java.io.IOException

/**
 * Abnormal case when there is no internet connection
 */
class NoConnectivityException : IOException() {
    /**
     * Extends IOException so enqueue, process and run report it as NetworkError.
     */
    override val message: String
        get() = "No Internet Connection"
}
