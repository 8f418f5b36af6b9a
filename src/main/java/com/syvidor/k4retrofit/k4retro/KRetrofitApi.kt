package com.syvidor.k4retrofit.k4retro

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * This is based on retrofit `Retrofit.Builder()`.
 * */
object KRetrofitApi {
    /**
     * The retrofit instance you can access all over the project.
     *
     **/
    lateinit var retrofit: Retrofit

    /**
     * This method initialize retrofit instance
     *
     * @param baseUrl : String as base url of you project.
     * @param client : Instance of OkHttpClient used by retrofit.
     *
     * @return Retrofit
     *
     * @throws IllegalArgumentException in case `Retrofit.Builder()` finds the base url incompatible.
     */
    fun initialize(baseUrl: String, client: OkHttpClient): Retrofit {
        val builder = Retrofit.Builder()
        builder.baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        builder.client(client)
        // Answers come back on the main thread, as Retrofit does on a device, so callbacks may set
        // LiveData values; a plain JVM host would otherwise call them on OkHttp's threads.
        builder.callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        // Each call replaces the shared instance; reading retrofit before any call throws
        // UninitializedPropertyAccessException.
        retrofit = builder.build()
        return retrofit
    }

}
