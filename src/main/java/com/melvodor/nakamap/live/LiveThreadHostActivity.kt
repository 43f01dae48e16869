/*
 * Runs the host's screen for a live thread: one switch starts or stops a live stream tied to this
 * chat, while signaling messages and local broadcasts keep the audience list, the on-air state and
 * the host controls in step. Starting runs a chain of checks (OS support, overlay permission, mic
 * permission, a note screen, then an audio-source check), and each step that leaves the activity
 * comes back through onActivityResult into startLive. When the audio source is free,
 * resourceAttached fetches a channel key and starts LiveStreamService in the foreground. The
 * service reports back through LiveLocalBroadcaster, whose SERVICE_STARTED and STOP_REQUEST events
 * reset the switch. Signaling joins the channel in onStart and leaves it in onStop, so audience
 * updates arrive only while the screen is visible.
 */
package com.melvodor.nakamap.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.live.LiveSignalingHandler
import com.melvodor.libnakamap.live.LiveThreadSignalingHandler
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.utils.DeviceUtil
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.setting.RequestGrantPermissionActivity
import com.melvodor.nakamap.components.RoundClipFrameLayout
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.groupjoin.GroupJoinDialogFragment
import com.melvodor.nakamap.live.stream.SignalingConnection
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.pref.LivePrefManager
import com.melvodor.nakamap.utils.ChatListUtil
import com.melvodor.nakamap.utils.LiveHelper
import com.melvodor.nakamap.utils.PermissionUtil
import com.melvodor.nakamap.utils.ResourcesUtils
import com.melvodor.nakamap.utils.getLiveSignalingToken
import com.melvodor.nakamap.voice.VoiceChatAudioSourceChecker
import com.melvodor.nakamap.voice.VoiceChatAudioSourceCheckerHandler

import org.json.JSONObject

import timber.log.Timber

class LiveThreadHostActivity : LiveThreadBaseActivity(), VoiceChatAudioSourceCheckerHandler {

