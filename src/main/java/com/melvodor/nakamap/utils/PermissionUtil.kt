/*
 * Overlay and microphone permission helpers: one reads the draw-over-apps setting, one opens the
 * system overlay settings page for this app, and one checks RECORD_AUDIO directly with
 * checkSelfPermission.
 */
package com.melvodor.nakamap.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

class PermissionUtil {

    companion object {

        @JvmStatic
        fun isGrantedDrawOverlays(context: Context): Boolean {
            return Settings.canDrawOverlays(context)
        }

        @JvmStatic
        fun startRequestDrawOverlays(activity: Activity, requestCode: Int) {
            // The package: URI scopes the overlay settings page to this app's own package.
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.applicationInfo.packageName))
            activity.startActivityForResult(intent, requestCode)
        }

        fun hasMicPermission(context: Context) =
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
}
