/*
 * Connects an Agora signaling client to in-app local broadcasts for group voice chat. Outgoing
 * actions go from the send methods through messageChannelSend and valuesForGroup, which build a
 * JSON envelope and post it to a group channel. Incoming callbacks from the signaling client
 * become local broadcasts under one action name. Receivers registered with applyReceiver decode
 * those broadcasts with getControlType and getParticipantInfoForIntent. One shared instance holds
 * the signaling client and the participant id that sendMessageForJoin records, so callers obtain
 * the instance and log in before sending.
 */
package com.melvodor.libnakamap

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.model.entity.VoiceChatVoiceStamp
import com.melvodor.libnakamap.utils.JSONUtil
import com.melvodor.libnakamap.value.UserValue

import io.agora.AgoraAPIOnlySignal
import io.agora.NativeAgoraAPI

import org.json.JSONObject

import timber.log.Timber

import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so getInstance is the only way to build one, and the init block
 * wires the signaling callbacks during construction.
 */
class SignalingHandler private constructor(private var application: Application, private val agoraAppId: String) {

    companion object {
        const val MY_PARTICIPANT_ID = 0
        const val VOICE_CHAT_VERSION = 1

        private var instance: SignalingHandler? = null

        /**
         * The first call creates the instance. Later calls return that same instance and ignore
         * the application and app id they are given.
         */
        @JvmStatic
        @Throws(UnsatisfiedLinkError::class, NoClassDefFoundError::class)
        fun getInstance(application: Application, agoraAppId: String): SignalingHandler {
            if (instance == null) {
                instance = SignalingHandler(application, agoraAppId)
            }
            return instance ?: throw NullPointerException()
        }

        const val BROADCAST_NAME_FOR_SIGNALING_CONTROL = "broadcast_name_for_signaling_control"
        const val BROADCASTING_MESSAGE_VALUE_FOR_JOIN = "join"
        const val BROADCASTING_MESSAGE_VALUE_FOR_LEAVE = "leave"
        const val BROADCASTING_MESSAGE_VALUE_FOR_KICK = "kick"
        const val BROADCASTING_MESSAGE_VALUE_FOR_MIC_ON = "mic_on"
        const val BROADCASTING_MESSAGE_VALUE_FOR_MIC_OFF = "mic_off"
        const val BROADCASTING_MESSAGE_VALUE_FOR_SOUND_ON = "sound_on"
        const val BROADCASTING_MESSAGE_VALUE_FOR_SOUND_OFF = "sound_off"
        const val BROADCASTING_MESSAGE_VALUE_FOR_VOICE_STAMP = "voice_stamp"
        const val BROADCASTING_MESSAGE_VALUE_FOR_PRESENCE = "presence"
        const val BROADCASTING_LOGIN_KEY = "broadcasting_login_key"
        const val BROADCASTING_LOGIN_FAILED_KEY = "broadcasting_login_failed_key"
        const val BROADCASTING_SIGNALING_MESSAGE_KEY = "broadcasting_signaling_message_key"

        const val BROADCASTING_TAG_FOR_TYPE = "type"

        const val BROADCASTING_TAG_FOR_VOICE_CHAT_VERSION = "voice_chat_version"

        const val BROADCASTING_TAG_FOR_INFO = "info"
        const val BROADCASTING_TAG_FOR_CHAT_ID = "chat_id"
        const val BROADCASTING_TAG_FOR_GROUP_UID = "group_uid"

        const val BROADCASTING_TAG_FOR_PARTICIPANT = "participant"
        const val BROADCASTING_TAG_FOR_PARTICIPANT_ID = "id"
        const val BROADCASTING_TAG_FOR_PARTICIPANT_ICON = "icon"
        const val BROADCASTING_TAG_FOR_PARTICIPANT_UID = "uid"
        const val BROADCASTING_TAG_FOR_PARTICIPANT_NAME = "name"

        const val BROADCASTING_TAG_FOR_VOICE_STAMP = "voice_stamp"
        const val BROADCASTING_TAG_FOR_VOICE_STAMP_SOUND_INDEX = "sound_index"
        const val BROADCASTING_TAG_FOR_VOICE_STAMP_CODE = "code"
        const val BROADCASTING_TAG_FOR_VOICE_STAMP_TEXT = "text"

        /**
         * Receivers only hear broadcasts sent by this class's broadcast methods, because those and
         * this filter use the same action name.
         */
        @JvmStatic
        fun applyReceiver(context: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    receiver,
                    IntentFilter(BROADCAST_NAME_FOR_SIGNALING_CONTROL)
            )
        }

