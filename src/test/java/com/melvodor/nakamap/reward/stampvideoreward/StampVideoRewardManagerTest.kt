/*
 * Signs a device up on a StubServer, fetches the stamp video reward campaign and posts watched
 * videos, checking the star count and unlocked stamp item in each answer. Sign-up waits on a latch
 * because its answer arrives on the API thread. The manager's callbacks are awaited by spinning
 * the Robolectric main looper through awaitMain. The endpoint is set before each test, and the
 * server is stopped after it.
 */
package com.melvodor.nakamap.reward.stampvideoreward

import android.app.Application
import android.os.Looper
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.StampValue
import com.melvodor.libnakamap.value.StampVideoRewardCampaignValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.net.LobiAPICallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StampVideoRewardManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
    }

    @After
    fun tearDown() = server.stop()

    private fun signUp(): UserValue {
        val done = CountDownLatch(1)
        var user: UserValue? = null
        // Only onResponse releases the latch, so a failed sign-up fails the await after ten
        // seconds.
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-1").build(), object : LobiAPICallback<APIRes.PostSignup>(app, false) {
            override fun onResponse(response: APIRes.PostSignup) {
                user = response.user
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return user!!
    }

    /** Runs the main looper until the callback posted from the API thread has arrived. */
    private fun <T> awaitMain(result: () -> T?): T {
        // Polls for at most ten seconds. Each pass runs the pending main-looper tasks, then sleeps
        // 10 ms to let the API thread post its result.
        val until = System.currentTimeMillis() + 10_000
        while (result() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the result is still null after the deadline, the !! throws, which fails the test.
        return result()!!
    }

    private fun fetch(user: UserValue): StampVideoRewardCampaignValue {
        var campaign: StampVideoRewardCampaignValue? = null
        StampVideoRewardManager.getInstance().fetchCampaignData(app, user, object : StampVideoRewardManager.GetCampaignCallback {
            override fun onGetCampaign(value: StampVideoRewardCampaignValue) { campaign = value }
            // onError is ignored, so an error shows up as awaitMain running out of time.
            override fun onError() {}
        })
        return awaitMain { campaign }
    }

    /**
     * Holds the three values postVideoRewardStatus passes back: the updated campaign, the unlocked
     * item or null, and the extra star count.
     */
    private class Post(val campaign: StampVideoRewardCampaignValue, val item: StampValue.Item?, val extra: Int)

    private fun post(user: UserValue, campaign: StampVideoRewardCampaignValue): Post {
        var post: Post? = null
        StampVideoRewardManager.postVideoRewardStatus(app, user, campaign, "AdX(lorlevik)") { value, item, extra ->
            post = Post(value, item, extra)
        }
        return awaitMain { post }
    }

    @Test
    fun everyThirdWatchedVideoUnlocksTheNextStampItem() {
        val user = signUp()
        val campaign = fetch(user)
        assertTrue(campaign.isDuringCampaign && campaign.canGetReward())
        assertEquals(0, campaign.numStar)
        // Kept so the test can check that the third view unlocks exactly one more item.
        val locked = campaign.numLeftStampItem

        val first = post(user, campaign)
        // getNumStarWithoutExtraStar takes the extra stars reported with the post out of the
        // count, so one view gives 1.
        assertEquals(1, first.campaign.getNumStarWithoutExtraStar(first.extra))
        assertNull(first.item)
        assertEquals(2, post(user, first.campaign).campaign.numStar)

        // Passes the first fetched campaign again, yet the answer still reflects the third view,
        // with totalViews at 3.
        val third = post(user, campaign)
        // The star count wraps to 0 with the item the stars bought; the screen shows the stamp.
        assertEquals(0, third.campaign.getNumStarWithoutExtraStar(third.extra))
        assertNotNull(third.item)
        assertEquals(locked - 1, third.campaign.numLeftStampItem)
        assertEquals(3, third.campaign.totalViews)
        // Three views fill this campaign time.
        assertEquals(3, fetch(user).campaignTimeViews)
    }
}
