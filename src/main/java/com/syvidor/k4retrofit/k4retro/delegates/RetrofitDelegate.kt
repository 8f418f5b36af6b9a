package com.syvidor.k4retrofit.k4retro.delegates

import com.syvidor.k4retrofit.k4retro.KRetrofitApi
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Using reified inline function, we can get the class name of the retrofit request interface at runtime.
 */
inline fun <reified T : Any> kRetrofitCreate(): ReadOnlyProperty<Any, T> = object : ReadOnlyProperty<Any, T> {
    // Each read of the property calls create() again; the instance is not cached here.
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        return KRetrofitApi.retrofit.create(T::class.java)
    }
}
