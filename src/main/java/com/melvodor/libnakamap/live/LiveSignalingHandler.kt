/*
 * Wraps an Agora signaling-only client so subclasses can join one live chat channel and broadcast
 * JSON events to it. channelJoin stores the chat id, then joins at once if logged in; otherwise it
 * fetches a uid and token through the caller's getToken, logs in (creating the client on first
 * use), and joins from onLoginSuccess. Client callbacks update isChannelJoined and pass joins,
 * received messages and errors to the one registered LiveSignalCallback.
 */
package com.melvodor.libnakamap.live

import android.content.Context

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.UserValue

import io.agora.AgoraAPIOnlySignal
import io.agora.NativeAgoraAPI

import org.json.JSONObject

import timber.log.Timber

abstract class LiveSignalingHandler {
	companion object {
		const val LIVE_SIGNALING_MESSAGE_KEY_TYPE = "type"
		const val LIVE_SIGNALING_MESSAGE_KEY_INFO = "info"
		const val LIVE_SIGNALING_MESSAGE_KEY_VERSION = "version"
		const val LIVE_SIGNALING_MESSAGE_KEY_USER = "uid"
		const val LIVE_SIGNALING_MESSAGE_KEY_ICON = "icon"
		const val LIVE_SIGNALING_MESSAGE_KEY_SENDER = "sender"
		const val LIVE_SIGNALING_MESSAGE_KEY_VOICE_STAMP = "voice_stamp"
		const val LIVE_SIGNALING_MESSAGE_KEY_VOICE_STAMP_SOUND_INDEX = "sound_index"
		const val LIVE_SIGNALING_MESSAGE_KEY_VOICE_STAMP_CODE = "code"
		const val LIVE_SIGNALING_MESSAGE_KEY_VOICE_STAMP_TEXT = "text"
		const val LIVE_SIGNALING_MESSAGE_KEY_LIVE_INFORMATION = "live_information"
		const val LIVE_SIGNALING_MESSAGE_KEY_LIVE_INFORMATION_VOICE_STAMP_ALLOWED = "voice_stamp_allowed"
		const val LIVE_SIGNALING_MESSAGE_KEY_LIVE_INFORMATION_NUM_VOICE_STAMP = "num_voice_stamps"
	}

	protected lateinit var agoraAppId: String
	private lateinit var signal: AgoraAPIOnlySignal
	protected var isChannelJoined = false
	/**
	 * Guards the lateinit signal: isLogin checks this flag first, so the client is not read before
	 * initialize has set it.
	 */
	private var isInitializeFinish = false
	/**
	 * Channel to join once login succeeds; channelLeave clears it so a later login does not
	 * rejoin.
	 */
	private var chatId: String? = null

	interface LiveSignalCallback {
		fun onChannelJoined(chatId: String)
		fun onMessageChannelReceive(chatId: String, account: String, msg: String)
		fun onSignalingError()
	}

	private var liveSignalCallback: LiveSignalCallback? = null

	protected val currentUser: UserValue
		get() = AccountDatastore.getCurrentUser()

	/**
	 * The client counts as online when isOnline returns nonzero.
	 */
	fun isLogin(): Boolean {
		return isInitializeFinish && signal.isOnline() != 0
	}

	private fun initialize(application: Context, agoraAppId: String) {
		this.agoraAppId = agoraAppId
		signal = AgoraAPIOnlySignal.createInstance(application, agoraAppId)
		signal.callbackSet(object : NativeAgoraAPI.CallBack() {
			override fun onLoginSuccess(uid: Int, fd: Int) {
				// Joins the channel requested before login finished; if channelLeave ran in the
				// meantime, chatId is null and nothing is joined.
				chatId?.let {
					channelJoin(it)
				}
			}

			override fun onLoginFailed(ecode: Int) {
				Timber.d("onLoginFailed: errorCode=$ecode")
				onSignalingError()
			}

			override fun onChannelJoined(channelID: String?) {
				isChannelJoined = true
				liveSignalCallback?.onChannelJoined(channelID!!)
			}

			override fun onChannelJoinFailed(channelID: String?, ecode: Int) {
				Timber.d("onChannelJoinFailed: channelID=$channelID errorCode=$ecode")
				onSignalingError()
			}

			override fun onMessageChannelReceive(channelID: String, account: String, uid: Int, msg: String) {
				liveSignalCallback?.onMessageChannelReceive(channelID, account, msg)
			}

			override fun onMessageSendError(messageID: String?, ecode: Int) {
				super.onMessageSendError(messageID, ecode)
				Timber.d("onMessageSendError: messageID=$messageID errorCode=$ecode")
			}

			override fun onError(name: String?, ecode: Int, desc: String?) {
				super.onError(name, ecode, desc)
				Timber.d("onError: name=$name ecode=$ecode desc=$desc")
			}
		})
		isInitializeFinish = true
	}

