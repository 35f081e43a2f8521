/*
 * Base activity that runs a caller's action only once storage writing is allowed.
 * checkAndAskPermition either calls the delegate at once or parks it in permissionDelegate and
 * asks the system. A second call while a request is pending replaces the parked delegate.
 * onRequestPermissionsResult then runs and clears it, but only for this request code with a
 * granted first result; a denial leaves it parked and runs nothing.
 */
package com.dormelio.sym

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

open class BaseActitivy : AppCompatActivity() {

    interface CheckPermissionDelegat {
        fun onAllow()
    }

    private val STORAGE_PERMISSION_CODE = 101
    private var permissionDelegate: CheckPermissionDelegat? = null

    /**
     * Calls onAllow() at once when storage may be written, else asks for it and calls onAllow()
     * once it is granted.
     */
    fun checkAndAskPermition(delegate: CheckPermissionDelegat) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            delegate.onAllow()
        } else {
            permissionDelegate = delegate
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionDelegate?.onAllow()
            // Cleared so a later result with the same code does not run the same action again.
            permissionDelegate = null
        }
    }
}
