// Stand-in for the Mapbox Maps SDK's MapView (com.mapbox.mapboxsdk.maps; the real SDK's native
// renderer can't run here): a FrameLayout that shows a plain placeholder map, one solid colour per
// style, and places on it the marker views, the location dot and the compass, each at its
// Web-Mercator position relative to the camera. getMapAsync answers on the main thread.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Places marker views and the location dot in onLayout by projecting each LatLng to Web-Mercator
 * pixels around the camera target, with a world 512 dp times 2^zoom wide, and maps a tap back to a
 * LatLng for the map's click listeners.
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val map = MapboxMap(this)
    private val markers = LinkedHashMap<View, LatLng>()
    private val locationDot = View(context)
    private var myLocation: LatLng? = null
    private var destroyed = false
    internal val compass = ImageView(context)

    init {
        setBackgroundColor(NO_STYLE_COLOR)
        val dotSize = (16 * resources.displayMetrics.density).toInt()
        addView(locationDot, LayoutParams(dotSize, dotSize))
        locationDot.visibility = GONE
        addView(compass, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    /**
     * These lifecycle calls do nothing here, unlike Mapbox, whose MapView needs them to run and
     * release its renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    /** Location updates stop and pending getMapAsync calls are dropped. */
    fun onDestroy() {
        destroyed = true
        map.locationComponent.isLocationComponentEnabled = false
    }

    internal fun showStyle(style: Style) =
        setBackgroundColor(if (style.uri.contains("satellite")) SATELLITE_COLOR else STREETS_COLOR)

    internal fun showLocation(location: Location?, color: Int) {
        myLocation = location?.let { LatLng(it.latitude, it.longitude) }
        locationDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setStroke((2 * resources.displayMetrics.density).toInt(), Color.WHITE)
        }
        locationDot.visibility = if (myLocation == null) GONE else VISIBLE
        requestLayout()
    }

    internal fun placeMarker(view: View, latLng: LatLng) {
        if (view.parent !== this) addView(view)
        markers[view] = latLng
        requestLayout()
    }

    internal fun removeMarker(view: View) {
        markers.remove(view)
        removeView(view)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A marker's bottom centre sits on its position; the dot's centre on the device's.
        for ((view, latLng) in markers) {
            val point = toScreen(latLng)
            view.translationX = point.x - view.width / 2f - view.left
            view.translationY = point.y - view.height - view.top
        }
        myLocation?.let {
            val point = toScreen(it)
            locationDot.translationX = point.x - locationDot.width / 2f - locationDot.left
            locationDot.translationY = point.y - locationDot.height / 2f - locationDot.top
        }
    }

    /**
     * Any finger lift is a map click, even after a drag, and nothing pans or zooms, unlike
     * Mapbox's MapView.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) map.onMapClick(fromScreen(event.x, event.y))
        return true
    }

    private fun worldSize() = 512.0 * resources.displayMetrics.density * 2.0.pow(map.cameraPosition.zoom)

    private fun mercatorX(longitude: Double) = (longitude + 180) / 360

    private fun mercatorY(latitude: Double): Double {
        val phi = Math.toRadians(latitude)
        return (1 - ln(tan(phi) + 1 / cos(phi)) / PI) / 2
    }

    private fun toScreen(latLng: LatLng): PointF {
        val target = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val size = worldSize()
        return PointF(
            (width / 2 + (mercatorX(latLng.longitude) - mercatorX(target.longitude)) * size).toFloat(),
            (height / 2 + (mercatorY(latLng.latitude) - mercatorY(target.latitude)) * size).toFloat()
        )
    }

    private fun fromScreen(x: Float, y: Float): LatLng {
        val target = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val size = worldSize()
        val mx = mercatorX(target.longitude) + (x - width / 2) / size
        val my = mercatorY(target.latitude) + (y - height / 2) / size
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * my)))), mx * 360 - 180)
    }

    private companion object {
        val NO_STYLE_COLOR = Color.parseColor("#D6D6D6")
        val STREETS_COLOR = Color.parseColor("#EAE4D3")
        val SATELLITE_COLOR = Color.parseColor("#2F4A33")
    }
}
