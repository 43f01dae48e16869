/*
 * Routes live-stream push notifications to local broadcasts. isLiveNotification tells callers
 * whether a push is one of the two live types, and onRequestNotification forwards that push's
 * message to the join or the comment broadcast.
 */
package com.melvodor.nakamap.notification.live

import android.content.Context
import com.melvodor.libnakamap.value.PushNotificationValue
import com.melvodor.nakamap.live.LiveLocalBroadcaster

class LiveInfoNotificationHandler {
    companion object {

        @JvmStatic
        fun onRequestNotification(context: Context, pushNotification: PushNotificationValue) {
            // A push of any other type falls through both branches, and nothing is broadcast.
            if (pushNotification.type == "live_join") {
                val liveJoin = pushNotification.message
                LiveLocalBroadcaster.broadcastAudienceJoin(context, liveJoin)
            } else if (pushNotification.type == "live_comment") {
                val liveComment = pushNotification.message
                LiveLocalBroadcaster.broadcastAudienceComment(context, liveComment)
            }
        }

        @JvmStatic
        fun isLiveNotification(pushNotification: PushNotificationValue): Boolean {
            // Must stay in step with the two type strings matched in onRequestNotification.
            return pushNotification.type == "live_join"
                || pushNotification.type == "live_comment"
        }
    }
}