    companion object {

        /**
         * Returns quietly, after logging a warning, when the device can't run the Agora SDK, so
         * the caller gets no screen. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start
         * an activity, and CLEAR_TOP is added along with it.
         */
        @JvmStatic
        fun startActivity(context: Context, chatId: String, groupUid: String) {
            if (!DeviceUtil.isAgoraSupported()) {
                Timber.w(NakamapException.Error("Agora SDK is not supported"))
                return
            }

            val intent = Intent(context, LiveThreadHostActivity::class.java)
            intent.putExtra("chatId", chatId)
            intent.putExtra("groupUid", groupUid)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    /**
     * Request codes handled in onActivityResult; each result leads back into startLive, which
     * re-runs its checks from the top.
     */
    private val REQUEST_CODE_GRANT_LIVE_OVERLAY_PERMISSION = 1

    private val REQUEST_CODE_GRANT_LIVE_MIC_PERMISSION = 2

    private val REQUEST_CODE_NOTE_LIVE = 3

    /**
     * Set only when the host accepts the note screen; it lives only in this instance, so a new
     * instance shows the note again before starting.
     */
    private var isConfirmedLiveNote = false

    /**
     * Registered in onStart and released in onStop, so signaling events reach this screen only
     * while it is visible.
     */
    private val liveSignalingCallback = object : LiveSignalingHandler.LiveSignalCallback {
        // On join, the periodic audience upkeep starts before the server's live state is loaded.
        override fun onChannelJoined(chatId: String) {
            startPeriodicRemoveDeadAudience()
            startAcquireTimingOfGuaranteeReceivingMessageFromAllAudience()
            loadLiveThreadContent()
        }

        override fun onSignalingError() {
            Timber.d("onSignalingError")
        }

        override fun onMessageChannelReceive(chatId: String, account: String, msg: String) {
            // Messages for any other chat are dropped.
            if (chatId != this@LiveThreadHostActivity.chatId) {
                return
            }

            // The JSON is parsed on the calling thread; a malformed msg throws here before any UI
            // work.
            val value = LiveSignalingMessageValue(JSONObject(msg))

            // The UI changes are posted to the main thread.
            runOnUiThread(object : Runnable {
                override fun run() {
                    when (value.type) {
                        // JOIN and STAY take the same path: both refresh the audience list.
                        LiveSignalingHandler.EventType.JOIN, LiveSignalingHandler.EventType.STAY -> updateAudienceList(value)
                        LiveSignalingHandler.EventType.LIVE_START -> showRemoteLiveOnAir()
                        LiveSignalingHandler.EventType.LIVE_STOP -> showRemoteLiveStopped()
                        LiveSignalingHandler.EventType.VOICE_STAMP -> {
                            this@LiveThreadHostActivity.onVoiceStampReceived(value.info.audience!!, value.info.voiceStamp!!)
                        }
                        LiveSignalingHandler.EventType.LIVE_INFORMATION -> {
                            this@LiveThreadHostActivity.onLiveInformationReceived(value.info.audience!!, value.info.liveInformation!!)
                        }
                        else -> Timber.d("Unhandled message type: " + value.type + " " + value.typeString)
                    }
                }
            })
        }
    }

    /**
     * Receiver for events from the stream service; registered in onCreate and unregistered in
     * onDestroy, so it keeps running while the activity is stopped.
     */
    private val liveLocalBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val broadcastValueType = intent.getSerializableExtra("extra_broadcast_key")

            // A pending start or stop ends at SERVICE_STARTED or STOP_REQUEST: both re-enable the
            // switch, then set the button label and the host panel to match.
            if (broadcastValueType === LiveLocalBroadcaster.BroadcastValueType.SERVICE_STARTED) {
                // ライブ配信確定
                findViewById<TextView>(R.id.liveSwitch).isEnabled = true
                showLiveStopButton()
                showHostLiveSetting()
            } else if (broadcastValueType === LiveLocalBroadcaster.BroadcastValueType.STOP_REQUEST) {
                findViewById<TextView>(R.id.liveSwitch).isEnabled = true
                showLiveStartButton()
                hideHostLiveSetting()
            } else if (broadcastValueType === LiveLocalBroadcaster.BroadcastValueType.HOST_MIC) {
                // Only redraws the icons; updateHostLiveSetting does nothing while the panel is
                // hidden.
                updateHostLiveSetting()
            } else if (broadcastValueType === LiveLocalBroadcaster.BroadcastValueType.HOST_SCREEN_VISIBILITY) {
                updateHostLiveSetting()
                // The snackbar appears only when screen sharing has just been turned off.
                if (!LiveStreamService.isHostScreenVisibilityOn) {
                    Snackbar.make(findViewById(R.id.liveThreadSnackBar), R.string.lobi_turn_off_screen_sharing, Snackbar.LENGTH_SHORT).show()
                }
            } else if (broadcastValueType === LiveLocalBroadcaster.BroadcastValueType.VOICE_CHANGE_USE) {
                showVoiceChangeUse()
            } else if (broadcastValueType === LiveLocalBroadcaster.BroadcastValueType.TEXT_TO_SPEECH_USE) {
                showTextToSpeechUse()
            }
        }
    }

    /**
     * On air here means the service is running and its chatId equals this screen's.
     */
    private fun isLiveOnAirOnThisThread(): Boolean {
        return LiveStreamService.isRunning(this) && LiveStreamService.chatId == chatId
    }

    /**
     * A running service for a different chat blocks starting a live here.
     */
    private fun isLiveOnAirOnOtherThread(): Boolean {
        return LiveStreamService.isRunning(this) && LiveStreamService.chatId != chatId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_live_thread_host_activity)

        // chatId and groupUid come from the extras set by startActivity; currentUser is read once
        // here.
        chatId = intent.getStringExtra("chatId")
        groupUid = intent.getStringExtra("groupUid")
        currentUser = AccountDatastore.getCurrentUser()

