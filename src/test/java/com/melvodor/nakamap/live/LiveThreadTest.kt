/*
 * Runs one live from start to stop against the stub server, with each step done through API calls
 * wrapped by call and checked through the live as each user reads it. The viewer's callback turns
 * each channel message into its event type and adds it to heard, and awaitMain waits until the
 * expected type appears. The order matters: the viewer is on the channel before the host sends
 * anything, and the host waits for Signaling login before sending start.
 */
package com.melvodor.nakamap.live

import com.melvodor.libnakamap.live.LiveSignalingHandler.EventType
import com.melvodor.libnakamap.live.LiveSignalingHandler.LiveSignalCallback
import com.melvodor.libnakamap.live.LiveThreadSignalingHandler
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.LiveValue
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.live.stream.Signaling
import com.melvodor.nakamap.utils.getLiveSignalingToken
import com.melvodor.nakamap.voice.VoiceLiveTestHelper
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.awaitMain
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.call
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.params
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/**
 * A host starts a live, an audience member joins and comments, the host stops and the audience
 * learns it from the live's channel.
 */
@RunWith(RobolectricTestRunner::class)
class LiveThreadTest {
    private lateinit var server: StubServer
    /**
     * The application context passed to both channel joins.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = VoiceLiveTestHelper.startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun hostStartsAudienceJoinsAndCommentsHostStops() {
        val host = VoiceLiveTestHelper.signUp("Host")
        val viewer = VoiceLiveTestHelper.signUp("Viewer")
        val groupUid = VoiceLiveTestHelper.group(host, viewer)
        call<APIRes.PostLives> { API.postLives(params(host, "group_uid" to groupUid, "message" to "Playing now", "type" to "shout"), it) }
        // The first chat the viewer gets for the group is taken as the live's chat.
        val chatId = call<APIRes.GetGroupChatV2> { API.getGroupChatV2(params(viewer, "uid" to groupUid), it) }.chats[0].id
        // The group and chat pair that names the live, spread into every live call.
        val live = arrayOf("group_uid" to groupUid, "chat_id" to chatId)
        // Reads the live as the given user, so status and participants reflect the server at the
        // moment of the call.
        fun liveOf(user: com.melvodor.libnakamap.value.UserValue): LiveValue =
                call<APIRes.GetLiveChat> { API.getLiveChat(params(user, *live), it) }.live
        assertEquals(LiveValue.STATUS_OFFAIR, liveOf(viewer).status)

        // The viewer's screen listens on the live's channel.
        VoiceLiveTestHelper.signIn(viewer, host)
        val heard = mutableListOf<EventType?>()
        LiveThreadSignalingHandler.registerLiveSignalCallback(object : LiveSignalCallback {
            // The JOIN that the test waits for comes through this path, so the viewer is known to
            // be on the channel before the host speaks.
            override fun onChannelJoined(chatId: String) = LiveThreadSignalingHandler.messageChannelJoinSend(chatId)
            override fun onMessageChannelReceive(chatId: String, account: String, msg: String) {
                heard.add(LiveSignalingMessageValue(JSONObject(msg)).type)
            }
            // A null entry marks a signaling error, and it never matches any awaited event type.
            override fun onSignalingError() { heard.add(null) }
        })
        LiveThreadSignalingHandler.channelJoin(chatId, app, AgoraConfig.agoraAppId, ::getLiveSignalingToken)
        awaitMain { EventType.JOIN in heard }

        // The host goes on air: the server and the channel say so.
        call<APIRes.PostLiveStart> { API.postLiveStart(params(host, *live), it) }
        Signaling.channelJoin(chatId, app, AgoraConfig.agoraAppId, ::getLiveSignalingToken)
        // The host sends live start only after Signaling reports it is logged in.
        awaitMain { Signaling.isLogin() }
        Signaling.messageLiveStartSend(chatId)
        awaitMain { EventType.LIVE_START in heard }
        // The server also shows the live on air, read as the viewer.
        assertEquals(LiveValue.STATUS_ONAIR, liveOf(viewer).status)

        // The viewer joins and comments; the host sees both.
        call<APIRes.PostLiveJoin> { API.postLiveJoin(params(viewer, *live), it) }
        call<APIRes.PostLiveComments> { API.postLiveComments(params(viewer, "message" to "Nice!", *live), it) }
        // As the host sees it, the live's participants are the viewer alone.
        assertEquals(listOf(viewer.uid), liveOf(host).participants.map { it.uid })
        val comments = call<APIRes.GetLiveComments> { API.getLiveComments(params(host, "count" to "20", *live), it) }
        assertEquals(listOf("Nice!"), comments.comments.map { it.message })
        // The comment list's "to" names the live's own chat.
        assertEquals(chatId, comments.to.id)

        // The host stops: the viewer hears live_stop and the server shows the live off air.
        call<APIRes.PostLiveStop> { API.postLiveStop(params(host, *live), it) }
        Signaling.messageLiveStopSend(chatId)
        awaitMain { EventType.LIVE_STOP in heard }
        assertEquals(LiveValue.STATUS_OFFAIR, liveOf(viewer).status)
        // After the stop the participant list is empty again.
        assertEquals(emptyList<String>(), liveOf(viewer).participants.map { it.uid })
    }
}
