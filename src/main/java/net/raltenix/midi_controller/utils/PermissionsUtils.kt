/*
 * Checks and requests the storage read and write runtime permissions for the main activity. The
 * check returns true without asking below Android 6.0, where these permissions are granted at
 * install, and also for a null activity. Otherwise it returns true only when both permissions are
 * granted.
 */
package net.raltenix.midi_controller.utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import net.raltenix.midi_controller.MainActivity

object PermissionsUtils {

    private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    // A request without a code uses this one, which no action in MainActivity matches (the
    // platform refuses negative codes).
    private const val REQUEST_CODE_NO_ACTION = 2

    fun isStoragePermissionGranted(activity: MainActivity?, requestCode: Int?, autoRequest: Boolean): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null) {
                val writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                    // The request is asynchronous, so false is returned even when a request is
                    // sent. The answer comes back to the activity under the given code.
                    if (autoRequest) {
                        requestPermissionsStorage(activity, requestCode ?: REQUEST_CODE_NO_ACTION)
                    }
                    false
                } else true
            } else {
                true
            }
        } else true
    }

    /**
     * Requests with REQUEST_CODE_NO_ACTION.
     */
    fun requestPermissionsStorage(activity: MainActivity?) {
        requestPermissionsStorage(activity, REQUEST_CODE_NO_ACTION)
    }

    /**
     * Both permissions are asked for in a single request.
     */
    private fun requestPermissionsStorage(activity: MainActivity?, requestCode: Int) {
        if (activity != null) {
            ActivityCompat.requestPermissions(
                activity, PERMISSIONS_STORAGE, requestCode
            )
        }
    }
}
