package com.pridelio.admob.exceptions

/**
 * Thrown when an interstitial is configured without an ad unit id.
 */
class InterstitialAdIdNullException : RuntimeException("The interstitial ad unit id is not set")
