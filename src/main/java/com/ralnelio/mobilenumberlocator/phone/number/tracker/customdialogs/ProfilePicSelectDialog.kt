/*
 * Offers two ways to pick a profile picture in a bottom sheet: choosing from the gallery or taking
 * a photo with the camera. Each is launched only inside the block of the matching permission
 * helper. The resulting uri is then handed to the callback together with this dialog. A native ad
 * is loaded into the sheet's ad container after both handlers are attached. Results can also
 * arrive through the PickerEventListener methods, which use the same callback.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseBottomSheetDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.PickerEventListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askCameraPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askStoragePermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.captureCameraImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.startActivityForResult

/**
 * The callback gets this dialog so the caller can dismiss it. The uri may be null, and a null callback
 * drops every selection.
 */
class ProfilePicSelectDialog(private val callback: ((dialog: ProfilePicSelectDialog, uri: Uri?) -> Unit)? = null) : BaseBottomSheetDialogFragment(),
    PickerEventListener {

    override val closesWhenRestored = true

    override fun getLayoutResources(): Int {
        return R.layout.fragment_profile_pic_select_dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.ll_photo).setOnClickListener {
            askStoragePermission {
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))

                // This is the imported baseUtils helper that takes a result lambda. That lambda
                // receives an object exposing resultCode and data.
                startActivityForResult(intent) {
                    if (it.resultCode == Activity.RESULT_OK) {
                        // The picked content uri is read from the result intent's data. If the
                        // intent or its data is missing, the callback gets a null uri.
                        callback?.invoke(this, it.data?.data)
                    }
                }
            }

        }

        requireView().findViewById<LinearLayout>(R.id.ll_camera).setOnClickListener {
            askCameraPermission {
                captureCameraImage("com.isoft.phonetracker.livemobilelocation.provider") {
                    // Camera results follow the same rule as gallery picks: callback fires only on
                    // RESULT_OK.
                    if (it.resultCode == Activity.RESULT_OK) {
                        callback?.invoke(this, it.data?.data)
                    }
                }
            }
        }
        loadNativeAd(requireView().findViewById<FrameLayout>(R.id.nativeAdLayout), R.layout.native_banner_ad)
    }

    /**
     * Listener results are forwarded without any result-code check, so a null uri passes straight
     * to callback.
     */
    override fun onGalleryImageSelected(uri: Uri?) {
        callback?.invoke(this, uri)
    }

    override fun onCameraImageSelected(uri: Uri?) {
        callback?.invoke(this, uri)
    }
}
