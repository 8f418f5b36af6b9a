/*
 * Groups app-wide helpers in one singleton: short invite codes, reverse geocoding, two distance
 * calculations, a directions request URL, map marker bitmaps built from a user's avatar, invite
 * sharing, chat and group notifications, and contact-name lookup. Slow work (geocoding, distance
 * formatting, avatar download, database save) runs on Anko's doAsync background pool, and results
 * reach callers through uiThread callbacks on the main thread. Shared state lives outside the
 * object: the avatar cache `userBitmaps` and name cache `userNames` on
 * `MobileNumberTrackerApp.instance`, plus `lastLocationDao`. Each notification helper plays a
 * sound first and posts under its own fixed id on the `LocationUpdateService` channel.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.UserChatActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupChatActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts.FetchLocalContactService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.dao.LastLocationDao
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LastLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.MarkerType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnGeocoderAddressListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationUpdateService
import com.makeramen.roundedimageview.RoundedImageView
import com.mapbox.mapboxsdk.geometry.LatLng

import java.net.URL
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object Utils {
    /**
     * Initialized once, when `Utils` is first touched, even if the caller never needs the DAO.
     * `AppDatabase.invoke()` therefore runs on whichever thread first uses any helper here.
     */
    val lastLocationDao: LastLocationDao =
        AppDatabase.invoke().lastLocationDao()

    val TAG = Utils::class.java.simpleName
    /**
     * Builds a six-digit number from 100000 to 299999. `nextInt(2) + 1` is 1 or 2, scaled to
     * 100000 or 200000, and `nextInt(100000)` adds 0..99999. For example, draws of 1 and 42 give
     * 200042.
     */
    fun generateCode(): Int {
        val random = SecureRandom()
        return ((random.nextInt(2) + 1) * 100000) + random.nextInt(100000)
    }

    /**
     * Draws three characters, each chosen uniformly from the 36 lowercase letters and digits. A
     * fresh `SecureRandom` is made per call, and the code is also printed to standard output.
     */
    private fun createRandomCode(): String {
        val CHAR_LIST = "abcdefghijklmnopqrstuvwxyz" + "1234567890"
        val codeLength = 3
        val chars: CharArray = CHAR_LIST.toCharArray()
        val code = StringBuilder()
        val random = SecureRandom()
        for (i in 0 until codeLength) {
            code.append(chars[random.nextInt(chars.size)])
        }
        println(code.toString())
        return code.toString()
    }

    fun getInviteCode(): String {
        // Two independent three-character parts joined by a hyphen and uppercased, so "a7k" and
        // "9bz" become "A7K-9BZ". The uppercasing uses the default locale.
        return "${createRandomCode()}-${createRandomCode()}".toUpperCase()

    }

    fun getAddressFromLatLng(
        context: Context, location: LatLng?,
        listener: OnGeocoderAddressListener?
    ) {
        // When `location` is null the `||` short-circuits: no background work starts, and
        // `onError` runs at once on the calling thread. Otherwise `doAsync` starts the lookup and
        // returns a non-null Future, so this branch is skipped. All results then arrive later on
        // the UI thread.
        if (location == null || doAsync {
                var errorMessage = ""
                val geocoder = Geocoder(context, Locale.getDefault())
                var addresses: List<Address>? = null
                try {
                    // A blocking lookup, which is why it sits inside `doAsync`. It asks for at
                    // most one match.
                    addresses = geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        // Get just a single address.
                        1
                    )
                } catch (ioException: IOException) {
                    // Keeping the message here lets the empty-result check below report this cause
                    // instead of the generic "no address" text.
                    errorMessage = context.getString(R.string.service_not_available)
                    context.log("$ioException $ioException")
                } catch (illegalArgumentException: IllegalArgumentException) {
                    // `Geocoder` throws this for a latitude outside -90..90 or a longitude outside
                    // -180..180.
                    errorMessage = context.getString(R.string.invalid_lat_long_used)
                    context.log(
                        """
               errorMessage 
                        Latitude =   ${location.latitude} 
                         Longitude =  ${location.longitude} 
           """.trimIndent()
                    )
                }
                // `addresses` is null after either exception and empty when nothing matched.
                // `errorMessage` is still empty only in the second case, so only that case gets
                // the generic message. A null listener means the result is dropped.
                if (addresses == null || addresses.isEmpty()) {
                    if (errorMessage.isEmpty()) {
                        errorMessage = context.getString(R.string.no_address_found)
                        context.log(errorMessage)
                    }
                    uiThread {
                        listener?.onError(errorMessage)
                    }
                } else {
                    val address: Address = addresses[0]
                    val addressFragments = ArrayList<String>()
                    // Fetch the address lines using getAddressLine
                    // and send them to the UI thread.
                    val maxAddressLineIndex = address.maxAddressLineIndex
                    if (maxAddressLineIndex >= 0) {
                        for (i in 0..maxAddressLineIndex)
                            addressFragments.add(address.getAddressLine(i))
                    }
                    uiThread {
                        listener?.onAddressFound(addressFragments)
                    }
                }
            } == null) {
            listener?.onError("No address found")
        }
    }

    /**
     * Returns the distance in metres, computed synchronously on the WGS84 ellipsoid. A missing
     * point yields 0f, which is indistinguishable from two identical points. `results` is sized 2
     * because `distanceBetween` may also write the initial bearing into index 1, which is ignored
     * here.
     */
    fun getDistance(source: LatLng?, destination: LatLng?): Float {
        if (source == null || destination == null) {
            return 0f
        }
        val results = FloatArray(2)
        Location.distanceBetween(
            source.latitude,
            source.longitude,
            destination.latitude,
            destination.longitude,
            results
        )
        return results[0]
    }

    fun distance(
        source: LatLng?, destination: LatLng?,
        function: ((String) -> Unit)?
    ) {
        doAsync {
            // A missing point still reports through the callback, as a formatted zero, so callers
            // always get exactly one invocation on the UI thread.
            if (source == null || destination == null) {
                uiThread {
                    function?.invoke(String.format("%.1f KM", 0.0))
                }
                return@doAsync
            }
            // Spherical law of cosines. acos gives the central angle, which is turned into degrees
            // and scaled by 69.09 miles per degree and 1.609344 km per mile. Two points one degree
            // of latitude apart give "111.2 KM". String.format uses the default locale, so the
            // decimal separator can be a comma.
            val theta = source.longitude - destination.longitude
            var dist = (sin(deg2rad(source.latitude))
                    * sin(deg2rad(destination.latitude))
                    + cos(deg2rad(source.latitude))
                    * cos(deg2rad(destination.latitude))
                    * cos(deg2rad(theta)))
            // `acos` turns the cosine back into the central angle in radians, from 0 to π.
            dist = acos(dist)
            dist = rad2deg(dist)
            dist *= 69.09 * 1.609344

            uiThread {
                function?.invoke(String.format("%.1f KM", dist))
            }
        }

    }

    /**
     * Converts degrees to radians, so 180.0 becomes π.
     */
    private fun deg2rad(deg: Double): Double {
        return deg * Math.PI / 180.0
    }

    /**
     * Converts radians back to degrees, so π becomes 180.0.
     */
    private fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

    /**
     * Produces a Google Directions web-service request for a driving route. Doubles are
     * concatenated with their `toString`, so decimals always use a dot. Origin (1.5, 2.0) to (3.0,
     * 4.25) gives
     * ".../directions/json?origin=1.5,2.0&destination=3.0,4.25&sensor=false&mode=driving".
     */
    fun getDirectionsUrl(origin: LatLng, dest: LatLng): String {

        // Origin of route
        val originParam = "origin=" + origin.latitude + "," + origin.longitude

        // Destination of route
        val destParam = "destination=" + dest.latitude + "," + dest.longitude

        // Sensor disabled, driving mode
        val sensor = "sensor=false&mode=driving"

        // Building the parameters to the web service
        val parameters = "$originParam&$destParam&$sensor"

        // Output format
        val output = "json"

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/" +
                "$output?$parameters"
    }


    /**
     * Only the length is checked: 6 passes and 5 fails.
     */
    fun isValidPassword(passwordLength: Int): Boolean {
        return passwordLength >= 6
    }

    /**
     * Inflates the marker layout on the calling thread, then loads the avatar in the background.
     * Back on the UI thread it fills in the image and tint, lays the view out and draws it into a
     * new bitmap that is handed to `function`. `context` must be an Activity, because it is cast
     * for display metrics. `bgColor` is passed to `getColorStateList`, so it is a color resource
     * id.
     */
    fun createCustomMarker(
        context: Context, bgColor: Int, _id: Long, _name: String,
        function: (Bitmap) -> Unit
    ) {
        val marker =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.marker_layout,
                null
            )
        doAsync {
            val bitmap: Bitmap? =
                if (MobileNumberTrackerApp.instance.userBitmaps.containsKey(_id.toString())) {
                    MobileNumberTrackerApp.instance.userBitmaps[_id.toString()]
                } else {
                    // The URL comes from the `thumbnail_url` template filled with `_id`. Any
                    // exception, whether network, malformed URL or other, falls back to the
                    // bundled `profile` drawable.
                    var bmp = try {
                        val thumbnailUrl =
                            context.getString(R.string.thumbnail_url, _id)
                        val url = URL(thumbnailUrl)
                        BitmapFactory.decodeStream(url.openConnection().getInputStream())
                    } catch (e: Exception) {
                        BitmapFactory.decodeResource(context.resources, R.drawable.profile)
                    }
                    // `decodeStream` returns null for data it cannot decode, which also falls back
                    // to the bundled image.
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(context.resources, R.drawable.profile)
                    }
                    // The fallback image is cached as well, so a failed download is not retried
                    // for that id while the entry stays.
                    MobileNumberTrackerApp.instance.userBitmaps[_id.toString()] = bmp
                    bmp

                }
            uiThread {
                marker.findViewById<RoundedImageView>(R.id.user_dp)
                    .setImageBitmap(bitmap)
                marker.findViewById<RelativeLayout>(R.id.rl_marker)
                    .backgroundTintList = ContextCompat.getColorStateList(context, bgColor)

                val displayMetrics = DisplayMetrics()
                (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
                // Width is 52 raw pixels, not density-scaled. Measuring and laying out against the
                // screen size then fixes the view's final measured size.
                marker.layoutParams = ViewGroup.LayoutParams(
                    52, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
                marker.layout(
                    0, 0,
                    displayMetrics.widthPixels, displayMetrics.heightPixels
                )
                marker.buildDrawingCache()
                val measuredWidth: Int = marker.measuredWidth
                val measuredHeight: Int = marker.measuredHeight
                // The bitmap takes exactly the measured size of the view. A zero width or height
                // would make `createBitmap` throw.
                val markerBitmap = Bitmap.createBitmap(
                    measuredWidth,
                    measuredHeight, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(markerBitmap)
                marker.draw(canvas)
                // Invoked on the UI thread, once per call.
                function(markerBitmap)
            }

        }
    }

    /**
     * Fills the `invite_msg` template with the share link and the code. The intent goes to any app
     * that accepts plain-text ACTION_SEND, behind a chooser titled "Invite Via".
     */
    fun sendInviteCodeSMS(context: Context, code: String) {
        val msgText =
            context.getString(R.string.invite_msg, context.getString(R.string.share_link), code)
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, msgText)
        context.startActivity(Intent.createChooser(sendIntent, "Invite Via"))
    }

    /**
     * Same as the overload above, but the template receives only the share link as an argument.
     */
    fun sendInviteCodeSMS(context: Context) {
        val msgText =
            context.getString(R.string.invite_msg, context.getString(R.string.share_link))
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, msgText)
        context.startActivity(Intent.createChooser(sendIntent, "Invite Via"))

    }

    fun isLocationEnable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location counts as enabled when either the GPS or the network provider is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Opens `UserChatActivity` with a `Conversation` rebuilt from the reply, whose last argument
     * is the sender. Uses notification id 5, so a newer chat reply replaces the previous one
     * instead of stacking.
     */
    fun generateNotification(context: Context, conversationReply: ConversationReply) {
        playNotification(context)
        val conversation = Conversation(
            conversationReply.conversation.conversationId,
            conversationReply.conversation.room,
            conversationReply.conversation.lastMessage,
            conversationReply.conversation.senderId,
            conversationReply.sender
        )
        // The channel id belongs to `LocationUpdateService`. On Android 8 and later the
        // notification shows only if that channel has been created.
        val builder = NotificationCompat.Builder(context, LocationUpdateService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_seen)
        // Mutates the caller's reply object. The `Conversation` passed to the intent already
        // received the sender through its constructor.
        conversationReply.conversation.friend = conversationReply.sender
        // Request code 0 with `FLAG_UPDATE_CURRENT` means a later PendingIntent for the same
        // activity replaces the extras of an earlier one.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context, 0,
                Intent(context, UserChatActivity::class.java).apply {
                    putExtra(Constants.Extra.CONVERSATION, conversation)
                },
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
            .setContentTitle(
                context.getString(
                    R.string.friend_name_text,
                    conversationReply.sender.firstname,
                    conversationReply.sender.lastname
                )
            )
            .setContentText(conversationReply.reply)
            .setAutoCancel(true)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.notify(
            5,
            builder.build()
        )
    }


    /**
     * Notification id 4, so each group reply replaces the previous group-reply notification.
     * Tapping opens `GroupChatActivity` with the reply's group. It shares request code 0 with the
     * group-added notification, so the newer of the two supplies the extras.
     */
    fun generateGroupNotification(context: Context, groupReply: GroupReply) {
        playNotification(context)
        val builder = NotificationCompat.Builder(context, LocationUpdateService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_seen)
        builder.setContentIntent(
            PendingIntent.getActivity(
                context, 0,
                Intent(context, GroupChatActivity::class.java).apply {
                    putExtra(Constants.Extra.GROUP, groupReply.group)
                },
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
            .setContentTitle(
                context.getString(
                    R.string.friend_name_text,
                    groupReply.sender.firstname,
                    groupReply.sender.lastname
                )
            )
            .setContentText(groupReply.reply)
            .setAutoCancel(true)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.notify(
            4,
            builder.build()
        )
    }

    /**
     * Uses id 1 and titles the notification with the group admin's name. The body text is built in
     * code rather than taken from string resources.
     */
    fun generateGroupAddedNotification(context: Context, group: Group) {
        playNotification(context)
        val builder = NotificationCompat.Builder(context, LocationUpdateService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_seen)
        builder.setContentIntent(
            PendingIntent.getActivity(
                context, 0,
                Intent(context, GroupChatActivity::class.java).apply {
                    putExtra(Constants.Extra.GROUP, group)
                },
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
            .setContentTitle(
                context.getString(
                    R.string.friend_name_text,
                    group.admin.firstname,
                    group.admin.lastname
                )
            )
            .setContentText("Added You to the ${group.title} group")
            .setAutoCancel(true)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.notify(
            1,
            builder.build()
        )
    }

    /**
     * Uses id 2. No content intent is set, so tapping the notification does not open any screen.
     */
    fun generateRemovedUserNotification(context: Context, groupUser: GroupUser) {
        playNotification(context)
        val builder = NotificationCompat.Builder(context, LocationUpdateService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_seen)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
            .setContentTitle(
                context.getString(
                    R.string.friend_name_text,
                    groupUser.removedBy.firstname,
                    groupUser.removedBy.lastname
                )
            )
            .setContentText("Removed You from ${groupUser.title} group")
            .setAutoCancel(true)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.notify(
            2,
            builder.build()
        )
    }

    /**
     * Uses id 3. After posting, it saves the sharer's last coordinates and room in the background
     * as a `MarkerType.LAST` entry, so the stop event also updates stored locations.
     */
    fun generateLocationUpdatesNotification(context: Context, locationShare: LocationShare) {
        playNotification(context)
        val builder = NotificationCompat.Builder(context, LocationUpdateService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_seen)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
            .setContentTitle(
                context.getString(
                    R.string.friend_name_text,
                    locationShare.user.firstname,
                    locationShare.user.lastname
                )
            )
            .setContentText("has stopped live location sharing.")
            .setAutoCancel(true)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.notify(
            3,
            builder.build()
        )
        doAsync {
            lastLocationDao.save(
                LastLocation(
                    locationShare.user, locationShare.lat,
                    locationShare.lng, false, locationShare.roomId, MarkerType.LAST.name
                )
            )
        }
    }

    /**
     * Each call creates its own player, so overlapping calls play at the same time. Every player
     * frees itself when its playback completes.
     */
    fun playNotification(context: Context) {
        val player = MediaPlayer.create(context, R.raw.notification)
        player.setOnCompletionListener {
            it.stop()
            it.reset()
            it.release()
        }
        // create() has already prepared the player, so no prepared callback would come.
        player.start()
    }

    /**
     * Looks the phone number up in the app's name cache first and falls back to the device
     * contacts. A miss is cached too, but a null or empty cached value triggers the lookup again
     * on the next call. A non-blank name overwrites `firstname` and clears `lastname` on the
     * passed user, while a null user is ignored.
     */
    fun initUsername(user: User?, context: Context) {
        user?.run {
            var name: String? = MobileNumberTrackerApp.instance.userNames[phone]
            if (name.isNullOrEmpty()) {
                name = FetchLocalContactService.getContactName(phone, context)
                //cache name
                MobileNumberTrackerApp.instance.userNames[phone] = name
            }
            //use the contact name as the first name
            if (!name.isNullOrBlank()) {
                firstname = name
                lastname = ""
            }
        }
    }
}
