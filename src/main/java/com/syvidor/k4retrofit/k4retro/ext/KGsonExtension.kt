package com.syvidor.k4retrofit.k4retro.ext

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * To convert an object (data class) to a JSON string using Gson
 */
fun Any.toJson(): String = Gson().toJson(this, object : TypeToken<Any>() {}.type)

/**
 * To convert a JSON string to a Model using Gson
 */
inline fun <reified T : Any> String.toObject(): T = Gson().fromJson(this, T::class.java)

/**
 * To convert a JSON string to a Model List (Array) using Gson
 */
inline fun <reified T> String.toObjects(): T = Gson().fromJson(this, object : TypeToken<T>() {}.type)
