/*
 * Reports group events keyed by advertising ID, and only for public groups. Each public function
 * checks whether the group is public, wraps the group uid in the matching TrackingParams subclass
 * and passes it to tryPostTrackingAdId. That function starts a new thread that asks
 * GoogleAdIdRegister for the ad ID. The event is posted only when an ID is returned and
 * limit-ad-tracking is off, and lookup errors are dropped.
 */
package com.melvodor.libnakamap.net.tracking

import com.melvodor.libnakamap.net.GoogleAdIdRegister
import com.melvodor.libnakamap.utils.GroupProxy
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.GroupValue
import kotlin.concurrent.thread

@JvmName("tryPostChatOpenedTrackingAdId")
fun tryPostChatOpenedTrackingAdId(group: GroupDetailValue) {
    if (!group.isPublic) return
    tryPostTrackingAdId(TrackingParams.ChatOpened(group.uid))
}

@JvmName("tryPostRepliedOpenedTrackingAdId")
fun tryPostRepliedOpenedTrackingAdId(group: GroupDetailValue) {
    if (!group.isPublic) return
    tryPostTrackingAdId(TrackingParams.RepliesOpened(group.uid))
}

@JvmName("tryPostJoinedTrackingAdId")
fun tryPostJoinedTrackingAdId(group: GroupValue) {
    // GroupValue is checked through GroupProxy.isPublic, while the GroupDetailValue overloads read
    // the isPublic property directly.
    if (!GroupProxy.isPublic(group)) return
    tryPostTrackingAdId(TrackingParams.Joined(group.uid))
}

@JvmName("tryPostChatPostedTrackingAdId")
fun tryPostChatPostedTrackingAdId(group: GroupDetailValue) {
    if (!group.isPublic) return
    tryPostTrackingAdId(TrackingParams.ChatPosted(group.uid))
}

@JvmName("tryPostRepliesPostedTrackingAdId")
fun tryPostRepliesPostedTrackingAdId(group: GroupDetailValue) {
    if (!group.isPublic) return
    tryPostTrackingAdId(TrackingParams.RepliedPosted(group.uid))
}

private fun tryPostTrackingAdId(trackingParams: TrackingParams) {
    // The ad ID lookup runs on a fresh thread rather than on the caller's thread; postTrackingAdId
    // then hands the send off again to the tracking pool.
    thread {
        GoogleAdIdRegister.getInstance()
            .getGoogleAdId(object : GoogleAdIdRegister.GetGoogleAdIdCallBack {
                override fun onSuccess(adId: String?, isLimitAdTrackingEnabled: Boolean) {
                    if (isLimitAdTrackingEnabled || adId == null) return
                    postTrackingAdId(
                        POST_TRACKING_ADID_VENDOR,
                        adId,
                        trackingParams.type,
                        trackingParams.action,
                        trackingParams.targetId
                    )
                }

                override fun onError(e: Exception) {}
            })
    }
}

private const val POST_TRACKING_ADID_VENDOR = "google"