        @JvmStatic
        fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }

        /**
         * The checks run in this order: the login flag, then the login-failed flag, then the JSON
         * message. An intent carrying both flags reads as Login. A missing or empty message gives
         * Invalid, while malformed JSON makes JSONObject throw a JSONException.
         */
        @JvmStatic
        fun getControlType(intent: Intent): ControlType {
            if (intent.getBooleanExtra(BROADCASTING_LOGIN_KEY, false)) return ControlType.Login
            if (intent.getBooleanExtra(BROADCASTING_LOGIN_FAILED_KEY, false)) return ControlType.LoginFail

            val messageValue = intent.getStringExtra(BROADCASTING_SIGNALING_MESSAGE_KEY)
            if (TextUtils.isEmpty(messageValue)) return ControlType.Invalid

            val json = JSONObject(messageValue)

            // Types not listed here, including "presence", map to Invalid. For example,
            // {"type":"kick",...} gives Kick.
            return when (json.optString(BROADCASTING_TAG_FOR_TYPE, null)) {
                BROADCASTING_MESSAGE_VALUE_FOR_JOIN -> ControlType.Join
                BROADCASTING_MESSAGE_VALUE_FOR_LEAVE -> ControlType.Leave
                BROADCASTING_MESSAGE_VALUE_FOR_KICK -> ControlType.Kick
                BROADCASTING_MESSAGE_VALUE_FOR_MIC_ON -> ControlType.MicOn
                BROADCASTING_MESSAGE_VALUE_FOR_MIC_OFF -> ControlType.MicOff
                BROADCASTING_MESSAGE_VALUE_FOR_SOUND_ON -> ControlType.SoundOn
                BROADCASTING_MESSAGE_VALUE_FOR_SOUND_OFF -> ControlType.SoundOff
                BROADCASTING_MESSAGE_VALUE_FOR_VOICE_STAMP -> ControlType.VoiceStamp
                else -> ControlType.Invalid
            }
        }

        /**
         * This returns the "info" object that valuesForGroup builds, which holds "participant",
         * "chat_id", "group_uid" and any extra keys. If that object cannot be read, the error is
         * logged and null is returned.
         */
        @JvmStatic
        fun getParticipantInfoForIntent(intent: Intent): JSONObject? {
            val json = intent.getStringExtra(BROADCASTING_SIGNALING_MESSAGE_KEY)
            val avoidNull = JSONObject(json)
            return JSONUtil.getJSONObject(avoidNull, BROADCASTING_TAG_FOR_INFO)
                    ?: Timber.e(NakamapException.Error("can't parse participant info: $json")).let { null }
        }
    }

    enum class ControlType {
        Invalid,
        Login,
        LoginFail,
        Join,
        Leave,
        Kick,
        MicOn,
        MicOff,
        SoundOn,
        SoundOff,
        VoiceStamp
    }

    /**
     * Callers use this through the send methods, login, logout and isLogin.
     */
    private var signal: AgoraAPIOnlySignal
    /**
     * This stays 0 until sendMessageForJoin sets it. Every later outgoing message carries it as
     * the participant "id" string.
     */
    private var myParticipantId = 0
    /**
     * This value is written into every outgoing envelope as "voice_chat_version".
     */
    private val voiceChatVersion = 1

    init {
        val agoraOnlySignal = AgoraAPIOnlySignal.getInstance(application, agoraAppId)
        signal = agoraOnlySignal
        signal.callbackSet(object : NativeAgoraAPI.CallBack() {
            override fun onLoginSuccess(uid: Int, fd: Int) {
                broadcastLogin()
            }

            override fun onLoginFailed(err: Int) {
                broadcastLoginFailed()
            }

            // The raw channel message text is broadcast unchanged, so receivers parse the same
            // JSON that valuesForGroup produced on the sending device.
            override fun onMessageChannelReceive(channelID: String, account: String, uid: Int, msg: String) {
                broadcastMessage(msg)
            }

            // A leave message is built locally, with an empty room and channel and the leaving
            // account as "uid". The participant id, icon and name in it come from this device's
            // own state and current user.
            override fun onChannelUserLeaved(account: String, uid: Int) {
                val value = valuesForGroup(BROADCASTING_MESSAGE_VALUE_FOR_LEAVE, "", "", account)
                broadcastMessage(value.toString())
            }
        })
    }

    private fun getCurrentUser(): UserValue {
        return AccountDatastore.getCurrentUser()
    }

    /**
     * The client reports its online state as an int, and any nonzero value counts as logged in.
     */
    fun isLogin(): Boolean {
        return signal.isOnline() != 0
    }

    fun groupJoin(groupChannel: String) { signal.channelJoin(groupChannel) }

    /**
     * The id is stored before sending, so the join message and all later messages carry it.
     */
    fun sendMessageForJoin(participantId: Int, roomId: String, groupChannel: String) {
        myParticipantId = participantId
        messageChannelSend(BROADCASTING_MESSAGE_VALUE_FOR_JOIN, roomId, groupChannel)
    }

    fun sendMessageForLeave(roomId: String, groupChannel: String) {
        messageChannelSend(BROADCASTING_MESSAGE_VALUE_FOR_LEAVE, roomId, groupChannel)
    }

    fun sendMessageForKick(roomId: String, groupChannel: String) {
        messageChannelSend(BROADCASTING_MESSAGE_VALUE_FOR_KICK, roomId, groupChannel)
    }

    fun sendMessageForMicSetting(on: Boolean, roomId: String, groupChannel: String) {
        messageChannelSend(if (on) {
            BROADCASTING_MESSAGE_VALUE_FOR_MIC_ON
        } else {
            BROADCASTING_MESSAGE_VALUE_FOR_MIC_OFF
        }, roomId, groupChannel)
    }

    fun sendMessageForSpeakerSetting(on: Boolean, roomId: String, groupChannel: String) {
        messageChannelSend(if (on) {
            BROADCASTING_MESSAGE_VALUE_FOR_SOUND_ON
        } else {
            BROADCASTING_MESSAGE_VALUE_FOR_SOUND_OFF
        }, roomId, groupChannel)
    }

    /**
     * The stamp's map is nested under "voice_stamp" inside "info", where jsonObjectFrom turns it
     * into a JSON object.
     */
    fun sendMessageForVoiceStamp(voiceStamp: VoiceChatVoiceStamp.WithSound, roomId: String, groupChannel: String) {
        messageChannelSend(
                BROADCASTING_MESSAGE_VALUE_FOR_VOICE_STAMP,
                roomId,
                groupChannel,
                mapOf(BROADCASTING_TAG_FOR_VOICE_STAMP to voiceStamp.toMap())
        )
    }

    /** Tells the group's channel that this user is looking at it, with the icon to show. */
    fun sendMessageForPresence(groupChannel: String, icon: String) {
        // The room id is empty here, so "chat_id" is sent as "", and the icon is added to "info"
        // next to the participant block.
        messageChannelSend(BROADCASTING_MESSAGE_VALUE_FOR_PRESENCE, "", groupChannel, mapOf(BROADCASTING_TAG_FOR_PARTICIPANT_ICON to icon))
    }

    /**
     * The current user's uid is used as the signaling account name.
     */
    fun login(token: String) {
        signal.login(agoraAppId, getCurrentUser().uid, token, 0, "")
    }

    fun logout() {
        signal.logout()
    }

    /**
     * The envelope uses the current user's uid. The room id is also passed as the client's third
     * send argument.
     */
    private fun messageChannelSend(type: String, roomId: String, groupChannel: String, infoExtra: Map<String, Any> = emptyMap()) {
        val value = valuesForGroup(type, roomId, groupChannel, getCurrentUser().uid, infoExtra)
        signal.messageChannelSend(groupChannel, value.toString(), roomId)
    }

    /**
     * Example: type "mic_on", room "r1", channel "g1" and participant id 3 give
     * {"type":"mic_on","info":{"participant":{"id":"3","uid":u,"icon":i,"name":n},"chat_id":"r1","group_uid":"g1"},"voice_chat_version":1}.
     */
    private fun valuesForGroup(type: String, roomId: String, groupChannel: String, uid: String, infoExtra: Map<String, Any> = emptyMap()): JSONObject {
        val participantValues = listOf(
                BROADCASTING_TAG_FOR_PARTICIPANT_ID to myParticipantId.toString(),
                BROADCASTING_TAG_FOR_PARTICIPANT_UID to uid,
                BROADCASTING_TAG_FOR_PARTICIPANT_ICON to getCurrentUser().icon,
                BROADCASTING_TAG_FOR_PARTICIPANT_NAME to getCurrentUser().name
        ).toMap()

        val values = listOf(
                BROADCASTING_TAG_FOR_TYPE to type,
                BROADCASTING_TAG_FOR_INFO to (mapOf(BROADCASTING_TAG_FOR_PARTICIPANT to participantValues, BROADCASTING_TAG_FOR_CHAT_ID to roomId, BROADCASTING_TAG_FOR_GROUP_UID to groupChannel) + infoExtra),
                BROADCASTING_TAG_FOR_VOICE_CHAT_VERSION to voiceChatVersion)

        return jsonObjectFrom(values.toMap())
    }

    // Nested maps are converted to JSONObject recursively before building the outer object
    private fun jsonObjectFrom(map: Map<*, *>): JSONObject {
        // Only Map values are converted, and lists or other values are passed to JSONObject as
        // they are.
        val good = map.mapValues { v -> if (v.value is Map<*, *>) jsonObjectFrom(v.value as Map<*, *>) else v.value }
        return JSONObject(good)
    }

    /**
     * Here and in the two methods below, each broadcast carries exactly one extra, which is the
     * one getControlType checks for.
     */
    private fun broadcastLogin() {
        val intent = Intent(BROADCAST_NAME_FOR_SIGNALING_CONTROL).also {
            it.putExtra(BROADCASTING_LOGIN_KEY, true)
        }
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    private fun broadcastLoginFailed() {
        val intent = Intent(BROADCAST_NAME_FOR_SIGNALING_CONTROL).also {
            it.putExtra(BROADCASTING_LOGIN_FAILED_KEY, true)
        }
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    private fun broadcastMessage(message: String) {
        val intent = Intent(BROADCAST_NAME_FOR_SIGNALING_CONTROL).also {
            it.putExtra(BROADCASTING_SIGNALING_MESSAGE_KEY, message)
        }
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }
}
