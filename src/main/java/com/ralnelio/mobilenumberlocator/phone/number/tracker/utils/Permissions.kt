/*
 * Checks a batch of runtime permissions against a context in one call.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Permissions {
    /** True when every one of permissions is granted. */
    fun hasSelfPermission(context: Context, permissions: Array<String>) = permissions.all {
        // all is true for an empty array, so asking for no permissions counts as granted.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
