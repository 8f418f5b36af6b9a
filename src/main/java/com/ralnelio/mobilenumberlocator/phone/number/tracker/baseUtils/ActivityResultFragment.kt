package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fragment with no view that starts intent, hands the result to listener, then removes itself.
 * With a non-blank authority, the intent gets a FileProvider URI for a new image file, and the
 * result gets that file's path as its data. The defaults give the no-argument constructor the
 * system recreates it with; such a copy has no intent and removes itself.
 */
class ActivityResultFragment(
    private val intent: Intent? = null,
    private val authority: String = "",
    private val storageDirectory: File? = null
) : Fragment() {

    private var listener: ResultListener? = null
    private val REQUEST_CODE = 1000
    private var runtimeActivityResult: RuntimeActivityResult? = null

    override fun onResume() {
        super.onResume()
        // Runs on every resume. A null intent only removes this fragment.
        if (intent != null) {
            if (authority.isNotBlank()) {
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        requireActivity(),
                        authority,
                        createImageFile()
                    )
                )
            }
            startActivityForResult(intent, REQUEST_CODE)
        } else {
            activity?.supportFragmentManager?.beginTransaction()
                ?.remove(this)
                ?.commitAllowingStateLoss()
        }
    }

    /**
     * Starts the same intent object again without calling createImageFile, so any EXTRA_OUTPUT set
     * on resume is reused.
     */
    fun askAgain() {
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE)
        } else {
            activity?.supportFragmentManager?.beginTransaction()
                ?.remove(this)
                ?.commitAllowingStateLoss()
        }
    }

    fun setListener(
        listener: ResultListener?,
        runtimeActivityResult: RuntimeActivityResult?
    ): ActivityResultFragment {
        this.listener = listener
        this.runtimeActivityResult = runtimeActivityResult
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With an authority the result carries the photo file's URI, also when the camera sent
        // back no Intent (it usually doesn't when EXTRA_OUTPUT is given).
        val result = if (authority.isNotBlank()) (data ?: Intent()).setData(Uri.parse(cameraFilePath)) else data
        listener?.onResult(
            OnActivityFragmentResult.OnResult(
                requestCode,
                resultCode,
                result,
                runtimeActivityResult,
            )
        )
        // Removed after the listener is called, so the listener runs while the fragment is still
        // attached.
        activity?.supportFragmentManager?.beginTransaction()
            ?.remove(this)
            ?.commitAllowingStateLoss()
        super.onActivityResult(requestCode, resultCode, data)
    }

    private lateinit var cameraFilePath: String
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        return try {
            val storageDir =
                storageDirectory ?: File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM
                    ), "Camera"
                )
            File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
            ).also { cameraFilePath = "file://${it.absolutePath}" }
        } catch (e: IOException) {
            // If creation fails, this File is returned without being created on disk.
            File(
                "${
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
                }/Camera",
                "$imageFileName.jpg"
            )
        }

    }

    companion object {
        operator fun invoke(
            intent: Intent,
            authority: String = "",
            storageDirectory: File?
        ): ActivityResultFragment = INSTANCE ?: synchronized(this) {
            INSTANCE ?: ActivityResultFragment(intent, authority, storageDirectory)
        }

        @Volatile
        private var INSTANCE: ActivityResultFragment? = null
    }
}
