/*
 * Prepares the stamp video reward manager with networks that have no ad and checks what its
 * callback hears. Recorder turns each callback into a "kind:network" string, so the whole sequence
 * of calls is compared in one assert.
 */
package com.melvodor.nakamap.reward

import android.app.Activity
import android.os.Looper
import com.melvodor.nakamap.reward.fan.FBVideoRewardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoRewardManagerTest {

    private class Recorder : VideoRewardManager.Callback {
        val calls = mutableListOf<String>()
        override fun onPreparedAd(network: String) { calls += "prepared:$network" }
        override fun onCompletedAd(network: String) { calls += "completed:$network" }
        override fun onSkippedAd(network: String) { calls += "skipped:$network" }
        override fun onError(network: String) { calls += "error:$network" }
    }

    @Test
    fun noFillOnEveryNetworkFallsBackToAudienceNetworkThenReportsItsError() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = VideoRewardManager.createStampVideoRewardManager()
        val recorder = Recorder()

        manager.prepareVideoRewardConfig()
        manager.prepareAd(activity, "user1", recorder)
        // Runs the main-looper tasks posted by prepareAd, so the fallback from one network to the
        // next finishes before the calls are checked.
        shadowOf(Looper.getMainLooper()).idle()

        // AdX and then lorlevik (inside the lorlevik manager) had no ad; only the last network's
        // failure reaches the screen, and nothing was prepared or rewarded.
        assertEquals(listOf("error:${FBVideoRewardManager.ADNW_NAME}"), recorder.calls)
        manager.reset()
    }
}
