/*
 * Logs Firebase Analytics events for ad request, load success and load failure, named
 * prefix_adName_action.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

abstract class AdEventSender(context: Context) {
    protected val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    protected abstract val prefix: String

    fun sendEventRequest(slot: AdSlot) {
        analytics.logEvent(formatName(slot, "request"), null)
    }

    fun sendEventSuccess(slot: AdSlot) {
        analytics.logEvent(formatName(slot, "load_ok"), null)
    }

    @JvmOverloads
    fun sendEventFailure(slot: AdSlot, params: Bundle? = null) {
        analytics.logEvent(formatName(slot, "load_ng"), params)
    }

    /**
     * For prefix "p" and adName "top", a success logs "p_top_load_ok", and Firebase caps event
     * names at 40 characters.
     */
    private fun formatName(slot: AdSlot, action: String) = "${prefix}_${slot.adName}_$action"
}
