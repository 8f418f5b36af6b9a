/*
 * Wraps runtime permission requests for contacts, storage, camera and location in one shared
 * pattern: request a permission group, run the caller's callback once it is granted, and handle a
 * refusal in the declined branch. On a plain denial, an alert opens that holds on to the library's
 * result object, so its "Ask Again" button can repeat the same request. On a permanent denial, the
 * user is sent to the app's settings screen. The activity and fragment versions differ in the
 * callback's shape and in how much of a refusal reaches the caller. Each permission array is
 * spread into the request's vararg parameter.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.CAMERA_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.CONTACT_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.LOCATION_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.STORAGE_PERMISSIONS
import org.jetbrains.anko.alert

/**
 * Reports through a Boolean: true on grant, and false when the dialog is cancelled or the
 * permission is denied for good. Choosing "Ask Again" reports nothing itself; the outcome of the
 * repeated request comes back through these same grant and decline handlers.
 */
fun FragmentActivity.askContactPermission(function: ((isAllGranted: Boolean) -> Unit)?) {
    askPermission(*CONTACT_PERMISSION) {
        // A null callback is skipped by the safe call, so the request still runs even when nobody
        // listens for the result.
        function?.invoke(true)
    }.onDeclined { e ->
        if (e.hasDenied()) {
            alert(messageResId = R.string.contact_permission_denied, titleResId = R.string.permission_denied_title) {
                positiveButton("Ask Again") {
                    // Repeats the request for the same permission group, then closes the dialog.
                    e.askAgain()
                    it.dismiss()
                }
                cancelButton { function?.invoke(false) }
            }.show()
        }

        // The two checks are separate ifs, so a result holding both plain and permanent denials
        // shows the dialog and also opens settings.
        if (e.hasForeverDenied()) {
            // The caller hears false before the settings screen is opened.
            function?.invoke(false)
            e.goToSettings()
        }
    }
}

/**
 * The callback takes no argument and runs only on grant, so a cancelled dialog or a trip to
 * settings sends the caller no signal.
 */
fun FragmentActivity.askStoragePermission(function: (() -> Unit)?) {
    askPermission(*STORAGE_PERMISSIONS) {
        function?.invoke()
    }.onDeclined { e ->
        if (e.hasDenied()) {
            alert(messageResId = R.string.storage_permission_body, titleResId = R.string.permission_denied_title) {
                positiveButton("Ask Again") {
                    e.askAgain()
                    it.dismiss()
                }
                // With no handler given, cancelling only dismisses the dialog.
                cancelButton()
            }.show()
        }


        if (e.hasForeverDenied()) {
            e.goToSettings()
        }
    }
}

fun FragmentActivity.askCameraPermission(function: (() -> Unit)?) {
    askPermission(*CAMERA_PERMISSION) {
        function?.invoke()
    }.onDeclined { e ->
        if (e.hasDenied()) {
            alert(messageResId = R.string.camera_permission_body, titleResId = R.string.permission_denied_title) {
                positiveButton("Ask Again") {
                    e.askAgain()
                    it.dismiss()
                }
                cancelButton()
            }.show()
        }
        if (e.hasForeverDenied()) {
            e.goToSettings()
        }
    }
}

/**
 * Unlike the contact version, a permanent denial here opens settings without calling back with
 * false; only cancelling the dialog reports false.
 */
fun FragmentActivity.askFineLocationPermission(function: ((isAllGranted: Boolean) -> Unit)?) {
    askPermission(*LOCATION_PERMISSION) {
        function?.invoke(true)
    }.onDeclined { e ->
        if (e.hasDenied()) {
            alert(messageResId = R.string.location_permission_body, titleResId = R.string.permission_denied_title) {
                positiveButton("Ask Again") {
                    e.askAgain()
                    it.dismiss()
                }
                cancelButton { function?.invoke(false) }
            }.show()
        }
        if (e.hasForeverDenied()) {
            e.goToSettings()
        }
    }
}


/**
 * The fragment versions all take a no-argument callback that runs only on grant; no refusal path
 * calls it.
 */
fun Fragment.askContactPermission(function: (() -> Unit)?) {
    askPermission(*CONTACT_PERMISSION) {
        function?.invoke()
    }.onDeclined { e ->
        if (e.hasDenied()) {
            // The dialog is built on the host activity, and requireActivity() throws
            // IllegalStateException if the fragment is detached when the denial arrives.
            requireActivity().alert(messageResId = R.string.contact_permission_denied, titleResId = R.string.permission_denied_title) {
                positiveButton("Ask Again") {
                    e.askAgain()
                    it.dismiss()
                }
                cancelButton()
            }.show()
        }
        if (e.hasForeverDenied()) {
            e.goToSettings()
        }
    }
}

fun Fragment.askStoragePermission(function: (() -> Unit)?) {
    askPermission(*STORAGE_PERMISSIONS) {
        function?.invoke()
    }.onDeclined { e ->
        if (e.hasDenied()) {
            requireActivity().alert(messageResId = R.string.storage_permission_body, titleResId = R.string.permission_denied_title) {

                positiveButton("Ask Again") {
                    e.askAgain()
                    it.dismiss()
                }
                cancelButton()
            }.show()
        }

        if (e.hasForeverDenied()) {
            e.goToSettings()
        }
    }
}

fun Fragment.askCameraPermission(function: (() -> Unit)?) {
    askPermission(*CAMERA_PERMISSION) {
        function?.invoke()
    }.onDeclined { e ->
        if (e.hasDenied()) {
            requireActivity().alert(messageResId = R.string.camera_permission_body, titleResId = R.string.permission_denied_title) {

                positiveButton("Ask Again") {
                    e.askAgain()
                    it.dismiss()
                }
                cancelButton()
            }.show()
        }
        if (e.hasForeverDenied()) {
            e.goToSettings()
        }
    }
}

/**
 * Unlike the activity version with the same name, there is no Boolean here, so cancelling the
 * dialog only closes it.
 */
fun Fragment.askFineLocationPermission(function: (() -> Unit)?) {
    askPermission(*LOCATION_PERMISSION) {
        function?.invoke()
    }.onDeclined { e ->
        if (e.hasDenied()) {
            requireActivity().alert(messageResId = R.string.location_permission_body, titleResId = R.string.permission_denied_title) {

                positiveButton("Ask Again") {
                    e.askAgain()
                    it.dismiss()
                }
                cancelButton()
            }.show()
        }
        if (e.hasForeverDenied()) {
            e.goToSettings()
        }
    }
}
