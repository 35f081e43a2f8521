/*
 * Stand-in for StartApp's permission check that a_2 calls: a(context, permission) tells whether
 * that permission is granted.
 */
package com.startapp.common.a

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object c {
    @JvmStatic
    fun a(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
