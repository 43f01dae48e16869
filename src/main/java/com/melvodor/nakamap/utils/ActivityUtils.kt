/*
 * Helpers for acting on a Context or Activity that may be null, finishing or destroyed.
 * convertContextToActivity unwraps context wrappers to reach an Activity, and checkActivityRunning
 * gates the UI helpers. handleApiError turns an API error into either an invalid-token broadcast
 * or a toast.
 */
package com.melvodor.nakamap.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.widget.Toast
import com.melvodor.libnakamap.utils.NakamapBroadcastManager
import com.melvodor.nakamap.R
import com.melvodor.nakamap.model.ApiStatus

object ActivityUtils {
    @JvmStatic
    fun convertContextToActivity(context: Context?): Activity? {
        var contextHerder = context
        // Follows baseContext down the wrapper chain until an Activity is found; a context that is
        // not a ContextWrapper yields null.
        do {
            when (contextHerder) {
                is Activity -> return contextHerder
                !is ContextWrapper -> return null
                // A wrapper whose baseContext is itself would loop forever, so it ends the search
                // with null.
                contextHerder.baseContext -> return null
                else -> contextHerder = contextHerder.baseContext
            }
        } while (true)
    }

    @JvmStatic
    fun checkActivityRunning(activity: Activity?): Boolean {
        // Null, finishing and destroyed activities all count as not running.
        return activity != null && !activity.isFinishing && !activity.isDestroyed
    }

    @JvmStatic
    fun runOnUiThreadSafely(activity: Activity?, runnable: Runnable?): Boolean {
        // True only means the runnable was handed to runOnUiThread, which runs it at once on the
        // UI thread or posts it otherwise; it may not have finished yet.
        if (checkActivityRunning(activity) && runnable != null) {
            activity?.runOnUiThread(runnable)
            return true
        }
        return false
    }

    @JvmStatic
    fun finishSafely(activity: Activity?) {
        // Only isFinishing is checked, so a finish already under way is not repeated.
        if (activity != null && !activity.isFinishing) {
            activity.finish()
        }
    }

    @JvmStatic
    fun handleApiError(context: Context, error: ApiStatus.Error) {
        // Token errors show no toast; they go out as an invalid-token broadcast carrying the error
        // message.
        if (error.shouldRefreshToken) {
            val request = Intent("com.melvodor.libnakamap.net.API.ACTION_INVALID_TOKEN_ERROR")
            request.putExtra("com.melvodor.libnakamap.net.API.EXTRAS_INVALID_TOKEN_ERROR_MSG", error.message)
            NakamapBroadcastManager.getInstance(context)
                    .sendBroadcast(request)
        } else {
            // A null message falls back to the not-found string resource.
            val reason = error.message ?: context.getText(R.string.lobi_error_404_not_found)
            Toast.makeText(context, reason, Toast.LENGTH_LONG).show()
        }
    }
}