        findViewById<RoundClipFrameLayout>(R.id.liveButtonContainer).visibility = View.VISIBLE

        (findViewById<View>(R.id.liveSwitch) as TextView).setOnClickListener(View.OnClickListener {
            // A tap does nothing if no group detail is stored for groupUid.
            val group = TransactionDatastore.getGroupDetail(groupUid)
                    ?: return@OnClickListener

            // Non-members get the archive alert or the join dialog instead, and the switch stays
            // enabled.
            if (!group.isJoined) {
                if (group.isArchived) {
                    ChatListUtil.showArchivedAlertDialog(this@LiveThreadHostActivity)
                } else {
                    GroupJoinDialogFragment.showOnce(this@LiveThreadHostActivity, group)
                }
            } else {
                val liveSwitch = findViewById<TextView>(R.id.liveSwitch)
                // The switch is disabled before a start or stop to block repeat taps. It comes
                // back on through the broadcast receiver or a refusal path.
                liveSwitch.isEnabled = false

                if (isLiveOnAirOnThisThread()) {
                    stopLive()
                } else if (isLiveOnAirOnOtherThread()) {
                    Toast.makeText(this@LiveThreadHostActivity, R.string.lobi_alert_use_live_with_streaming, Toast.LENGTH_SHORT).show()
                    liveSwitch.isEnabled = true
                } else {
                    // Without a signaling login, the tap only re-enables the switch.
                    if (LiveThreadSignalingHandler.isLogin()) {
                        startLive()
                    } else {
                        liveSwitch.isEnabled = true
                    }
                }
            }
        })

        val micButton = findViewById<ImageView>(R.id.hostLiveSettingMic)
        micButton.setOnClickListener {
            // Toggles against the service's current state. The icon is not changed here; it is
            // redrawn when a HOST_MIC broadcast arrives.
            LiveStreamService.setMic(micButton.context, !LiveStreamService.isHostMicOn)
        }

        val screenButton = findViewById<ImageView>(R.id.hostLiveSettingScreen)
        screenButton.setOnClickListener {
            LiveStreamService.setScreenVisibility(screenButton.context, !LiveStreamService.isHostScreenVisibilityOn)
        }

        findViewById<ImageView>(R.id.hostLiveSettingVoiceChange).setOnClickListener {
            // Voice change is a stored preference. It is flipped, its icon is redrawn at once, and
            // then it is broadcast so listeners such as the stream service can pick it up.
            val useVoiceChange = !LivePrefManager.getVoiceChangeUse(this)
            LivePrefManager.setVoiceChangeUse(this, useVoiceChange)
            showVoiceChangeUse()
            if (useVoiceChange) {
                Snackbar.make(findViewById(R.id.liveThreadSnackBar), R.string.lobi_note_voice_changer_to_on, Snackbar.LENGTH_SHORT).show()
            }
            LiveLocalBroadcaster.broadcastVoiceChangeUse(this)
        }
        // Draws the first icon from the stored preference.
        showVoiceChangeUse()

        findViewById<ImageView>(R.id.hostLiveSettingSpeech).setOnClickListener {
            val useTextToSpeech = !LivePrefManager.getTextToSpeechUse(this)
            LivePrefManager.setTextToSpeechUse(this, useTextToSpeech)
            showTextToSpeechUse()
            if (useTextToSpeech) {
                Snackbar.make(findViewById(R.id.liveThreadSnackBar), R.string.lobi_note_text_to_speech_to_on, Snackbar.LENGTH_SHORT).show()
            }
            LiveLocalBroadcaster.broadcastTextToSpeechUse(this)
        }
        showTextToSpeechUse()

        findViewById<ImageView>(R.id.hostLiveSettingControlPanel).setOnClickListener {
            LiveControlPanelActivity.startActivity(this)
        }

