/*
 * Runs a voice chat session for one group chat as a foreground service, joining an RTC channel
 * through VoiceManager while a SignalingHandler relays join, leave, mic, speaker, kick and voice
 * stamp messages to other participants. onCreate builds the floating control view and reads the
 * ping interval. onStartCommand reads the group and chat from intent extras, starts group event
 * streaming, logs into signaling if needed and then posts the connect request that leads to
 * joining the channel. User actions arrive as broadcasts from the floating view and the
 * notification and go through dispatchOnReceive, while signaling broadcasts go through
 * dispatchOnSignalingReceive. The mic and speaker flags are shared state kept in step across the
 * server, the RTC engine, signaling and the notification, and onDestroy tears all of this down,
 * sending leave and disconnect only when onStartCommand had set things up.
 */
package com.melvodor.nakamap.voice

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.melvodor.libnakamap.RtcEventListener
import com.melvodor.libnakamap.SignalingHandler
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.model.entity.VoiceChatVoiceStamp
import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.libnakamap.model.entity.VoiceStampKind
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder
import com.melvodor.libnakamap.utils.JSONUtil
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.GroupStreamValue
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.libnakamap.voice.VoiceChatBroadcaster
import com.melvodor.libnakamap.voice.VoiceManager
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.setting.RequestGrantPermissionActivity
import com.melvodor.nakamap.application.LobiActivityLifecycleCallbacks
import com.melvodor.nakamap.application.NakamapApplication
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.executor.LobiTaskExecutor
import com.melvodor.nakamap.model.firebase.remoteconfig.RemoteConfig
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.net.groupevent.DisconnectReason
import com.melvodor.nakamap.net.groupevent.GroupEventManager
import com.melvodor.nakamap.net.groupevent.GroupEventWithUnregisterListener
import com.melvodor.nakamap.notification.NotificationChannelRegister
import com.melvodor.nakamap.pref.VoiceChatPrefManager
import com.melvodor.nakamap.utils.PermissionUtil
import com.melvodor.nakamap.utils.getSignalingToken

import io.agora.rtc.IRtcEngineEventHandler

import java.util.HashMap

import kotlin.jvm.JvmStatic

import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as both the RTC engine's event listener and the app's foreground/background listener, so
 * both sets of callbacks reach the same instance that owns the channel state.
 */
class VoiceChatService: Service(), RtcEventListener, LobiActivityLifecycleCallbacks.OnMoveApplicationListener {

