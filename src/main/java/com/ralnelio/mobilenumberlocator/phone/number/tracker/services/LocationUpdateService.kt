/*
 * Runs as a bindable service that can also be started in the foreground, taking fused location
 * fixes and pushing each accepted fix to every stored live-location share while keeping socket
 * handlers for incoming locations and messages. onCreate connects the socket, registers its
 * handlers and prepares the location request, and onStartCommand routes intent actions to
 * foreground, start and stop steps. startLocationUpdate attaches mLocationCallback, which filters
 * fixes, records previousBestLocation, tells the bound listener and fans the fix out through
 * updateLocations. Both stop paths reuse previousBestLocation as the final position, so they
 * depend on at least one fix having been accepted.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

import com.github.nkzawa.emitter.Emitter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.MainActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.fromJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.IdsType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketEvents
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.koin.android.ext.android.inject

/**
 * Extends LifecycleService, so each overridden lifecycle method must call its super for lifecycle
 * events to be dispatched.
 */
class LocationUpdateService : LifecycleService(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    /**
     * Assigned by a bound client through setOnLocationListener; while it is null, accepted fixes
     * and resolvable settings errors reach no listener.
     */
    private var onLocationListener: OnLocationListener? = null

    private var mLocationClient: GoogleApiClient? = null
    val mapRepository: MapRepository by inject()
    private val storageService: StorageService by inject()
    private val locationServiceBinder = LocationServiceBinder()
    /**
     * Holds the last fix that passed the callback's checks. It is the reference for
     * isBetterLocation and the final position sent when a share is stopped, and it stays null
     * until the first fix is accepted.
     */
    private var previousBestLocation: Location? = null


    private var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Configured in setupGoogleApiClient and then reused by both the settings check and
     * startLocationUpdate, so its intervals must be set before either runs; onCreate ensures this.
     */
    private val mLocationRequest = LocationRequest()
    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A fix without both an accuracy and a speed value is dropped before any comparison,
            // so it never replaces previousBestLocation.
            if (locationResult.lastLocation.hasAccuracy() && locationResult.lastLocation.hasSpeed()) {
                if (GpsUtils.isBetterLocation(locationResult.lastLocation, previousBestLocation)) {
                    if (isChanged(previousBestLocation, locationResult.lastLocation)) {
                        // Stored before the listener and the fan-out run, so any stop triggered
                        // during the fan-out already sends this fix.
                        previousBestLocation = locationResult.lastLocation
                        onLocationListener?.onLocationUpdate(locationResult.lastLocation)
                        updateLocations(locationResult.lastLocation)
                    }

                }

            }

        }
    }

    override fun onCreate() {
        super.onCreate()

        // The socket is the app's and outlives the service. The service's handlers are registered
        // right after connecting and taken off again in onDestroy.
        socketApi = SocketApi(storageService)
        socketApi.connect()


        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setupGoogleApiClient()

        // The first argument is parsed as LocationShare JSON, posted to observers and saved as a
        // tracker; a call with no arguments or a null parse result is ignored.
        socketApi.onBackground(SocketEvents.ON_PRIVATE_LOCATION, Emitter.Listener { args ->
            if (args.isNotEmpty()) {
                fromJson(args[0].toString(), LocationShare::class.java)?.let {
                    mapRepository.onLocationUpdate.postValue(it)
                    mapRepository.insertTracker(it)

                }
            }

        })

        socketApi.onMessageBackground(this)
        socketApi.onGroupMessageBackground(this)
        socketApi.onAddedToGroup(this)
        socketApi.onUserRemovedFromGroup(this)
        socketApi.onStopPrivateLocationUpdate(this)
        socketApi.onStopGroupLocationUpdateNotification(this)

    }

    private lateinit var socketApi: SocketApi

    /**
     * The super call lets LifecycleService emit its start event; its return value is discarded in
     * favour of this service's own binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return locationServiceBinder
    }


    /**
     * A null intent or action falls through without effect. START_NOT_STICKY means the system does
     * not recreate the service after killing it, so tracking resumes only on a new start command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        if (intent != null && intent.action != null)
            when (intent.action) {
                ACTION_START_FOREGROUND_SERVICE -> {
                    startServiceAsForeground()
                    // With ACTION_START_FOREGROUND_SERVICE alone the notification appears but no
                    // fixes are requested unless this extra is true.
                    if (intent.hasExtra(EXTRA_START_LOCATION_UPDATE) && intent.getBooleanExtra(
                            EXTRA_START_LOCATION_UPDATE, false
                        )
                    ) {

                        startLocationUpdate()

                    }

                }
                ACTION_START_LOCATION_UPDATE -> {
                    startLocationUpdate()
                }

                ACTION_STOP_FOREGROUND_SERVICE -> {
                    stopForegroundService()
                }
                ACTION_STOP_LOCATION_UPDATE -> {
                    // Both extras must be present; the room type is then asserted non-null, while
                    // the socket id may still be null.
                    if (intent.hasExtra(EXTRA_SOCKET_ID) && intent.hasExtra(EXTRA_ROOM_TYPE)) {
                        stopLocationUpdates(
                            intent.getStringExtra(EXTRA_SOCKET_ID),
                            intent.getStringExtra(EXTRA_ROOM_TYPE)!!
                        )

                    }

                }
            }

        return START_NOT_STICKY
    }


    /**
     * Finds the share by remoteId and sends a stop carrying the last accepted fix, using the user
     * path only when roomType equals IdsType.USER.name and the group path for any other value.
     * Nothing happens when no fix exists yet or no share matches.
     */
    fun stopLocationUpdates(remoteId: String?, roomType: String) {
        previousBestLocation?.let { location ->
            mapRepository.findLiveLocationByRemoteId(remoteId, { liveLocation ->
                liveLocation?.apply {
                    when (roomType) {
                        IdsType.USER.name -> {
                            mapRepository.stopPostLocationUpdate(liveLocation, location)

                        }
                        else -> {
                            mapRepository.stopPostGroupLocationUpdate(liveLocation, location)
                        }
                    }

                    // Inside apply, this refers to the found LiveLocation, so its own remoteId is
                    // deleted and no ended event is posted, unlike stopLiveLocationUpdate.
                    mapRepository.deleteByRemoteId(this.remoteId, null)
                }
            })
        }

    }

    override fun onConnected(connectionHint: Bundle?) {
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onConnectionFailed(result: ConnectionResult) {

    }


    /**
     * Hands out the service instance itself, so a client bound in the same process calls its
     * public methods directly.
     */
    inner class LocationServiceBinder : Binder() {
        val service: LocationUpdateService
            get() = this@LocationUpdateService
    }

    private fun setupGoogleApiClient() {
        mLocationClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        // With these settings, fixes are requested about every 10 s at high accuracy and may
        // arrive as often as every 5 s.
        mLocationRequest.interval = LOCATION_INTERVAL
        mLocationRequest.fastestInterval = FASTEST_LOCATION_INTERVAL
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationClient?.connect()

    }

    /**
     * Checks whether device settings satisfy mLocationRequest; on success it starts updates, and a
     * RESOLUTION_REQUIRED failure is passed to the listener so that a screen can show the
     * resolution prompt. Any other failure is dropped.
     */
    private fun isLocationEnabled() {


        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            startLocationUpdate()

        }
        task.addOnFailureListener {
            if ((it as ApiException).statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                onLocationListener?.resolvableException(it as ResolvableApiException)
            }
        }


    }

    /**
     * The channel must exist before a notification is posted on Android O and later. The
     * notification's tap opens MainActivity, and its action sends ACTION_STOP_FOREGROUND_SERVICE
     * back to onStartCommand.
     */
    private fun startServiceAsForeground() {
        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            0
        )
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mobile Tracker")
            .setContentText("Mobile Tracker is active ...")
            .setSmallIcon(R.drawable.icon)
            .setContentIntent(pendingIntent)
        val stopIntent = Intent(this, LocationUpdateService::class.java)
        stopIntent.action = ACTION_STOP_FOREGROUND_SERVICE
        val servicePendingIntent = PendingIntent.getService(this, 0, stopIntent, 0)
        notificationBuilder.addAction(
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause,
                getString(R.string.stop_location_share),
                servicePendingIntent
            )
        )
        // Uses a fixed notification id of 1, so each repeated foreground start replaces the same
        // notification.
        startForeground(1, notificationBuilder.build())
    }


    override fun onDestroy() {
        // Location updates are removed first so that no fix reaches the repository while the
        // socket and client are being torn down.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        // A new service would put its own handlers on the shared socket, so this one's go.
        socketApi.offBackground()
        mLocationClient?.disconnect()
        stopForegroundService()
        super.onDestroy()
    }

    /**
     * Below Android O no channel is needed; creating a channel with an existing id again does not
     * duplicate it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Mobile Tracker Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(serviceChannel)

        }
    }

    private fun stopForegroundService() {
        // Removes the notification and then stops the service; onDestroy follows once no client
        // remains bound.
        stopForeground(true)
        stopSelf()
    }

    /**
     * Callbacks run on the main looper. Asking again with the same callback replaces the earlier
     * request instead of adding a second stream.
     */
    fun startLocationUpdate() {
        mFusedLocationClient?.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback, Looper.getMainLooper()
        )

    }

    fun setOnLocationListener(onLocationListener: OnLocationListener?) {
        // Each time a listener is set, a settings check runs, which starts updates when the
        // settings are already satisfied.
        isLocationEnabled()
        this.onLocationListener = onLocationListener
    }

    /**
     * Reads every share off the main thread and then handles each one on the UI thread. A share
     * whose expireTime in milliseconds is, for example, 1,000 ms in the past gets stopped instead
     * of receiving this fix.
     */
    private fun updateLocations(location: Location) {
        doAsync {
            mapRepository.findAll().forEach { liveLocation ->
                uiThread {
                    // An expired share is stopped and deleted instead of receiving this fix.
                    if (liveLocation.expireTime > System.currentTimeMillis()) {
                        // USER shares get an individual post, and every other type string goes to
                        // the group post.
                        when (liveLocation.type) {
                            IdsType.USER.name -> {
                                uiThread {
                                    mapRepository.postLocationUpdate(liveLocation, location)
                                }


                            }
                            else -> {
                                mapRepository.postGroupLocationUpdates(liveLocation, location)
                            }
                        }

                    } else {
                        stopLiveLocationUpdate(liveLocation)
                    }
                }
            }

        }
    }

    /**
     * Sends the stop with the last accepted fix, deletes the share, and only in the delete
     * callback posts onLiveLocationEnded so observers see the removal. Without a prior fix,
     * nothing is sent or deleted.
     */
    internal fun stopLiveLocationUpdate(liveLocation: LiveLocation) {

        previousBestLocation?.let { location ->
            liveLocation.apply {
                when (type) {
                    IdsType.USER.name -> {
                        mapRepository.stopPostLocationUpdate(liveLocation, location)

                    }
                    else -> {
                        mapRepository.stopPostGroupLocationUpdate(liveLocation, location)
                    }
                }

                mapRepository.deleteByRemoteId(remoteId, {
                    mapRepository.onLiveLocationEnded.postValue(liveLocation)

                })
            }
        }

    }

    private fun isChanged(previousBestLocation: Location?, lastLocation: Location?): Boolean {
        //todo check distance
        return true

    }


    companion object {

        /**
         * Action strings are matched exactly in onStartCommand, and callers must use these
         * constants to reach each branch.
         */
        const val ACTION_START_FOREGROUND_SERVICE =
            "com.isoft.phonetracker.livemobilelocation.START_FOREGROUND_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE =
            "com.isoft.phonetracker.livemobilelocation.STOP_FOREGROUND_SERVICE"

        const val ACTION_START_LOCATION_UPDATE =
            "com.isoft.phonetracker.livemobilelocation.START_LOCATION_UPDATE"
        const val ACTION_STOP_LOCATION_UPDATE =
            "com.isoft.phonetracker.livemobilelocation.STOP_LOCATION_UPDATE"

        /**
         * Extra keys read by the ACTION_STOP_LOCATION_UPDATE and ACTION_START_FOREGROUND_SERVICE
         * branches.
         */
        const val EXTRA_SOCKET_ID = "extra_socket_id"
        const val EXTRA_ROOM_TYPE = "extra_room_type"
        const val EXTRA_START_LOCATION_UPDATE = "extra_start_location_updates"
        const val CHANNEL_ID = "MobileNumberLocatorServiceChannel"
        /**
         * Both intervals are in milliseconds and are applied to mLocationRequest in
         * setupGoogleApiClient.
         */
        const val LOCATION_INTERVAL: Long = 10_000
        const val FASTEST_LOCATION_INTERVAL: Long = 5_000
    }
}
