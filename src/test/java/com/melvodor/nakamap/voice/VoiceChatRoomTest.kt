/*
 * Runs a two-user voice room against a StubServer. Room state is changed through the voice chat
 * API, while join, mute and leave notices travel over the signaling channel named after the group.
 * Ann uses the app's SignalingHandler, whose broadcasts are collected in heard as a control type
 * and a participant uid. Ben uses a bare AgoraAPIOnlySignal, as a second device would. Each step
 * changes the room on the server and then waits for the matching signal.
 */
package com.melvodor.nakamap.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melvodor.libnakamap.SignalingHandler
import com.melvodor.libnakamap.SignalingHandler.ControlType
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.awaitMain
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.call
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.params
import io.agora.AgoraAPIOnlySignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/**
 * Two users in one voice room: the server keeps the room, the group's signaling channel tells the
 * members who joins, mutes and leaves.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceChatRoomTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = VoiceLiveTestHelper.startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Fails unless participantsCount equals the length of the returned list, so every participants
     * lookup also checks the count.
     */
    private fun participants(params: Map<String, String>): List<VoiceChatParticipantValue> =
            call<APIRes.GetVoiceChatParticipants> { API.getVoiceChatParticipants(HashMap(params), it) }
                    .also { assertEquals(it.participantsCount, it.participants.size) }.participants

    @Test
    fun twoUsersJoinSeeEachOtherMuteAndLeave() {
        val ann = VoiceLiveTestHelper.signUp("Ann")
        val ben = VoiceLiveTestHelper.signUp("Ben")
        val groupUid = VoiceLiveTestHelper.group(ann, ben)
        // Ann creates a normal voice thread, and Ben reads it back as the group's first chat. Its
        // id and the group uid name the room in every later call.
        call<APIRes.PostVoiceChats> { API.postVoiceChats(params(ann, "group_uid" to groupUid, "message" to "Talk?", "type" to "normal"), it) }
        val thread: ChatValue = call<APIRes.GetGroupChatV2> { API.getGroupChatV2(params(ben, "uid" to groupUid), it) }.chats[0]
        assertEquals("Talk?", thread.message)
        val room = mapOf("group_uid" to groupUid, "chat_id" to thread.id)

        // Ann, the signed-in account, connects and joins the group's signaling channel.
        VoiceLiveTestHelper.signIn(ann, ben)
        val heard = mutableListOf<Pair<ControlType, String?>>()
        // The receiver is applied before login, so the Login broadcast is not missed.
        SignalingHandler.applyReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val type = SignalingHandler.getControlType(intent)
                // Login notices are stored with a null uid. Other types take the uid from the
                // participant object, or null when that object is absent.
                heard.add(type to if (type == ControlType.Login) null
                        else SignalingHandler.getParticipantInfoForIntent(intent)?.optJSONObject("participant")?.optString("uid"))
            }
        })
        val handler = SignalingHandler.getInstance(app, AgoraConfig.agoraAppId)
        val annConnect = call<APIRes.PostConnectVoiceChat> { API.postConnectVoiceChat(params(ann, *room.toList().toTypedArray()), it) }
        assertEquals(listOf(ann.uid), annConnect.participants.map { it.uid })
        // The join message below announces this key answer's uid; the signaling login uses a
        // separate token.
        val annKey = call<APIRes.GetAgoraVoiceChannelKey> { API.getAgoraVoiceChannelKey(params(ann, *room.toList().toTypedArray()), it) }
        handler.login(call<APIRes.GetAgoraSignalingToken> { API.getAgoraSignalingToken(params(ann), it) }.signalingToken)
        // Joining waits for both the handler's own login flag and a received Login broadcast.
        awaitMain { handler.isLogin() && heard.any { it.first == ControlType.Login } }
        handler.groupJoin(groupUid)
        // The join message carries annKey.uid, and the wait below expects Ann's uid back from the
        // channel.
        handler.sendMessageForJoin(annKey.uid, thread.id, groupUid)
        awaitMain { heard.contains(ControlType.Join to ann.uid) }

        // Ben connects from his device: both see both.
        val benSignal = AgoraAPIOnlySignal.createInstance(app, AgoraConfig.agoraAppId)
        benSignal.login(AgoraConfig.agoraAppId, ben.uid, "token", 0, "")
        benSignal.channelJoin(groupUid)
        // Ben joins the channel but sends no join message; he enters the room only through this
        // connect call.
        call<APIRes.PostConnectVoiceChat> { API.postConnectVoiceChat(params(ben, *room.toList().toTypedArray()), it) }
        // Participants come back in join order, and both users see the same list, with names.
        assertEquals(listOf(ann.uid, ben.uid), participants(params(ann, *room.toList().toTypedArray())).map { it.uid })
        assertEquals(listOf("Ann", "Ben"), participants(params(ben, *room.toList().toTypedArray())).map { it.name })

        // Ann mutes her mic and speaker: the room keeps it, and the channel tells everyone.
        call<APIRes.Success> { API.postVoiceChatMicSetting(params(ann, "on" to "0", *room.toList().toTypedArray()), it) }
        call<APIRes.Success> { API.postVoiceChatSpeakerSetting(params(ann, "on" to "0", *room.toList().toTypedArray()), it) }
        handler.sendMessageForMicSetting(false, thread.id, groupUid)
        handler.sendMessageForSpeakerSetting(false, thread.id, groupUid)
        // Only SoundOff, sent last, is waited for; MicOff is then expected to have arrived
        // already.
        awaitMain { heard.contains(ControlType.SoundOff to ann.uid) }
        assertTrue(heard.contains(ControlType.MicOff to ann.uid))
        val muted = participants(params(ben, *room.toList().toTypedArray())).first { it.uid == ann.uid }
        assertFalse(muted.mic || muted.speaker)

        // Ben leaves: the room and the channel both drop him.
        call<APIRes.Success> { API.postDisconnectVoiceChat(params(ben, *room.toList().toTypedArray()), it) }
        // The Leave notice awaited below follows Ben leaving the signaling channel.
        benSignal.channelLeave(groupUid)
        awaitMain { heard.contains(ControlType.Leave to ben.uid) }
        assertEquals(listOf(ann.uid), participants(params(ann, *room.toList().toTypedArray())).map { it.uid })
    }
}