    /**
     * Static helpers that let activities and other components start, query and stop the service
     * without binding to it. They read the connection state from VoiceChatPrefManager rather than
     * from the running instance.
     */
    companion object {

        /**
         * Request codes passed to the permission flows in startConnect and read back in
         * confirmPermission to tell the microphone grant from the overlay grant.
         */
        private const val REQUEST_CODE_GRANT_VOICECHAT_PERMISSION = 1
        private const val REQUEST_CODE_GRANT_FLOATING_PERMISSION_FOR_VOICE_CHAT = 2

        /**
         * Distinct ids. The first is the id of the single foreground notification, which later
         * notify calls replace in place. The others serve as PendingIntent request codes, so each
         * notification action keeps its own PendingIntent.
         */
        const val VOICE_CHAT_SERVICE_NOTIFICATION_ID = 20190109
        const val VOICE_CHAT_SERVICE_NOTIFICATION_PREPARING_ID = 20190110
        const val VOICE_CHAT_SERVICE_NOTIFICATION_ROUTE_TO_APP_ID = 20190111
        const val VOICE_CHAT_SERVICE_NOTIFICATION_HANGUP_ID = 20190112
        const val VOICE_CHAT_SERVICE_NOTIFICATION_MIC_ID = 20190113
        const val VOICE_CHAT_SERVICE_NOTIFICATION_SOUND_ID = 20190114

        /**
         * Intent extra keys read in onStartCommand and also written into the intents that reopen
         * VoiceChatActivity from the notification.
         */
        const val EXTRA_STREAM_HOST = "streamHost"
        const val EXTRA_GROUP_UID = "groupUid"
        const val EXTRA_GROUP_NAME = "groupName"
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_CHANNEL_ID = "channelId"

        /**
         * Shared across the process and created anew each time handleVoiceChat starts a session;
         * onJoinVoiceChatChannelError reaches it here to flag its error message for suppression.
         */
        var audioSourceChecker: VoiceChatAudioSourceChecker? = null

        /**
         * Scans every running service reported by ActivityManager and returns true as soon as one
         * has this class's name. The stop helpers and the control panel methods use it to skip
         * work when no session is active.
         */
        @JvmStatic
        fun isRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.getRunningServices(Integer.MAX_VALUE).forEach {
                if (VoiceChatService::class.java.name == it.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * Returns the channel id that onJoinChannelSuccess stores and onDestroy clears through
         * VoiceChatPrefManager.
         */
        @JvmStatic
        fun connectingChannel(context: Context): String {
            return VoiceChatPrefManager.getVoiceChatConnectionChannelId(context)
        }

        /**
         * Asks the server for the connected group without its chats and saves the response. The
         * service stops only when the saved group is flagged as having its chats deleted and its
         * uid matches the stored group uid. A null group or any other response leaves the session
         * running.
         */
        @JvmStatic
        fun stopServiceIfGroupRemoved(context: Context) {
            if (!isRunning(context)) {
                return
            }

            API.getGroupV2(
                    GetGroupV2ParamsBuilder.of(
                            VoiceChatPrefManager.getVoiceChatConnectionGroupUid(context),
                            AccountDatastore.getCurrentUser()
                    ).excludeChat().build(),
                    object : LobiAPICallback<APIRes.GetGroupV2>(context, false) {

                        override fun onResponse(response: APIRes.GetGroupV2) {
                            super.onResponse(response)
                            val group = TransactionDatastore.saveV2GroupConnectResponse(response)
                            if (group == null || !group.isChatsDeleted) {
                                return
                            }

                            // Compared against the stored uid, so a response for a different group
                            // cannot stop this session.
                            val serviceGroupUid = VoiceChatPrefManager.getVoiceChatConnectionGroupUid(context)
                            if (TextUtils.equals(serviceGroupUid, group.uid)) {
                                stopVoiceChatService(context)
                            }
                        }
                    }
            )

        }

        /**
         * Guarded by isRunning, so calling it when no session exists issues no stopService call.
         * Stopping ends in onDestroy, which performs the full teardown.
         */
        @JvmStatic
        fun stopVoiceChatService(context: Context) {
            if (!isRunning(context)) {
                return
            }
            context.stopService(Intent(context, VoiceChatService::class.java))
        }

        /**
         * Fetches replies to the stored chat and stops the session when that chat is found deleted
         * inside the group held in the local Realm store.
         */
        internal fun stopServiceIfChatRemoved(context: Context) {
            if (!isRunning(context)) {
                return
            }

            val groupUid = VoiceChatPrefManager.getVoiceChatConnectionGroupUid(context)
            val chatId = VoiceChatPrefManager.getVoiceChatConnectionChatId(context)
            val user = AccountDatastore.getCurrentUser()

            val params = HashMap<String, String>()
            APIUtil.setUserToken(params, user)
            params["uid"] = groupUid
            params["to"] = chatId

            API.getGroupChatReplies(params, object : LobiAPICallback<APIRes.GetGroupChatReplies>(context, false) {

                override fun onResponse(response: APIRes.GetGroupChatReplies) {
                    super.onResponse(response)
                    // The response names the chat it answered for; a reply for a different chat id
                    // is ignored.
                    if (!TextUtils.equals(response.targetChatId, chatId)) {
                        return
                    }
                    TransactionDatastore.executeRealmTransaction {
                        it.getGroup(groupUid)?.let {
                            val chats = it.chats[chatId]
                            // A chat missing from the group's chats map counts as not deleted, so
                            // only an entry whose deleted flag is set ends the session.
                            if (chats == null || !chats.deleted) {
                                return@let
                            }
                            stopVoiceChatService(context)
                        }
                    }
                }
            })
        }

        /**
         * The overlay permission comes first, then the microphone. Without the
         * draw-over-other-apps grant the user is sent to grant it with request code 2; with it,
         * the mic request opens with request code 1. confirmPermission continues the chain.
         */
        fun startConnect(activity: Activity) {
            if (PermissionUtil.isGrantedDrawOverlays(activity)) {
                RequestGrantPermissionActivity.startCheckPermissionActivity(
                        activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        R.string.lobi_voice_chat_grant_permission_for_mic_input,
                        REQUEST_CODE_GRANT_VOICECHAT_PERMISSION
                )
            } else {
                PermissionUtil.startRequestDrawOverlays(activity, REQUEST_CODE_GRANT_FLOATING_PERMISSION_FOR_VOICE_CHAT)
            }
        }

        /**
         * Must be called from the activity's result handling with the same request codes. For
         * example, when the overlay screen returns (code 2) with the overlay now granted, the mic
         * request opens; when that returns RESULT_OK (code 1), handleVoiceChat runs. A denied
         * overlay or a non-OK mic result ends the chain silently.
         */
        fun confirmPermission(activity: Activity, requestCode: Int, resultCode: Int) {
            when (requestCode) {
                REQUEST_CODE_GRANT_VOICECHAT_PERMISSION ->
                    if (resultCode == Activity.RESULT_OK) {
                        handleVoiceChat(activity)
                    }
                REQUEST_CODE_GRANT_FLOATING_PERMISSION_FOR_VOICE_CHAT ->
                    if (PermissionUtil.isGrantedDrawOverlays(activity)) {
                        RequestGrantPermissionActivity.startCheckPermissionActivity(
                                activity,
                                arrayOf(Manifest.permission.RECORD_AUDIO),
                                R.string.lobi_voice_chat_grant_permission_for_mic_input,
                                REQUEST_CODE_GRANT_VOICECHAT_PERMISSION
                        )
                    }
            }
        }

        /**
         * A second start while a session runs only shows a toast. Otherwise a fresh
         * VoiceChatAudioSourceChecker replaces any earlier one and begins listening on the
         * activity.
         */
        private fun handleVoiceChat(activity: Activity) {
            if (isRunning(activity)) {
                Toast.makeText(activity, R.string.lobi_voice_chat_starting, Toast.LENGTH_SHORT).show()
                return
            }

            audioSourceChecker = VoiceChatAudioSourceChecker()
            audioSourceChecker!!.listen(activity)
        }
    }

    /**
     * Lazy, so the system service is looked up on first use, which happens in setupController
     * during onCreate.
     */
    private val windowManager by lazy {
        getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Set from intent extras in onStartCommand; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chatId: String
    lateinit var groupUid: String
    lateinit var voiceManager: VoiceManager

    private lateinit var streamHost: String
    private lateinit var groupName: String
    private lateinit var channelId: String

    /**
     * Own mic and speaker state, true until joinVoiceChatChannel copies this user's flags from the
     * participant list. onJoinChannelSuccess applies them and the toggle methods flip them.
     */
    private var isMicAvailable = true
    private var isSpeakerAvailable = true
    /**
     * Label and icon for the mic and sound notification actions. The show*Resource methods set
     * them and updateNotificationManager reads them, so they must change before the notification
     * is rebuilt.
     */
    private lateinit var micNotificationText: String
    private lateinit var soundNotificationText: String
    @DrawableRes
    private var micDrawableResource: Int = R.drawable.icn_mic_toggle_on
    @DrawableRes
    private var soundDrawableResource: Int = R.drawable.icn_sound_toggle_on

    /**
     * Filled in onCreate from remote config; pingVoiceChatConnection refuses to run while it is
     * null.
     */
    private var pingVoiceChatConnectionInterval: Long? = null
    /**
     * The RTC uid this user joins with, 0 until joinVoiceChatChannel sets it. It is also the
     * participant id in signaling join messages and in broadcasts of this user's own audio level.
     */
    private var myParticipantId: Int = 0

    /**
     * Forwards group stream events and unregistration to the service. It is registered in
     * startGroupStreaming and removed in stopGroupStreaming.
     */
    private val groupEventListener = object : GroupEventWithUnregisterListener() {

        override fun onMessage(groupStreamValue: GroupStreamValue) {
            onGroupEvent(groupStreamValue)
        }

        override fun onUnregistered(reason: DisconnectReason) {
            onGroupStreamingListenerUnregistered(reason)
        }
    }

    private lateinit var signalingHandler: SignalingHandler

    /**
     * Registered in onStartCommand through SignalingHandler.applyReceiver and unregistered in
     * onDestroy.
     */
    private val agoraSignalingReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchOnSignalingReceive(intent)
        }
    }

    private lateinit var floatingView: VoiceChatFloatingView
    /**
     * Receives control broadcasts from the floating view and the notification actions. It is
     * registered in onStartCommand and unregistered in onDestroy.
     */
    private val voiceChatFunctionBroadcastReceiver = object: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            dispatchOnReceive(intent)
        }
    }

    /**
     * Sends participant audio levels out as broadcasts; created in onStartCommand.
     */
    private lateinit var voiceChatBroadcaster: VoiceChatBroadcaster

    /**
     * Delegates to the RtcEventListener default implementation through a qualified super call.
     */
    override fun convertAgoraEventListener(): IRtcEngineEventHandler {
        return super<RtcEventListener>.convertAgoraEventListener()
    }

    /**
     * Runs before onStartCommand, so only work that needs no intent extras happens here.
     */
    override fun onCreate() {
        super.onCreate()

        // The initial labels match the default true mic and speaker flags.
        micNotificationText = getString(R.string.lobi_mic_mute_on)
        soundNotificationText = getString(R.string.lobi_voice_chat_speaker_mute_on)

        (application as NakamapApplication).callbacks.addOnMoveApplicationListener(this)

        // Creates and attaches the floating view now, so floatingView is ready when onStartCommand
        // and later callbacks use it.
        setupController()
        FirebaseRemoteConfig.getInstance().getLong("Android_voiceChatConnectionPingInterval").let {
            // A missing or non-positive remote config value falls back to 5. Firebase returns 0
            // for an unset key, which gives 5, while a configured 30 stays 30.
            pingVoiceChatConnectionInterval = if (it <= 0) 5 else it
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without an intent there are no group, chat or channel extras, so the service stops
        // itself rather than run half set up.
        if (intent == null) {
            Timber.e(NakamapException.Error("Unexpected that intent is null."))
            stopVoiceChatService(this)
            return Service.START_NOT_STICKY
        }
        Timber.tag(TAG).i("onStartCommand")

        val appId = AgoraConfig.agoraAppId
        // A new VoiceManager is built for each start command with the configured app id.
        voiceManager = VoiceManager(applicationContext, appId)
        streamHost = intent.getStringExtra(EXTRA_STREAM_HOST)
        groupUid = intent.getStringExtra(EXTRA_GROUP_UID)
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME)
        chatId = intent.getStringExtra(EXTRA_CHAT_ID)
        channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)

        val application = application as NakamapApplication

        VoiceChatBroadcaster.registerReceiver(this, voiceChatFunctionBroadcastReceiver)
        voiceChatBroadcaster = VoiceChatBroadcaster(application)

        startGroupStreaming()

        // The signaling receiver is attached before login starts, so the Login broadcast that
        // triggers startConnect can be received.
        SignalingHandler.applyReceiver(this, agoraSignalingReceiver)
        signalingHandler = SignalingHandler.getInstance(
                application = application,
                agoraAppId = AgoraConfig.agoraAppId)
        // If signaling is already logged in, the connect request goes out right away. Otherwise
        // login is requested with a fresh token, and the Login signaling broadcast later calls
        // startConnect. A token error stops the service.
        if (signalingHandler.isLogin()) {
            startConnect()
        } else {
            val user = AccountDatastore.getCurrentUser()
            getSignalingToken(
                    context = this,
                    currentUser = user,
                    onSuccess = { signalingHandler.login(token = it) },
                    onError = { stopVoiceChatService(this) }
            )
        }
        // Channels are created before setupNotificationManager builds the notification that
        // startForeground needs.
        NotificationChannelRegister.createNecessaryChannels(context = this)
        setupNotificationManager()

        // Voice stamps are enabled only when the remote config switch is on and the group is a
        // stamp tester group.
        val isVoiceStampTester: Boolean = RemoteConfig.isVoiceChatVoiceStampEnabled()
                && GroupValue.isVoiceChatVoiceStampTester(groupUid)
        floatingView.setVoiceStampEnabled(isVoiceStampTester)

        Analytics.logStart()
        val isVoicePitchOnWhenStart: Boolean = VoiceChatPrefManager.getVoicePitchUse(this)
        Analytics.logVoiceChangeStatusOnStart(isVoicePitchOnWhenStart)

        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY
    }

    /**
     * Removing the app's task ends the voice chat.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        Timber.d("onTaskRemoved")
        stopVoiceChatService(this)
    }

    /**
     * Set at the start of onDestroy and never reset in this class.
     */
    var isServiceDestroy = false

    override fun onDestroy() {
        Timber.tag(TAG).i("onDestroy")

        isServiceDestroy = true
        // Cancels the foreground notification shown under VOICE_CHAT_SERVICE_NOTIFICATION_ID.
        NotificationManagerCompat.from(applicationContext).cancel(VOICE_CHAT_SERVICE_NOTIFICATION_ID)
        (application as NakamapApplication).callbacks.removeOnMoveApplicationListener(this)
        // Leave is always sent over signaling, but the RTC channel is left only if the voice
        // manager got as far as being prepared. A service started with no intent never set them.
        val isStarted = ::signalingHandler.isInitialized
        if (isStarted && voiceManager.isPrepared()) {
            voiceManager.leaveChannel()
            signalingHandler.sendMessageForLeave(chatId, groupUid)
        } else if (isStarted) {
            signalingHandler.sendMessageForLeave(chatId, groupUid)
        }
        // Clears the stored group, chat and channel, so connectingChannel and the stop helpers no
        // longer see this session.
        VoiceChatPrefManager.clearVoiceChatConnectionInfo(applicationContext)

        // Removal of the floating view is posted to the main thread.
        LobiTaskExecutor.getInstance().runOnMainThread {
            windowManager.removeView(floatingView)
        }
        if (isStarted) {
        // Tells the server that this user disconnected. The callback overrides nothing, so results
        // are left to LobiAPICallback.
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        params["group_uid"] = groupUid
        params["chat_id"] = chatId
        API.postDisconnectVoiceChat(params, object : LobiAPICallback<APIRes.Success>(this, false) {
        })

        // Releases the voice manager after leaving and disconnecting.
        voiceManager.exit()
        }

        SignalingHandler.unregisterReceiver(this, agoraSignalingReceiver)
        VoiceChatBroadcaster.unregisterReceiver(this, voiceChatFunctionBroadcastReceiver)

        // Group events stop after both receivers are detached.
        stopGroupStreaming()

        Analytics.logStop(VoiceChatPrefManager.isToolbarOpened(this))

        super.onDestroy()
    }

    /**
     * Started, not bound: returning null means no client can bind.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Runs on the main thread. It saves the connection info for the static helpers, joins the
     * group's signaling channel and announces this participant. It then applies the mic and
     * speaker flags through enable/disable, each of which also posts the state to the server and
     * to signaling. Volumes and pitch come from preferences, and the final
     * updateNotificationManager switches the notification from preparing to connected with its
     * actions.
     */
    override fun onJoinChannelSuccess() {
        LobiTaskExecutor.getInstance().runOnMainThread {
            VoiceChatPrefManager.setVoiceChatConnectionInfo(applicationContext, groupUid, chatId, channelId)

            signalingHandler.groupJoin(groupChannel = groupUid)
            signalingHandler.sendMessageForJoin(myParticipantId, chatId, groupUid)

            if (isMicAvailable) enableMic() else disableMic()
            if (isSpeakerAvailable) enableSpeaker() else disableSpeaker()

            val volume = VoiceChatPrefManager.getVoiceChatMicVolume(this)
            val speakerVolume = VoiceChatPrefManager.getVoiceChatSpeakerVolume(this)
            if (isTestThread()) {
                // Test threads get half the stored mic volume. On a channel whose id ends in 0 to
                // 4, a volume of 100 is set to 50, and integer division turns 7 into 3.
                voiceManager.setMicVolume(volume / 2)
            } else {
                voiceManager.setMicVolume(volume)
            }
            // Mixing volume is a quarter of the speaker volume, truncated: 80 gives 20 and 10
            // gives 2. Playback uses the full value.
            voiceManager.adjustAudioMixingVolume((speakerVolume * 0.25f).toInt())
            voiceManager.adjustPlaybackSignalVolume(speakerVolume)

            if (VoiceChatPrefManager.getVoicePitchUse(this)) {
                val voicePitchValue = VoiceChatPrefManager.getVoicePitchValue(this)
                voiceManager.setVoicePitch(voicePitchValue)
            }

            updateNotificationManager()
        }
    }

    override fun onLeaveChannel(totalDurationMilli: Int?) {
        // no operation
    }

    override fun onAudioVolumeIndication(speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo>, totalVolume: Int) {
        // Each entry becomes one broadcast. An entry with uid 0 is sent under myParticipantId and
        // other entries under their own uid. For example, uids 0 and 42 with myParticipantId 7
        // produce broadcasts for 7 and 42.
        LobiTaskExecutor.getInstance().runOnMainThread {

            speakers.forEach {
                if (it.uid == 0) {

                    voiceChatBroadcaster.broadcastUpdateParticipantAudioIndication(
                            participantId = myParticipantId,
                            volume = it.volume
                    )

                } else {
                    voiceChatBroadcaster.broadcastUpdateParticipantAudioIndication(
                            participantId = it.uid,
                            volume = it.volume
                    )

                }
            }
        }
    }

    override fun onRequestToken() {
        // no operation
    }

    /**
     * Fetches a new channel key for this group and chat and hands it to the voice manager; a
     * failed request ends the session.
     */
    override fun onTokenPrivilegeWillExpire() {
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        params["group_uid"] = groupUid
        params["chat_id"] = chatId
        API.getAgoraVoiceChannelKey(params, object: LobiAPICallback<APIRes.GetAgoraVoiceChannelKey>(this@VoiceChatService, false) {
            override fun onResponse(response: APIRes.GetAgoraVoiceChannelKey) {
                super.onResponse(response)
                voiceManager.renewChannelKey(channelKey = response.channelKey)
            }

            override fun onPostError() {
                stopVoiceChatService(this@VoiceChatService)
            }
        })
    }

    override fun onRtcStats(users: Int) {
        // no operation
    }

    override fun onConnectionLost() {
        // no operation
    }

    /**
     * Reached either directly from onStartCommand or from the Login signaling broadcast. It passes
     * this service and the current user to PostConnectVoiceChatCallback.
     */
    private fun startConnect() {
        Timber.tag(TAG).i("startConnect")
        val user = AccountDatastore.getCurrentUser()

        val params = DefaultRequestParamsBuilder.of(user).build()
        params["group_uid"] = groupUid
        params["chat_id"] = chatId

        API.postConnectVoiceChat(
                params,
                PostConnectVoiceChatCallback(this, user, this, false)
        )
    }

    /**
     * Stores the RTC uid and copies this user's mic and speaker flags from the participant entry
     * whose uid matches the current user. It also resets the stored mute to false for every listed
     * participant. If no entry matches, both flags keep their values. The join itself runs on the
     * main thread with the channel id from the start intent.
     */
    internal fun joinVoiceChatChannel(userId: Int,
                                      participants: List<VoiceChatParticipantValue>,
                                      channelKey: String) {
        this.myParticipantId = userId

        participants.forEach { participant: VoiceChatParticipantValue ->
            if (participant.uid == AccountDatastore.getCurrentUserUid()) {
                isMicAvailable = participant.mic
                isSpeakerAvailable = participant.speaker
            }

            VoiceChatPrefManager.setVoiceParticipantMute(this, participant.uid, false)
        }

        LobiTaskExecutor.getInstance().runOnMainThread {
            voiceManager.joinChannel(channelId, myParticipantId, channelKey)
        }
    }

    /**
     * True when channelId ends with a digit from 0 to 4: "room12" matches, while "room15" and
     * "room" do not. Such channels get halved mic volume.
     */
    private fun isTestThread(): Boolean {
        val regex: Regex = Regex(".*[0-4]$")
        return regex.matches(channelId)
    }

    /**
     * Flags the shared checker, if any, to suppress its error message before the service stops.
     */
    internal fun onJoinVoiceChatChannelError() {
        audioSourceChecker?.shouldSuppressErrorMessage = true
        stopVoiceChatService(this)
    }

    /**
     * Builds the preparing notification with the group name and a tap action that opens
     * VoiceChatActivity for this chat. It shows the notification and promotes the service to the
     * foreground under the same id, which updateNotificationManager later replaces.
     */
    private fun setupNotificationManager() {
        val builder = NotificationChannelRegister.ChannelType.VOICECHAT.createNotificationBuilder(applicationContext)
        builder.setSmallIcon(R.drawable.icn_notification_voice_chat)
        builder.setContentTitle(getString(R.string.lobi_voice_chat_preparing_connect))
        builder.setContentText(groupName)

        val notification: Notification = builder.build()
        val intent = Intent(this, VoiceChatActivity::class.java)
        intent.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_CHAT_ID, chatId)
            putExtra(EXTRA_GROUP_UID, groupUid)
            putExtra(EXTRA_CHANNEL_ID, channelId)
        }
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // extras match the current session.
        notification.contentIntent = PendingIntent.getActivity(
                this,
                VOICE_CHAT_SERVICE_NOTIFICATION_PREPARING_ID,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        )
        NotificationManagerCompat.from(applicationContext).notify(VOICE_CHAT_SERVICE_NOTIFICATION_ID, notification)
        startForeground(VOICE_CHAT_SERVICE_NOTIFICATION_ID, notification)
    }

    private fun updateNotificationManager() {
        // The three broadcast intents share a target and action and differ only in a boolean
        // extra. Android treats intents that differ only in extras as the same PendingIntent, so
        // each one uses its own request code. With a shared code, FLAG_CANCEL_CURRENT would leave
        // only the last one valid.
        val hangupBroadcastIntent = Intent(this, VoiceChatBroadcastReceiver::class.java)
        hangupBroadcastIntent.action = "com.melvodor.nakamap.voice.broadcast_name_for_voice_chat_service"
        hangupBroadcastIntent.putExtra("broadcast_message_key_for_hangup", true)

        val micBroadcastIntent = Intent(this, VoiceChatBroadcastReceiver::class.java)
        micBroadcastIntent.action = "com.melvodor.nakamap.voice.broadcast_name_for_voice_chat_service"
        micBroadcastIntent.putExtra("broadcast_message_key_for_mic_toggle", true)

        val soundBroadcastIntent = Intent(this, VoiceChatBroadcastReceiver::class.java)
        soundBroadcastIntent.action = "com.melvodor.nakamap.voice.broadcast_name_for_voice_chat_service"
        soundBroadcastIntent.putExtra("broadcast_message_key_for_speaker_toggle", true)

        val routeIntent = Intent(this, VoiceChatActivity::class.java)
        routeIntent.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_CHAT_ID, chatId)
            putExtra(EXTRA_GROUP_UID, groupUid)
            putExtra(EXTRA_CHANNEL_ID, channelId)
        }

        val contentIntent = PendingIntent.getActivity(
                this,
                VOICE_CHAT_SERVICE_NOTIFICATION_ROUTE_TO_APP_ID,
                routeIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        )

        val disconnectText = getString(R.string.lobi_voice_chat_disconnect_on_notification)
        val hangupPendingIntent = PendingIntent.getBroadcast(this, VOICE_CHAT_SERVICE_NOTIFICATION_HANGUP_ID, hangupBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val hangup = NotificationCompat.Action.Builder(R.drawable.voice_chat_hangup, disconnectText, hangupPendingIntent).build()


        val micPendingIntent = PendingIntent.getBroadcast(this, VOICE_CHAT_SERVICE_NOTIFICATION_MIC_ID, micBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        // Label and icon come from the fields set by the show*Resource methods, so they reflect
        // the flag applied just before this call.
        val micAction = NotificationCompat.Action.Builder(micDrawableResource, micNotificationText, micPendingIntent).build()

        val soundPendingIntent = PendingIntent.getBroadcast(this, VOICE_CHAT_SERVICE_NOTIFICATION_SOUND_ID, soundBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val soundAction = NotificationCompat.Action.Builder(soundDrawableResource, soundNotificationText, soundPendingIntent).build()

        val builder = NotificationChannelRegister.ChannelType.VOICECHAT.createNotificationBuilder(applicationContext)
        builder.setSmallIcon(R.drawable.icn_notification_voice_chat)
        builder.setContentTitle(getString(R.string.lobi_voice_chat_connected))
        builder.setContentText(groupName)
        builder.setContentIntent(contentIntent)
        builder.addAction(hangup)
        builder.addAction(micAction)
        builder.addAction(soundAction)
        val notification = builder.build()

        // Uses the same id as the foreground notification, so this replaces it rather than adding
        // a second one.
        NotificationManagerCompat.from(applicationContext).notify(VOICE_CHAT_SERVICE_NOTIFICATION_ID, notification)
    }

    /**
     * Flips the flag and applies it through enableMic or disableMic.
     */
    private fun toggleMic() {
        isMicAvailable = !isMicAvailable
        if (isMicAvailable) enableMic() else disableMic()
    }

    /**
     * Keeps four places in step: the server setting, the notification resources, the local RTC
     * stream (toggle false unmutes) and signaling. It then rebuilds the notification.
     */
    private fun enableMic() {
        postMicCondition(true)
        showAvailableResourceForMic()
        voiceManager.muteLocalAudioStream(toggle = false)
        signalingHandler.sendMessageForMicSetting(true, chatId, groupUid)
        updateNotificationManager()
    }

    private fun disableMic() {
        postMicCondition(false)
        showUnavailableResourceForMic()
        voiceManager.muteLocalAudioStream(toggle = true)
        signalingHandler.sendMessageForMicSetting(false, chatId, groupUid)
        updateNotificationManager()
    }

    /**
     * Sends "1" or "0"; onError is empty, so failures are not shown to the user.
     */
    private fun postMicCondition(on: Boolean) {
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        params["group_uid"] = groupUid
        params["chat_id"] = chatId
        params["on"] = if (on) "1" else "0"

        API.postVoiceChatMicSetting(params, object : LobiAPICallback<APIRes.Success>(this, false) {

            override fun onError(responseCode: Int, errorMessage: String) {}
        })
    }

    /**
     * Speaker and mic move together: turning the speaker off also mutes an open mic, and turning
     * it on reopens a muted mic. For example, with both on, one toggle turns both off and the next
     * turns both on again. A mic already in the target state is left alone.
     */
    private fun toggleSpeaker() {
        isSpeakerAvailable = !isSpeakerAvailable
        if (isSpeakerAvailable) {
            enableSpeaker()
            if (!isMicAvailable) {
                toggleMic()
            }
        } else {
            disableSpeaker()
            if (isMicAvailable) {
                toggleMic()
            }
        }
    }

    /**
     * Like enableMic but for remote audio: muteAllRemoteAudioStreams with toggle false lets every
     * remote stream play.
     */
    private fun enableSpeaker() {
        postSpeakerCondition(true)
        showAvailableResourceForSound()
        voiceManager.muteAllRemoteAudioStreams(toggle = false)
        signalingHandler.sendMessageForSpeakerSetting(true, chatId, groupUid)
        updateNotificationManager()
    }

    private fun disableSpeaker() {
        postSpeakerCondition(false)
        showUnavailableResourceForSound()
        voiceManager.muteAllRemoteAudioStreams(toggle = true)
        signalingHandler.sendMessageForSpeakerSetting(false, chatId, groupUid)
        updateNotificationManager()
    }

    /**
     * Reads the current preference rather than flipping it here. When the preference is on, the
     * stored pitch is applied; when it is off, pitch 1.0f is set.
     */
    private fun toggleVoicePitchUse() {

        if (VoiceChatPrefManager.getVoicePitchUse(this)) {

            val voicePitchValue = VoiceChatPrefManager.getVoicePitchValue(this)
            voiceManager.setVoicePitch(voicePitchValue)

            Analytics.logVoiceChangeOn()

        } else {
            voiceManager.setVoicePitch(1.0f)

            Analytics.logVoiceChangeOff()
        }
    }

    /**
     * Mirrors postMicCondition for the speaker setting, and failures are likewise ignored.
     */
    private fun postSpeakerCondition(on: Boolean) {
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        params["group_uid"] = groupUid
        params["chat_id"] = chatId
        params["on"] = if (on) "1" else "0"

        API.postVoiceChatSpeakerSetting(params, object : LobiAPICallback<APIRes.Success>(this, false) {

            override fun onError(responseCode: Int, errorMessage: String) {}
        })
    }

    /**
     * OnMoveApplicationListener
     */

    override fun onMoveForeground() {
        // Both app moves restore the panel to its saved visibility.
        showControlPanel()
    }

    override fun onMoveBackground() {
        showControlPanel()
    }

    /**
     * Hides the panel on the participant list screen and on VoiceChatActivity, where
     * groupEventListener is also registered again through startGroupStreaming. Any other activity
     * restores the saved visibility.
     */
    override fun foregroundActivity(activity: Activity) {
        // 1. 音声チャットのアクティビティでは表示させない
        if (activity is VoiceChatActivity) {
            hideControlPanel()
            startGroupStreaming()
            return
        } else if (activity is VoiceChatParticipantListActivity) {
            hideControlPanel()
            return
        }
        showControlPanel()
    }

    private fun showControlPanel() {
        // Does nothing once the service is no longer listed as running.
        if (isRunning(applicationContext)) {
            // 2. パネルを表示状態を保存している場合はそのときの状態をもとにかえす
            floatingView.visibility =
                    if (VoiceChatPrefManager.isFloatingViewVisibility(this)) View.VISIBLE
                    else View.GONE
        }
    }

    private fun hideControlPanel() {
        if (isRunning(applicationContext)) {
            floatingView.visibility = View.GONE
        }
    }

    private fun setupController() {
        // Called from onCreate. The view is added to the window at once, and the control panel
        // methods later set its visibility.
        floatingView = VoiceChatFloatingView(context = this)
        floatingView.addToWindow(windowManager)

        floatingView.setToolbarOpened(isOpened = VoiceChatPrefManager.isToolbarOpened(this))
        // Opens VoiceChatActivity for this chat, reusing an existing instance at the top, and
        // hides the panel while that screen is shown.
        floatingView.setOnBackToLobiClickListener {
            val intent = VoiceChatActivity.createIntent(this, groupUid, chatId)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

            hideControlPanel()
        }
        // Sends the tapped stamp with its sound over signaling for this chat and group, then logs
        // the same data as a VoiceStampKind.
        floatingView.setOnVoiceStampItemClickListener { position, view, data ->
            signalingHandler.sendMessageForVoiceStamp(
                    data.withSound(),
                    chatId,
                    groupUid
            )

            Analytics.logVoiceStamp(data as VoiceStampKind)
        }
        // Persists the toolbar state so the next setupController opens the toolbar the same way;
        // onDestroy's analytics read it too.
        floatingView.setOnToolbarOpenStatusChangedListener { isOpened ->
            VoiceChatPrefManager.setToolbarOpened(this, isOpened)

            Analytics.logOverlayToolbarOpenStateChanged(isOpened)
        }
    }

    private fun dispatchOnReceive(intent: Intent) {
        // The control type travels as a serializable extra; a missing or unknown value matches no
        // branch and is ignored.
        val action = intent.getSerializableExtra("extra_broadcast_key")

        if (action == VoiceChatBroadcaster.ControlType.Hangup) {

            stopVoiceChatService(this)

        } else if (action == VoiceChatBroadcaster.ControlType.OwnMicToggle) {

            toggleMic()

        } else if (action == VoiceChatBroadcaster.ControlType.OwnSpeakerToggle) {

            toggleSpeaker()

        } else if (action == VoiceChatBroadcaster.ControlType.VoicePitchToggle) {

            toggleVoicePitchUse()

        } else if (action == VoiceChatBroadcaster.ControlType.OwnMicSensitivity) {

            val micSensitivity = VoiceChatBroadcaster.getOwnMicSensitivity(intent)
            // Uses the same halving for test threads as onJoinChannelSuccess: a sensitivity of 60
            // becomes 30.
            if (isTestThread()) {
                voiceManager.setMicVolume(micSensitivity / 2)
            } else {
                voiceManager.setMicVolume(micSensitivity)
            }

        } else if (action == VoiceChatBroadcaster.ControlType.OwnPlaybackVolume) {

            val playbackVolume = VoiceChatBroadcaster.getPlaybackVolume(intent)
            // Uses the same quarter-volume rule for mixing as on join: 40 gives 10.
            voiceManager.adjustAudioMixingVolume((playbackVolume * 0.25f).toInt())
            voiceManager.adjustPlaybackSignalVolume(playbackVolume)

        } else if (action == VoiceChatBroadcaster.ControlType.ParticipantGainVolume) {

            val participantVolume = VoiceChatBroadcaster.getParticipantGainVolume(intent)
            // The getter returns a pair of participant id and value, destructured here.
            val (participantId, gainVolume) = participantVolume
            voiceManager.setParticipantVolume(participantId, gainVolume)

        } else if (action == VoiceChatBroadcaster.ControlType.ParticipantMute) {

            val participantMute = VoiceChatBroadcaster.getParticipantMute(intent)
            val (participantId, mute) = participantMute
            voiceManager.muteRemoteAudioStream(participantId, mute)

        } else if (action == VoiceChatBroadcaster.ControlType.FloatingViewToggle) {

            // Re-reads the saved visibility preference and applies it.
            showControlPanel()

        } else if (action == VoiceChatBroadcaster.ControlType.VoicePitchValueChange) {
            // 設定でピッチ値を変更したとき。
            if (VoiceChatPrefManager.getVoicePitchUse(this)) {

                val voicePitchValue = VoiceChatPrefManager.getVoicePitchValue(this)
                voiceManager.setVoicePitch(voicePitchValue)
            }

        }
    }

    private fun dispatchOnSignalingReceive(intent: Intent) {
        // Login leads to startConnect, the step deferred in onStartCommand when signaling was not
        // yet logged in. LoginFail stops the session and shows a toast. Kick and VoiceStamp are
        // checked against this chat and group, and other types are ignored.
        when (SignalingHandler.getControlType(intent)) {

            SignalingHandler.ControlType.Login -> {
                Timber.tag(TAG).i("Signaling Login")

                startConnect()
            }
            SignalingHandler.ControlType.LoginFail -> {
                stopVoiceChatService(this)

                Toast.makeText(
                        applicationContext,
                        R.string.lobi_voice_chat_connection_fail,
                        Toast.LENGTH_SHORT).show()
            }
            SignalingHandler.ControlType.Kick -> {
                SignalingHandler.getParticipantInfoForIntent(intent)?.let {
                    kicked(json = it)
                }
            }
            SignalingHandler.ControlType.VoiceStamp -> {
                val jsonBroadcastingMessage = JSONObject(intent.getStringExtra("broadcasting_signaling_message_key"))
                val info = jsonBroadcastingMessage.getJSONObject("info")
                // Stamps for another chat or group are dropped before the participant and stamp
                // objects are parsed.
                if (info.optString("chat_id") != chatId || info.optString("group_uid") != groupUid) return
                val userName: String = info.getJSONObject("participant").getString("name")
                val voiceStamp: VoiceStamp = VoiceChatVoiceStamp.valueOf(
                        info.getJSONObject("voice_stamp"),
                        VoiceChatVoiceStamps.kinds)
                onVoiceStampReceived(userName, voiceStamp)
            }
            else -> {
                // No operation
            }
        }
    }

    /**
     * Kicks when the group matches and either the chat id matches or the message carries no chat
     * id. In group g1 and chat c1, {group_uid g1} kicks and {group_uid g1, chat_id c1} kicks,
     * while {group_uid g1, chat_id c2} and {group_uid g2} do not.
     */
    private fun kicked(json: JSONObject) {
        val kickedTargetChatId:String? = JSONUtil.getString(json, "chat_id", null)
        val kickedTargetFromUuid:String? = JSONUtil.getString(json, "group_uid", null)
        val isEmptyChatId:Boolean = kickedTargetChatId.isNullOrEmpty()

        val elasticSameFlag:Boolean = (isEmptyChatId && TextUtils.equals(groupUid, kickedTargetFromUuid))
        val strictSameFlag:Boolean = (TextUtils.equals(chatId, kickedTargetChatId) && TextUtils.equals(groupUid, kickedTargetFromUuid))
        val needKick:Boolean = elasticSameFlag || strictSameFlag

        if (needKick) {

            Toast.makeText(this, R.string.lobi_voice_chat_connection_error_message, Toast.LENGTH_SHORT).show()
            stopVoiceChatService(this)
        }
    }


    /**
     * The stamp always appears in the floating view, but its sound plays only while the speaker is
     * enabled and the stamp has a sound.
     */
    private fun onVoiceStampReceived(
            userName: String,
            voiceStamp: VoiceStamp
    ) {

        floatingView.postVoiceStamp(userName, voiceStamp)

        if (isSpeakerAvailable) {
            voiceStamp.sound?.let {
                voiceManager.play(it)
            }
        }
    }

    private fun showAvailableResourceForMic() {
        micNotificationText = getString(R.string.lobi_mic_mute_on)
        micDrawableResource = R.drawable.icn_mic_toggle_on
    }

    private fun showUnavailableResourceForMic() {
        micNotificationText = getString(R.string.lobi_mic_mute_off)
        micDrawableResource = R.drawable.icn_mic_toggle_off
    }

    private fun showAvailableResourceForSound() {
        soundNotificationText = getString(R.string.lobi_voice_chat_speaker_mute_on)
        soundDrawableResource = R.drawable.icn_sound_toggle_on
    }

    private fun showUnavailableResourceForSound() {
        soundNotificationText = getString(R.string.lobi_voice_chat_speaker_mute_off)
        soundDrawableResource = R.drawable.icn_sound_toggle_off
    }

    /**
     * Sends the interval doubled as the expire value: an interval of 5 sends expire "10". The null
     * check logs and returns, but onCreate always assigns the field, so after onCreate it holds a
     * value.
     */
    internal fun pingVoiceChatConnection(shouldRetryConnectIfFail: Boolean = false) {
        if (pingVoiceChatConnectionInterval == null) {
            Timber.e(NakamapException.Error("pingVoiceChatConnectionInterval must not be null."))
            return
        }

        pingVoiceChatConnectionInterval?.let {
            val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
            params["group_uid"] = groupUid
            params["chat_id"] = chatId
            params["expire"] = (it * 2).toString()


            API.getVoiceChatConnectionPing(
                    params,
                    PingVoiceChatConnectionCallback(
                            context = this,
                            pingVoiceChatConnectionInterval = it,
                            shouldRetryConnectIfFail = shouldRetryConnectIfFail,
                            service = this,
                            showProgress = false
                    )
            )
        }
    }

    /**
     * Posts connect again for the same group and chat and, on success, pings once with the default
     * no-retry flag; errors are ignored.
     */
    internal fun retryConnectVoiceChat() {
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        params["group_uid"] = groupUid
        params["chat_id"] = chatId

        API.postConnectVoiceChat(
                params,
                object: LobiAPICallback<APIRes.PostConnectVoiceChat>(this, false) {
                    override fun onResponse(response: APIRes.PostConnectVoiceChat) {
                        super.onResponse(response)

                        pingVoiceChatConnection()
                    }

                    override fun onError(responseCode: Int, errorMessage: String) {
                        // no operation
                    }
                }
        )
    }

    /**
     * Reads the group detail from the local datastore and registers groupEventListener for it. It
     * is called from onStartCommand and again when VoiceChatActivity comes to the foreground.
     */
    private fun startGroupStreaming() {
        val group: GroupDetailValue = TransactionDatastore.getGroupDetail(groupUid)
        GroupEventManager.getInstance().register(group, groupEventListener)
    }

    private fun stopGroupStreaming() {
        GroupEventManager.getInstance().unregister(groupEventListener)
    }

    /**
     * Only CHAT events reach the floating view; every other event type is dropped.
     */
    private fun onGroupEvent(groupStreamValue: GroupStreamValue) {
        val eventType = GroupStreamValue.EventType.find(groupStreamValue.event)
        if (eventType != GroupStreamValue.EventType.CHAT) {
            return
        }

        val chatValue: ChatValue = groupStreamValue.chat
        floatingView.postMessage(chatValue)
    }

    private fun onGroupStreamingListenerUnregistered(reason: DisconnectReason) {
        // Only CONNECT_ANOTHER_STREAM informs the user. The toast is posted to the main looper, so
        // it is created on the main thread whichever thread reports the unregistration.
        when (reason) {
            DisconnectReason.CONNECT_ANOTHER_STREAM -> {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this, R.string.lobi_connect_another_stream, Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                // no operation
            }
        }
    }
}
