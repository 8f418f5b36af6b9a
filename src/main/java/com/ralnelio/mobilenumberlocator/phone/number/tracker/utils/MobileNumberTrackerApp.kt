/*
 * Sets up process-wide state for the app. On creation it keeps a static reference to itself,
 * starts image loading, maps, ads and Koin dependency injection, then takes the storage service
 * and map repository from Koin and builds a socket client from the storage service. It observes
 * the process lifecycle, so moving to the foreground or background updates the stored user status
 * and pushes an online-status object through the socket client, but only for a logged-in user. The
 * helper methods start or stop the location update service by sending intents with different
 * actions. These methods rely on onCreate having assigned instance, storageService and socketApi
 * first.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.drawee.backends.pipeline.Fresco
import com.mapbox.mapboxsdk.Mapbox
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.isServiceIsRunning
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.IdsType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.modules.getAppModules
import com.ralnelio.mobilenumberlocator.phone.number.tracker.receivers.NetworkChangedReceiver
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationUpdateService
import com.pridelio.admob.AdaptiveAd
import com.pridelio.admob.BannerAd
import com.pridelio.admob.InterstitialAd
import com.pridelio.admob.KAdmob
import com.pridelio.admob.NativeAd
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import unnamed.LocaleManager

class MobileNumberTrackerApp : Application(), LifecycleObserver {

    companion object {
        lateinit var instance: MobileNumberTrackerApp
            @JvmName("instance") get

        fun getInstance() = instance
        /**
         * Written only by the two lifecycle callbacks below: true between the process ON_START and
         * ON_STOP events.
         */
        var appIsForeground = false

    }

    /**
     * Runs at construction, before attachBaseContext and onCreate, so compat views can load vector
     * drawables from resources.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    /**
     * Process-lifetime maps keyed by string; nothing in this class reads, fills or clears them.
     */
    val userNames = hashMapOf<String, String>()
    val userBitmaps = hashMapOf<String, Bitmap>()
    private lateinit var socketApi: SocketApi
    lateinit var storageService: StorageService
    lateinit var mapRepository: MapRepository
    lateinit var locationUpdateServiceIntent: Intent

    /**
     * Wraps the base context with the LocaleManager locale, so resources resolve in that locale
     * from the start.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    /**
     * Applies the LocaleManager locale again, because a new configuration from the system replaces
     * the previous one.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
        log(this, "onConfigurationChanged: ${newConfig?.locale?.language}")
    }

    /**
     * ON_START at process level fires when the app's first activity becomes visible. Status 1 and
     * a true flag mark the user online.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        appIsForeground = true
        if (storageService.isLoggedIn()) {
            storageService.updateUserStatus(1)
            socketApi.changeUserOnlineStatus = OnlineStatus(
                storageService.getUser()._id,
                true
            )
        }
    }

    /**
     * ON_STOP at process level follows the last visible activity stopping. Status 0, a false flag
     * and the current time in milliseconds mark the user offline.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        appIsForeground = false
        if (storageService.isLoggedIn()) {
            storageService.updateUserStatus(0)
            socketApi.changeUserOnlineStatus = OnlineStatus(
                storageService.getUser()._id,
                false,
                System.currentTimeMillis()
            )
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first, because the intent below and the service helpers read instance.
        instance = this

        // Intent used to start the location update service in the foreground
        locationUpdateServiceIntent =
            Intent(instance, LocationUpdateService::class.java).apply {
                action = LocationUpdateService.ACTION_START_FOREGROUND_SERVICE
            }


        // Registers this object so the two annotated callbacks receive process lifecycle events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Fresco.initialize(instance)
        Mapbox.getInstance(instance, getString(R.string.mapbox_access_token))
        // Registered at runtime on the application context, so the receiver stays registered for
        // the whole process.
        registerReceiver(NetworkChangedReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Turns ad-free mode off and enables four ad formats, each with its own unit id; build()
        // applies the configuration.
        KAdmob.Builder().apply {
            setAdFree(false)
            setInterstitialAd(
                InterstitialAd.Builder().isShow(true).with(instance)
                    .setAdUnitId("ca-app-pub-0000000000000000/0000000000").build()
            )
            setAdaptiveBannerAd(
                AdaptiveAd.Builder()
                    .isShow(true)
                    .setAdUnitId("ca-app-pub-3940256099942544/9214589741")
                    .build()
            )
            setNativeAd(
                NativeAd.Builder().isShow(true)
                    .setAdUnitId("ca-app-pub-0000000000000000/0000000001").build()
            )
            setBannerAd(
                BannerAd.Builder().isShow(true)
                    .setAdUnitId("ca-app-pub-0000000000000000/0000000002").build()
            )
        }.build()

        // Koin has to be started before the getKoin().get() lookups below; without it they have
        // nothing to resolve from.
        startKoin {
            androidLogger()
            androidContext(this@MobileNumberTrackerApp)
            modules(getAppModules())
        }

        storageService = getKoin().get()
        // Built from the storage service, so this line must come after storageService is assigned.
        socketApi = SocketApi(storageService)

        // Must follow the storageService assignment, because startService reads the login state
        // from it.
        startService()

        mapRepository = getKoin().get()

    }

    /**
     * Sends a start intent only if the service is not already running and a user is logged in,
     * which avoids a second start request.
     */
    fun startService() {
        if (!isServiceIsRunning(this, LocationUpdateService::class.java) && storageService.isLoggedIn())
            startForgroundService(
                Intent(
                    instance,
                    LocationUpdateService::class.java
                ).apply { action = LocationUpdateService.ACTION_START_FOREGROUND_SERVICE }
            )
    }


    /**
     * On API 26 (O) and later it uses startForegroundService, otherwise startService. It returns
     * the intent prepared in onCreate so callers can reuse it.
     */
    fun startLocationService(): Intent {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(locationUpdateServiceIntent)
        } else {
            startService(locationUpdateServiceIntent)
        }

        return locationUpdateServiceIntent
    }

    /**
     * The stop request also goes through a start call; only the stop action on the intent tells it
     * apart.
     */
    fun stopLocationService() {
        Intent(this, LocationUpdateService::class.java).also {
            it.action = LocationUpdateService.ACTION_STOP_FOREGROUND_SERVICE
            if (SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(it)
            } else {
                startService(it)
            }
        }

    }


    fun startForgroundService(intent: Intent) {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            instance.startService(intent)
        }
    }

    /**
     * Passes the id, and the enum constant's name as a string, as extras together with the
     * stop-update action.
     */
    fun stopLocationUpdates(_id: String, idsType: IdsType) {
        Intent(instance, LocationUpdateService::class.java).also {
            it.action = LocationUpdateService.ACTION_STOP_LOCATION_UPDATE
            it.putExtra(LocationUpdateService.EXTRA_SOCKET_ID, _id)
            it.putExtra(LocationUpdateService.EXTRA_ROOM_TYPE, idsType.name)
            if (SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(it)
            } else {
                startService(it)
            }
        }
    }


}