        initializeCommonView()
        // The first state comes from the local service only; loadLiveThreadContent later corrects
        // the remote on-air display from the server.
        if (isLiveOnAirOnThisThread()) {
            showLiveStopButton()
            showHostLiveSetting()
            showRemoteLiveOnAir()
        } else {
            showLiveStartButton()
            hideHostLiveSetting()
            showRemoteLiveStopped()
        }
        LiveLocalBroadcaster.registerReceiver(this, liveLocalBroadcastReceiver)
    }

    override fun onStart() {
        super.onStart()
        LiveThreadSignalingHandler.registerLiveSignalCallback(liveSignalingCallback)
        // Takes the running voice-stamp total from the live signaling connection, if one exists.
        SignalingConnection.instance?.let {
            sumVoiceStamps = it.sumVoiceStamps
        }
        // Comments load here only until the first live-chat response clears isFirstCommentLoad.
        if (isFirstCommentLoad) {
            loadComments()
        }
        isVoiceStampAllowed = LivePrefManager.isVoiceStampAllowed(this)

        // A successful join triggers onChannelJoined; the token is supplied through the
        // getLiveSignalingToken function reference.
        LiveThreadSignalingHandler.channelJoin(chatId, this, AgoraConfig.agoraAppId, ::getLiveSignalingToken)
    }

    override fun onStop() {
        super.onStop()

        // The audience timers stop before the channel is left and the callback is released.
        stopPeriodicRemoveDeadAudience()
        stopAcquireTimingOfGuaranteeReceivingMessageFromAllAudience()

        LiveThreadSignalingHandler.channelLeave(chatId)
        LiveThreadSignalingHandler.releaseLiveSignalCallback()
    }

    override fun onDestroy() {
        LiveLocalBroadcaster.unRegisterReceiver(this, liveLocalBroadcastReceiver)
        super.onDestroy()
    }

    /**
     * The overlay branch checks the permission itself instead of resultCode; the mic and note
     * branches need RESULT_OK. Any refusal re-enables the switch, and other request codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_GRANT_LIVE_OVERLAY_PERMISSION -> {
                if (PermissionUtil.isGrantedDrawOverlays(this)) {
                    startLive()
                } else {
                    findViewById<TextView>(R.id.liveSwitch).isEnabled = true
                }
            }
            REQUEST_CODE_GRANT_LIVE_MIC_PERMISSION -> {
                if (resultCode == Activity.RESULT_OK) {
                    startLive()
                } else {
                    findViewById<TextView>(R.id.liveSwitch).isEnabled = true
                }
            }
            REQUEST_CODE_NOTE_LIVE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Remembering the acceptance lets the next pass through startLive skip the
                    // note and go on to the audio check.
                    isConfirmedLiveNote = true
                    startLive()
                } else {
                    findViewById<TextView>(R.id.liveSwitch).isEnabled = true
                }
            }
        }
    }

    /**
     * Called through VoiceChatAudioSourceCheckerHandler once the audio source is free. It requests
     * a channel key for this group and chat, then passes the returned uid, key and expiry to
     * LiveStreamService. The switch stays disabled until SERVICE_STARTED arrives.
     */
    override fun resourceAttached() {
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        params.put("group_uid", groupUid)
        params.put("chat_id", chatId)
        params.put("uid", "")

        API.getLiveChannelKey(params, object : LobiAPICallback<APIRes.GetLiveChannelKey>(this@LiveThreadHostActivity, false) {
            override fun onResponse(response: APIRes.GetLiveChannelKey) {
                super.onResponse(response)

                val intent = Intent(this@LiveThreadHostActivity, LiveStreamService::class.java)
                intent.putExtra("chatId", chatId)
                intent.putExtra("groupUid", groupUid)
                intent.putExtra("rtcUid", response.uid)
                intent.putExtra("channelKey", response.channelKey)
                intent.putExtra("expireAt", response.expireAt)
                // On API 26 and later this uses startForegroundService, so the service must call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(this@LiveThreadHostActivity, intent)
            }

            override fun onPostError() {
                super.onPostError()
                // On a key-request error, only the switch is restored, through postToHandler, so
                // the host can try again.
                postToHandler { findViewById<TextView>(R.id.liveSwitch).isEnabled = true }
            }
        })
    }

    /**
     * The audio-source check found the mic in use, so the start is abandoned and the switch
     * re-enabled.
     */
    override fun resourceUsed() {
        findViewById<TextView>(R.id.liveSwitch).isEnabled = true
        Toast.makeText(this, R.string.lobi_voice_chat_occupied_mic, Toast.LENGTH_SHORT).show()
    }

    /**
     * If this deleted chat is being streamed, the service is asked to stop by broadcast; the
     * screen closes either way.
     */
    override fun onParentChatDeleted() {
        if (isLiveOnAirOnThisThread()) {
            Toast.makeText(this, R.string.lobi_stop_live_on_thread_deleted, Toast.LENGTH_SHORT).show()
            LiveLocalBroadcaster.broadcastLiveStopRequest(this)
        }
        finish()
    }

    /**
     * Fetches the server's view of the live: the participant count, the participants and the
     * status.
     */
    internal fun loadLiveThreadContent() {
        val params = DefaultRequestParamsBuilder.of(currentUser).build()
        params.put("group_uid", groupUid)
        params.put("chat_id", chatId)

        API.getLiveChat(params, object : LobiAPICallback<APIRes.GetLiveChat>(this@LiveThreadHostActivity, false) {
            override fun onResponse(response: APIRes.GetLiveChat) {
                super.onResponse(response)

                isFirstCommentLoad = false
                postToHandler {
                    val responseLive = response.live

                    // The shown count comes from the server's participantsCount, not from the
                    // length of the participant list.
                    audiencePredictedNum = responseLive.participantsCount

                    liveAudienceAdapter.addAudience(responseLive.participants, true)
                    showAudienceNum()

                    // Only the exact status "ON_AIR" counts as on air; any other value shows the
                    // stopped state.
                    if ("ON_AIR" == responseLive.status) {
                        showRemoteLiveOnAir()
                    } else {
                        showRemoteLiveStopped()
                    }
                }
            }

            // A failed load closes the screen.
            override fun onPostError() {
                finish()
            }
        })
    }

    // region: live control functions
    private fun startLive() {
        // Each refusal that leaves the activity returns through onActivityResult and calls this
        // again. For example, a first tap with neither permission goes: overlay settings, granted,
        // startLive, mic request, OK, startLive, note screen, OK, startLive, audio check.
        if (!LiveHelper.isAvailableLive()) {
            showWarningOfNotSatisfiedOsRequirements()
            findViewById<TextView>(R.id.liveSwitch).isEnabled = true
        } else if (!PermissionUtil.isGrantedDrawOverlays(this)) {
            PermissionUtil.startRequestDrawOverlays(this, REQUEST_CODE_GRANT_LIVE_OVERLAY_PERMISSION)
        } else if (!PermissionUtil.hasMicPermission(this)) {
            requestMicPermission()
        } else if (!isConfirmedLiveNote) {
            LiveHostNoteActivity.startLiveHostNoteActivity(this, REQUEST_CODE_NOTE_LIVE)
        } else {
            // Last step: the result arrives in resourceAttached, or in resourceUsed if the mic is
            // taken.
            VoiceChatAudioSourceChecker().listenForLive(this)
        }
    }

    /**
     * On success, the switch stays disabled here; the receiver re-enables it on STOP_REQUEST.
     */
    private fun stopLive() {
        if (!LiveHelper.isAvailableLive()) {
            showWarningOfNotSatisfiedOsRequirements()
        } else {
            LiveStreamService.stopService(this)
        }
    }

    /**
     * Requests RECORD_AUDIO through a screen that shows the given explanation string; the result
     * comes back under REQUEST_CODE_GRANT_LIVE_MIC_PERMISSION.
     */
    private fun requestMicPermission() {
        RequestGrantPermissionActivity.startCheckPermissionActivity(this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                R.string.lobi_live_grant_permission_for_mic_input,
                REQUEST_CODE_GRANT_LIVE_MIC_PERMISSION)
    }

    /**
     * A dialog with a fixed message; its OK button only dismisses it.
     */
    private fun showWarningOfNotSatisfiedOsRequirements() {
        AlertDialog.Builder(this)
                .setMessage("\u751f\u914d\u4fe1\u6a5f\u80fd\u306fAndroid\u30d0\u30fc\u30b8\u30e7\u30f36\u4ee5\u964d\u306e\u307f\u4f7f\u7528\u53ef\u80fd\u3067\u3059")
                .setPositiveButton(R.string.lobi_ok) { _, _ -> }
                .create().show()
    }

    // endregion

    // region: show view
    internal fun showRemoteLiveOnAir() {
        // Remote state comes from signaling or the server, apart from the local switch and the
        // host panel.
        showOnAirLiveStatus()
        showOnAirBackground()
    }

    internal fun showRemoteLiveStopped() {
        showOffLiveStatus()
        showOffAirBackground()
    }

    /**
     * The pink stop label is shown while this host is streaming.
     */
    private fun showLiveStopButton() {
        val liveSwitch = findViewById<TextView>(R.id.liveSwitch)
        liveSwitch.text = getString(R.string.lobi_stop_live)
        liveSwitch.background = ResourcesUtils.getResourcesDrawable(this, R.drawable.lobi_button_pink_selector)
    }

    private fun showLiveStartButton() {
        val liveSwitch = findViewById<TextView>(R.id.liveSwitch)
        liveSwitch.text = getString(R.string.lobi_start_live)
        liveSwitch.background = ResourcesUtils.getResourcesDrawable(this, R.drawable.lobi_button_s_green_selector)
    }

    /**
     * The panel icons read the service's mic and screen flags at the moment of the call.
     */
    private fun showHostLiveSetting() {
        val hostSettingView = findViewById<LinearLayout>(R.id.hostLiveSetting)
        hostSettingView.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.hostLiveSettingMic).setImageDrawable(
                ContextCompat.getDrawable(this, if (LiveStreamService.isHostMicOn) R.drawable.icn_mic_toggle_on else R.drawable.icn_mic_toggle_off))
        findViewById<ImageView>(R.id.hostLiveSettingScreen).setImageDrawable(
                ContextCompat.getDrawable(this, if (LiveStreamService.isHostScreenVisibilityOn) R.drawable.live_screen_visible else R.drawable.live_screen_visible_off))
    }

    /**
     * Redraws only while the panel is visible, so mic or screen events while off air never show
     * it.
     */
    private fun updateHostLiveSetting() {
        val hostSettingView = findViewById<LinearLayout>(R.id.hostLiveSetting)
        if (hostSettingView.visibility == View.VISIBLE) {
            showHostLiveSetting()
        }
    }

    private fun hideHostLiveSetting() {
        val hostSettingView = findViewById<LinearLayout>(R.id.hostLiveSetting)
        hostSettingView.visibility = View.GONE
    }

    /**
     * The icon follows the stored preference, not the service's state.
     */
    private fun showVoiceChangeUse() {
        val drawable = ResourcesUtils.getResourcesDrawable(this,
                if (LivePrefManager.getVoiceChangeUse(this)) R.drawable.icn_voice_change_on else R.drawable.icn_voice_change_off)
        findViewById<ImageView>(R.id.hostLiveSettingVoiceChange).setImageDrawable(drawable)
    }

    /**
     * Same as showVoiceChangeUse, for the text-to-speech preference.
     */
    private fun showTextToSpeechUse() {
        val drawable = ResourcesUtils.getResourcesDrawable(this,
                if (LivePrefManager.getTextToSpeechUse(this)) R.drawable.icn_text_to_speech_on else R.drawable.icn_text_to_speech_off)
        findViewById<ImageView>(R.id.hostLiveSettingSpeech).setImageDrawable(drawable)
    }

    // endregion
}
