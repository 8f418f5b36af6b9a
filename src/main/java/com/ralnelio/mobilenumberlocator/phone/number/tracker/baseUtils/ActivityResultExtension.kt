package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * The tag ActivityResultFragment is added under; RuntimeActivityResult finds it by this tag.
 */
internal const val TAG = "ACTIVITY_RESULT_FRAGMENT"

/** Starts intent and hands its result to callback. */
fun AppCompatActivity.startActivityForResult(intent: Intent, callback: (OnActivityFragmentResult.OnResult) -> Unit) =
    RuntimeActivityResult(this, intent, callback).ask()

fun Fragment.startActivityForResult(intent: Intent, callback: (OnActivityFragmentResult.OnResult) -> Unit) =
    (requireActivity() as AppCompatActivity).startActivityForResult(intent, callback)

/**
 * Takes a photo into a new file of the app's pictures folder, shared through the FileProvider of
 * authority; the result's data is that file's uri.
 */
fun Fragment.captureCameraImage(authority: String, callback: (OnActivityFragmentResult.OnResult) -> Unit) =
    RuntimeActivityResult(
        requireActivity() as AppCompatActivity, Intent(MediaStore.ACTION_IMAGE_CAPTURE), callback, authority,
        requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    ).ask()
