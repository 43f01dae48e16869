/*
 * Builds a group with two accounts on a StubServer and posts chats through the API. It then reads
 * the unread-mention count as the app does: updateNumUnreadMentionNotificationFromServer fetches
 * the count and broadcasts ACTION_REFRESH_NOTIFICATION, and the stored count is read after that.
 * call turns each callback-style API call into a blocking one.
 */
package com.melvodor.nakamap.utils

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.model.ApiNoopCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The unread-mention badge: replies by others to my chats and chats naming me count, my own chats
 * don't, and the read mark clears the count.
 */
@RunWith(RobolectricTestRunner::class)
class MentionCountTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Waits up to ten seconds; only onResponse releases the latch, so an API error fails at the
     * await.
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

    /**
     * The device id is built from the name, so Ann and Bob sign up with different ids.
     */
    private fun signUp(name: String): UserValue = call<APIRes.PostSignup> {
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-$name").build().apply { put("name", name) }, it)
    }.user

    /**
     * Returns the new chat's id so a later post can name it in reply_to; reply_to is sent only
     * when one is given.
     */
    private fun post(user: UserValue, group: String, message: String, replyTo: String? = null): String =
        call<APIRes.PostGroupChat> {
            API.postGroupChat(DefaultRequestParamsBuilder.of(user).build().apply {
                put("uid", group)
                put("message", message)
                if (replyTo != null) put("reply_to", replyTo)
            }, it)
        }.chat.id

    /**
     * Registers for the refresh broadcast before asking the server, so a broadcast that comes back
     * quickly is not missed.
     */
    private fun unreadCount(user: UserValue): Int {
        val done = CountDownLatch(1)
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: android.content.Intent) = done.countDown()
        }
        com.melvodor.libnakamap.utils.NakamapBroadcastManager.registerLocalReceiver(app, receiver,
                LocalNotificationUtil.ACTION_REFRESH_NOTIFICATION)
        LocalNotificationUtil.updateNumUnreadMentionNotificationFromServer(app, user, 0, null)
        // Up to 50 rounds of idling the main looper and waiting 100 ms, about five seconds in all.
        // If no broadcast arrives, the loop simply ends and the stored count is read anyway.
        for (i in 0 until 50) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            if (done.await(100, TimeUnit.MILLISECONDS)) break
        }
        com.melvodor.libnakamap.utils.NakamapBroadcastManager.unregisterLocalReceiver(app, receiver)
        return LocalNotificationUtil.getNumUnreadMentionNotifications()
    }

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(app)
        TransactionDatastore.init(app)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun repliesAndNamesCountUntilRead() {
        val ann = signUp("Ann")
        val bob = signUp("Bob")
        val group = call<APIRes.PostGroups> {
            API.postGroups(DefaultRequestParamsBuilder.of(ann).build().apply { put("name", "Climbers") }, it)
        }.uid
        call<APIRes.PostGroupJoinWithGroupUid> {
            API.postGroupJoinWithGroupUidV2(PostGroupJoinWithGroupUidV2ParamsBuilder.of(bob, group).build(), it)
        }
        val mine = post(ann, group, "anyone up for Saturday?")
        // A reply to her own chat; the 0 below shows it does not count.
        post(ann, group, "I reply to myself", mine)
        assertEquals(0, unreadCount(ann))

        post(bob, group, "me!", mine)
        post(bob, group, "@Ann bring the rope")
        post(bob, group, "no one named here")
        // Counts Bob's reply to Ann's chat and the "@Ann" chat, but not the chat naming no one: 2
        // in all.
        assertEquals(2, unreadCount(ann))
        // Bob's chats are his own and none names him, so his count stays 0.
        assertEquals(0, unreadCount(bob))

        // Moves Ann's read mark forward, so the next count from the server is 0.
        LocalNotificationUtil.updateLastReadNotificationMentionTime(ann)
        assertEquals(0, unreadCount(ann))
    }
}
