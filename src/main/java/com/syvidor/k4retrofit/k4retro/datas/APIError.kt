package com.syvidor.k4retrofit.k4retro.datas

/**
 * For Error responses.
 *
 ** */
data class APIError(val code: Int = 0, val message: String? = null)