	/**
	 * initialize runs only on the first call; later calls reuse the client and only log in again.
	 */
	private fun login(context: Context, agoraAppId: String, uid: String, signalingToken: String) {
		if (!isInitializeFinish) {
			initialize(context, agoraAppId)
		}
		signal.login(agoraAppId, uid, signalingToken, 0, "")
	}

	fun registerLiveSignalCallback(callback: LiveSignalCallback) {
		liveSignalCallback = callback
	}

	fun releaseLiveSignalCallback() {
		liveSignalCallback = null
	}

	private fun channelJoin(chatId: String) {
		signal.channelJoin(chatId)
	}

	/**
	 * getToken must call its first lambda with uid and token on success, or its second on failure,
	 * which is reported as a signaling error.
	 */
	fun channelJoin(chatId: String, application: Context, liveAppId: String, getToken: (Context, (String, String) -> Unit, () -> Unit) -> Unit) {
		this.chatId = chatId
		if (isLogin()) {
			channelJoin(chatId)
		} else {
			getToken(application, { uid, signalingToken ->
				login(application, liveAppId, uid, signalingToken)
			}, {
				onSignalingError()
			})
		}
	}

	fun channelLeave(chatId: String) {
		this.chatId = null
		// Sends a leave only after a confirmed join; the chatId argument is not compared with the
		// stored one.
		if (isChannelJoined) {
			signal.channelLeave(chatId)
			isChannelJoined = false
		}
	}

	/**
	 * Example: STAY gives {type: "stay", info: {sender: {uid, icon}}, version: 1}; infoExtra
	 * entries are merged into info and, added last, override a sender key.
	 */
	protected fun messageChannelSend(chatId: String, eventType: EventType, infoExtra: Map<String, Any> = emptyMap()) {
		val sender = with(currentUser) {
			JSONObject(mapOf(
				LIVE_SIGNALING_MESSAGE_KEY_USER to uid,
				LIVE_SIGNALING_MESSAGE_KEY_ICON to icon
			))
		}
		val info = JSONObject(mapOf(
			LIVE_SIGNALING_MESSAGE_KEY_SENDER to sender
		) + infoExtra)
		val json = JSONObject(mapOf(
			LIVE_SIGNALING_MESSAGE_KEY_TYPE to eventType.type,
			LIVE_SIGNALING_MESSAGE_KEY_INFO to info,
			LIVE_SIGNALING_MESSAGE_KEY_VERSION to 1
		))
		signal.messageChannelSend(chatId, json.toString(), "")
	}

	/**
	 * Resets the join flag so channelLeave skips sending a leave for a failed channel.
	 */
	private fun onSignalingError() {
		isChannelJoined = false
		liveSignalCallback?.onSignalingError()
	}

	enum class EventType(val type: String) {
		JOIN("join"),
		STAY("stay"),
		LIVE_START("live_start"),
		STREAMING("streaming"),
		LIVE_STOP("live_stop"),
		VOICE_STAMP("voice_stamp"),
		LIVE_INFORMATION("live_information");

		companion object {
			/**
			 * Returns null for null input or an unmatched string; valueOfType("stay") gives STAY.
			 */
			fun valueOfType(typeOrNull: String?): EventType? {
				typeOrNull ?: return null
				return values().firstOrNull { it.type == typeOrNull }
			}
		}
	}
}
