/*
 * Handles taps on the live-stream notification bar. onReceive reads a BroadcastValueType from the
 * intent and then stops LiveStreamService, flips the host mic or screen-visibility flag that the
 * service holds, or opens the live thread screen. createOpenLiveIntent builds the explicit intent
 * for the open-live case, and onReceive reads its ids back.
 */
package com.melvodor.nakamap.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melvodor.libnakamap.datastore.AccountDatastore

class LiveNotificationBarBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An absent or unmatched extra falls through every branch, so the broadcast does nothing.
        when (intent.getSerializableExtra(EXTRA_BROADCAST_KEY)) {
            BroadcastValueType.EXTRA_LIVE_STOP -> {
                LiveStreamService.stopService(context)
            }
            BroadcastValueType.EXTRA_HOST_MIC -> {
                // Toggles by sending the inverse of the service's current flag; the
                // screen-visibility branch below toggles the same way.
                LiveStreamService.setMic(context, !LiveStreamService.isHostMicOn)
            }
            BroadcastValueType.EXTRA_HOST_SCREEN_VISIBILITY -> {
                LiveStreamService.setScreenVisibility(context, !LiveStreamService.isHostScreenVisibilityOn)
            }
            BroadcastValueType.EXTRA_OPEN_LIVE -> {
                // Without a signed-in user the tap is dropped and nothing opens.
                AccountDatastore.getCurrentUser() ?: return
                LiveThreadBaseActivity.startActivity(
                        context, intent.getStringExtra(EXTRA_GROUP_ID),
                        intent.getStringExtra(EXTRA_CHAT_ID), intent.getStringExtra(EXTRA_USER_ID))
            }
        }
    }

    enum class BroadcastValueType {
        EXTRA_LIVE_STOP,
        EXTRA_HOST_MIC,
        EXTRA_HOST_SCREEN_VISIBILITY,
        EXTRA_OPEN_LIVE
    }

    companion object {
        const val EXTRA_BROADCAST_KEY = "extra_broadcast_key"
        const val ACTION_NAME = "com.melvodor.nakamap.live.LIVE_NOTIFICATION_BAR_BROADCASTRECEIVER"

        fun createOpenLiveIntent(context: Context, userId: String, groupId: String, chatId: String): Intent {
            return Intent(context, LiveNotificationBarBroadcastReceiver::class.java).apply {
                action = ACTION_NAME
                putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.EXTRA_OPEN_LIVE)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_GROUP_ID, groupId)
                putExtra(EXTRA_CHAT_ID, chatId)
            }
        }
    }
}
