// Stand-in for runtime-permission-kotlin (com.github.florent37.runtimepermission.kotlin, not served
// here): askPermission asks for what is not yet granted through the Activity/Fragment permission API
// (a headless fragment receives the answer) and then calls the accepted block, or the onDeclined
// block with what was refused: "denied" where Android would still show a rationale, else "forever".
package com.github.florent37.runtimepermission.kotlin

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): PermissionRequest =
    PermissionRequest(this, permissions.toList(), acceptedblock).also { it.ask() }

fun Fragment.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): PermissionRequest =
    requireActivity().askPermission(*permissions, acceptedblock = acceptedblock)

class PermissionRequest internal constructor(
    internal val activity: FragmentActivity,
    private val permissions: List<String>,
    private val accepted: (PermissionResult) -> Unit
) {
    private var declined: ((PermissionResult) -> Unit)? = null

    fun onDeclined(block: (PermissionResult) -> Unit): PermissionRequest {
        declined = block
        return this
    }

    internal fun ask() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            accepted(PermissionResult(this, emptyList(), emptyList()))
            return
        }
        val fragment = PermissionFragment()
        fragment.request = this
        fragment.permissions = missing
        activity.supportFragmentManager.beginTransaction().add(fragment, PermissionFragment.TAG)
            .commitAllowingStateLoss()
    }

    internal fun onResult(asked: List<String>, permissions: Array<String>, grantResults: IntArray) {
        // A request that was interrupted comes back empty: then the permissions' state decides.
        val refused = asked.filter {
            val i = permissions.indexOf(it)
            (i < 0 || grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (refused.isEmpty()) {
            accepted(PermissionResult(this, emptyList(), emptyList()))
            return
        }
        val (denied, foreverDenied) =
            refused.partition { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        declined?.invoke(PermissionResult(this, denied, foreverDenied))
    }
}

class PermissionResult internal constructor(
    private val request: PermissionRequest,
    private val denied: List<String>,
    private val foreverDenied: List<String>
) {
    fun hasDenied() = denied.isNotEmpty()

    fun hasForeverDenied() = foreverDenied.isNotEmpty()

    fun askAgain() = request.ask()

    /** Opens this app's page in the system settings, where permissions can be granted by hand. */
    fun goToSettings() {
        val activity = request.activity
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}

/** Headless fragment that makes one request and hands the answer back. */
class PermissionFragment : Fragment() {
    internal var request: PermissionRequest? = null
    internal var permissions: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment restored without its request has nobody to answer.
        if (request == null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        else requestPermissions(permissions.toTypedArray(), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        request?.onResult(this.permissions, permissions, grantResults)
    }

    companion object {
        internal const val TAG = "runtime-permission"
        private const val REQUEST_CODE = 1
    }
}
