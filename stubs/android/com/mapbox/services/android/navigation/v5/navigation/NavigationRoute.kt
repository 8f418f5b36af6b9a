// Stand-in for Mapbox Navigation's NavigationRoute (com.mapbox.services.android.navigation, not served
// here): answers getRoute on the main thread, through retrofit's Callback, with a direct route from
// origin to destination, built with the served DirectionsResponse/DirectionsRoute model: a two-point
// line whose distance (metres) Android's Location.distanceBetween computes. No request is made.
package com.mapbox.services.android.navigation.v5.navigation

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.core.constants.Constants
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NavigationRoute private constructor(private val origin: Point, private val destination: Point) {

    fun getRoute(callback: Callback<DirectionsResponse?>) = DirectRouteCall(origin, destination).enqueue(callback)

    class Builder internal constructor() {
        private var origin: Point? = null
        private var destination: Point? = null

        /** Nothing is fetched, so the token is not used. */
        fun accessToken(accessToken: String) = this
        fun origin(origin: Point) = apply { this.origin = origin }
        fun destination(destination: Point) = apply { this.destination = destination }
        fun build() = NavigationRoute(origin!!, destination!!)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }

    private class DirectRouteCall(private val origin: Point, private val destination: Point) : Call<DirectionsResponse?> {
        private var executed = false
        private var canceled = false

        override fun execute(): Response<DirectionsResponse?> {
            executed = true
            val metres = FloatArray(1)
            Location.distanceBetween(origin.latitude(), origin.longitude(), destination.latitude(), destination.longitude(), metres)
            val route = DirectionsRoute.builder()
                .distance(metres[0].toDouble())
                .geometry(PolylineUtils.encode(listOf(origin, destination), Constants.PRECISION_6))
                .build()
            return Response.success(DirectionsResponse.builder().code("Ok").routes(mutableListOf(route)).build())
        }

        override fun enqueue(callback: Callback<DirectionsResponse?>) {
            // Unlike retrofit, which runs an enqueued call off the caller's thread and refuses a
            // second execute or enqueue with IllegalStateException, this builds the response right
            // here and allows repeats.
            val response = execute()
            // A cancel before the post drops the callback; retrofit would call onFailure instead.
            Handler(Looper.getMainLooper()).post { if (!canceled) callback.onResponse(this, response) }
        }

        override fun isExecuted() = executed
        override fun cancel() {
            canceled = true
        }

        override fun isCanceled() = canceled
        override fun clone(): Call<DirectionsResponse?> = DirectRouteCall(origin, destination)
        override fun request(): Request = throw UnsupportedOperationException("the route is computed here, not requested")
        override fun timeout(): Timeout = Timeout.NONE
    }
}
