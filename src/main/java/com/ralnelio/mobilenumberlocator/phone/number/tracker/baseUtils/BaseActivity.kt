package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.language.Language
import unnamed.LocaleManager

/**
 * Sets getLayoutResources() as the content view, then hands over to onActivityReady. The base
 * context carries the language saved through LocaleManager.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** Filled page by page while registering, then sent as the new account. */
    var userRegister: User = User()
    var isEmailAvailable: Boolean = false
    private val networkReceivers = mutableListOf<BroadcastReceiver>()

    abstract fun getLayoutResources(): Int

    abstract fun onActivityReady(savedInstanceState: Bundle?)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResources())
        onActivityReady(savedInstanceState)
    }

    /**
     * Each call adds one more callback, told whether the internet is reachable whenever
     * NetworkHelper.CHECK_INTERNET is broadcast, until this activity is destroyed.
     */
    fun setNetworkCallback(callback: (Boolean) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                callback(intent?.getBooleanExtra(NetworkHelper.CHECK_INTERNET, false) == true)
            }
        }
        networkReceivers.add(receiver)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter(NetworkHelper.CHECK_INTERNET))
    }

    override fun onDestroy() {
        networkReceivers.forEach { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }

    fun getLanguageTitles() = Language.values().map { it.title }

    /** -1 when the code is none of the offered languages. */
    fun getIndexOfSelectedLanguage(code: String) = Language.values().indexOfFirst { it.code == code }

    /** An index outside the list (nothing picked) keeps the current language. */
    fun getSelectedLanguageByIndex(index: Int): Language = Language.values().getOrElse(index) {
        Language.values().firstOrNull { it.code == LocaleManager.getCurrentLanguage(this) } ?: Language.ENGLISH
    }
}
