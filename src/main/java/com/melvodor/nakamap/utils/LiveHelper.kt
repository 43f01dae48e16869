/*
 * Live-feature checks. Device support is delegated to DeviceUtil, and the microphone permission
 * check goes through LobiRuntimePermission. The permission request is handed to
 * RequestGrantPermissionActivity with an explanation string and the caller's request code.
 */
package com.melvodor.nakamap.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import com.melvodor.libnakamap.utils.DeviceUtil
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.setting.RequestGrantPermissionActivity

class LiveHelper {
    companion object {
        @JvmStatic
        fun isAvailableLive(): Boolean {
            return DeviceUtil.isAgoraSupported()
        }

        @JvmStatic
        fun isGrantRecordAudio(context: Context): Boolean {
            return LobiRuntimePermission.checkPermissions(context, Manifest.permission.RECORD_AUDIO)
        }

        @JvmStatic
        fun startRequestRecordAudio(activity: Activity, requestCode: Int) {
            // Only RECORD_AUDIO is requested, and requestCode is passed through unchanged.
            RequestGrantPermissionActivity.startCheckPermissionActivity(activity, arrayOf(Manifest.permission.RECORD_AUDIO), R.string.lobi_live_grant_permission_for_mic_input, requestCode)
        }
    }
}
