/*
 * Signs up a user on a fresh stub server and adds a video there. It then plays the video's asset
 * twice, first as the video page would and then as a chat would, and reads the server's view count
 * after each play. Finally it plays an asset that has only a uid, which closes the activity. play
 * waits about 500 ms after setup so that any view-count request can reach the server before it is
 * asserted.
 */
package com.melvodor.nakamap.activity.video

import android.content.Intent
import android.os.Looper
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.AssetValue
import com.melvodor.nakamap.model.ApiNoopCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Playing a video counts a view on the server when it was started from a chat, and not when the
 * video page (which counts it itself) started it; a video without a stream closes at once.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPlayTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Blocks until onResponse and returns its value. It fails after 10 seconds if no response
     * comes.
     */
    private fun <T> call(request: (API.APICallback<T>) -> Unit): T {
        val done = CountDownLatch(1)
        var result: T? = null
        request(object : ApiNoopCallback<T>() {
            override fun onResponse(res: T) {
                result = res
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result!!
    }

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(app)
        TransactionDatastore.init(app)
        // The signed-up user becomes current, so the activity's own requests and getVideo act as
        // this user.
        val user = call<APIRes.PostSignup> { API.postSignup(PostSignUpParamsBuilder.of(0, "device-video").build(), it) }.user
        AccountDatastore.setUsers(listOf(user))
        AccountDatastore.setCurrentUser(user)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The fromChat flag goes in as EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE. The five sleep-and-idle
     * rounds after setup give the activity's request time to reach the server and its answer time
     * to run on the main thread.
     */
    private fun play(asset: AssetValue, fromChat: Boolean) =
        Robolectric.buildActivity(VideoPlayActivity::class.java, Intent(app, VideoPlayActivity::class.java)
                .putExtra(VideoPlayActivity.EXTRAS_WEBSITE_ASSET, asset)
                .putExtra(VideoPlayActivity.EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE, fromChat)).setup().get().also {
            repeat(5) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

    @Test
    fun viewsAreCountedForPlaysFromChatsOnly() {
        // addVideo returns the new video's uid, which getVideo then uses to fetch the full asset.
        val uid = server.addVideo("Summit", "https://example.invalid/summit.m3u8")
        // The asset comes from the server, so it carries the stream the video was added with.
        val asset = call<APIRes.GetVideo> {
            API.getVideo(DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build().apply { put("video_uid", uid) }, it)
        }.asset

        play(asset, fromChat = false)
        // Started as the video page would start it, the play adds no view.
        assertEquals(0, server.getVideoViews(uid))
        play(asset, fromChat = true)
        // Started from a chat, the play counts exactly one view.
        assertEquals(1, server.getVideoViews(uid))

        // An asset built with only a uid has no stream, so the activity finishes, and the count
        // stays at 1 from the chat play.
        assertTrue(play(AssetValue.builder().uid(uid).build(), fromChat = true).isFinishing)
        assertEquals(1, server.getVideoViews(uid))
    }
}
