/*
 * Asks for an activity result by attaching an ActivityResultFragment without a container under a
 * fixed tag. Whatever result that fragment reports through listener is handed to the callback.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class RuntimeActivityResult(
    private val activity: AppCompatActivity,
    private val intent: Intent,
    private val callback: (OnActivityFragmentResult.OnResult) -> Unit,
    private val authority: String = "",
    private val storageDirectory: File? = null
) {
    val listener = object : ResultListener {
        override fun onResult(result: OnActivityFragmentResult.OnResult) {
            callback(result)
        }

    }

    fun ask() {
        // If a fragment already sits under TAG, it is reused with its listener swapped, so
        // repeated asks do not stack fragments.
        val oldFragment =
            activity.supportFragmentManager.findFragmentByTag(TAG) as ActivityResultFragment?
        if (oldFragment != null) {
            oldFragment.setListener(listener, this)
            oldFragment.askAgain()
        } else {
            val newFragment = ActivityResultFragment(intent, authority, storageDirectory)
            newFragment.setListener(listener, this)
            // The commit runs on the UI thread. Allowing state loss lets it go through even after
            // the activity has saved its state.
            activity.runOnUiThread {
                activity.supportFragmentManager.beginTransaction()
                    .add(newFragment, TAG)
                    .commitNowAllowingStateLoss()
            }
        }
    }

}
