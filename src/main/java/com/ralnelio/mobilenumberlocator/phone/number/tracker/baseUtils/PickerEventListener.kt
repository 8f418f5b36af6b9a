/*
 * Receives the Uri of an image chosen from gallery or camera.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.net.Uri

interface PickerEventListener {
    fun onGalleryImageSelected(uri: Uri?)
    fun onCameraImageSelected(uri: Uri?)
}
