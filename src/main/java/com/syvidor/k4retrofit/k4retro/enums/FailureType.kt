package com.syvidor.k4retrofit.k4retro.enums

/**
 * Two categories, mirroring KResult.Failure.NetworkError and KResult.Failure.ConversionError.
 */
enum class FailureType {
    /**
     * For any type of internet error
     */
    NETWORK,

    /**
     * For any type of conversion error
     */
    CONVERSION
}
