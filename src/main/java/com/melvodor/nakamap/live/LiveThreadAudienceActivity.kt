/*
 * Runs the viewer side of a live chat stream: it registers with the server, joins a signaling
 * channel, and plays the host's video through an RTC manager while the host is reported on air.
 * Joining posts to the server for a channel key and RTC uid, then joins signaling. Once signaling
 * confirms, periodic pings, stay messages and audience cleanup start, and the live status is
 * loaded. Signaling messages and a host timeout switch between on-air and stopped, creating or
 * releasing the RTC manager. The isLiveJoined flag gates these callbacks, and onPause may hand
 * playback to a background player service instead of leaving.
 */
package com.melvodor.nakamap.live

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.live.LiveAudienceRtcManager
import com.melvodor.libnakamap.live.LiveRtcEventListener
import com.melvodor.libnakamap.live.LiveSignalingHandler
import com.melvodor.libnakamap.live.LiveThreadSignalingHandler
import com.melvodor.libnakamap.live.rtc.ss.capture.RotatableVideoSink
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.getLiveConnectionPing
import com.melvodor.libnakamap.utils.DeviceUtil
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.splash.HttpSchemeHandlerActivity
import com.melvodor.nakamap.activity.splash.SchemeHandlerActivity
import com.melvodor.nakamap.components.ConfirmDialogFragment
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.KeyboardUtil
import com.melvodor.nakamap.utils.getLiveSignalingToken
import com.melvodor.nakamap.utils.schemes.LayoutUtils
import com.melvodor.nakamap.voice.VoiceChatService

import org.json.JSONObject

import timber.log.Timber

import kotlin.math.pow

private val TAG = LiveThreadAudienceActivity::class.java.simpleName
/**
 * Default host timeout in seconds, used when remote config gives zero or a negative value.
 */
private val HOST_SURVIVAL_EXPIRE_DURATION_DEFAULT = 40L
private val REMOTE_CONFIG_KEY_HOST_SURVIVAL_EXPIRE_DURATION = "liveChatEntityExpireDuration"

class LiveThreadAudienceActivity : LiveThreadBaseActivity(), LiveRtcEventListener, RotatableVideoSink.OnConsumeFrameListener {

    /**
     * anchor
     */
    private lateinit var surfaceFrame: FrameLayout

    /**
     * Non-null only while the host's video is being watched; it is created in startLiveViewing and
     * cleared in stopLiveViewing, and whether it is set decides if onPause switches to background
     * playback.
     */
    private var liveAudienceRtcManager: LiveAudienceRtcManager? = null

    /**
     * request parameters
     */
    var channelKey: String? = null

    /**
     * status
     */
    private var isLiveJoined: Boolean = false
    /**
     * Set from RTC mute callbacks; while true, arriving frames do not hide the background.
     */
    private var isHostMuteVideo: Boolean = false
    /**
     * True while the chat editor is open; it blocks the tap that toggles the overlay, so the
     * overlay can't be hidden during typing.
     */
    private var isWhileEditingChat: Boolean = false

    /**
     * data
     */
    internal var rtcUid: Long = 0
    private var expireAt: Long = 0
    /**
     * Size of the host video as last reported by the RTC decoder; both stay 0 until the first
     * decoded frame, and updateVideoSize does nothing until then.
     */
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0

    /**
     * temp data for renew token
     */
    var channelKeyForUpdate: String? = null

    /**
     * rotation
     */
    private lateinit var config: Configuration

    /**
     * ui
     */
    private lateinit var content: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.lobi_live_thread_audience_activity)

        var configuration = resources.configuration
        // Kept as a copy so a later configuration can be diffed against the previous one.
        config = Configuration(configuration)

        // Host timeout in seconds; a remote value of 60 gives a 60 s timeout, while a value of 0
        // or less keeps the 40 s default.
        FirebaseRemoteConfig.getInstance().run {
            val long = getLong("liveChatEntityExpireDuration")
            hostSurvivalExpireDuration = if (long > 0) {
                long
            } else {
                HOST_SURVIVAL_EXPIRE_DURATION_DEFAULT
            }
        }

        // Viewing is full screen; the bars are hidden again on every focus change and shown only
        // while the chat editor is open.
        LayoutUtils.hideStatusBarAndNavigation(this)

        // check/store intent
        var chatId = intent.getStringExtra("chatId")
        this.chatId = chatId
        var groupUid = intent.getStringExtra("groupUid")
        this.groupUid = groupUid

        var currentUser = AccountDatastore.getCurrentUser()
        this.currentUser = currentUser

        initializeCommonView()

        content = findViewById(R.id.lobi_live_thread_content)

        findViewById<View>(R.id.lobi_live_thread_audience_activity_ui_toggle_area).run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tapping toggles the chat overlay. Any alpha below 1, including one partway
                    // through a fade, counts as hidden and starts a fade-in.
                    if (isWhileEditingChat) return

                    if (content.alpha < 1f) {
                        showContent()
                    } else {
                        hideContent()
                    }
                }
            })
        }

        surfaceFrame = findViewById(R.id.lobi_live_thread_audience_activity_surface_frame)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only an orientation change triggers relayout, because the video box and the background
        // depend on which display side is longer.
        var orientationChanged = newConfig.diff(this.config) and ActivityInfo.CONFIG_ORIENTATION != 0
        if (orientationChanged) {
            requestChatWindowLayout()
            KeyboardUtil.hideSoftKeyboard(this)

            updateBackground()
            updateVideoSize()
        }

        this.config = Configuration(newConfig)
    }

    override fun onResume() {
        Timber.tag(TAG).i("onResume")
        super.onResume()

        // Restores the ping back-off to its base, so the next ping cycle started by a fresh join
        // begins with 5 s retries.
        resetPingRetryInterval()

        if (isFirstCommentLoad) {
            loadComments()
        }

        // Returning to the foreground takes playback back from the background service.
        LiveBackgroundPlayerService.stop(this)

        // Joins for the first time, or rejoins after onPause left the live. While the background
        // player kept the session, isLiveJoined is still true and the join is skipped.
        if (!isLiveJoined) {
            joinLive()
        }
    }

    override fun onPause() {
        Timber.tag(TAG).i("onPause")

        super.onPause()

        // When video is playing and the activity is only being backgrounded, the session stays
        // joined and the service keeps playing. Otherwise all pings and signaling are torn down.
        if (null != liveAudienceRtcManager && !isFinishing) {
            // Background playing mode
            Timber.tag(TAG).i("background player started")

            LiveBackgroundPlayerService.start(this@LiveThreadAudienceActivity, chatId)
            Toast.makeText(
                this, R.string.lobi_live_background_player_started, Toast.LENGTH_SHORT
            ).show()
        } else {
            leaveLive()
        }
    }

    override fun onDestroy() {
        Timber.tag(TAG).i("onDestroy")

        super.onDestroy()

        // With background playback active, onPause did not leave, so the session is left here
        // before the service is stopped.
        if (LiveBackgroundPlayerService.isPlaying()) {
            Timber.tag(TAG).i("background player killed")
            leaveLive()
            LiveBackgroundPlayerService.stop(this)
        }

        // Releases the RTC engine in every case, after the surface views are removed.
        stopLiveViewing()

        channelKeyForUpdate = null
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int) {
        showRemoteCapture(uid, width, height)
    }

    override fun onUserMuteVideo(mute: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {

                // A mute shows the on-air background over the frozen video. An unmute only clears
                // the flag and lets the next consumed frame hide the background.
                isHostMuteVideo = mute

                if (mute) {
                    showOnAirBackground()
                }
            }
        })
    }

    /**
     * Fetches a fresh channel key ahead of expiry and parks it in channelKeyForUpdate for
     * onRequestToken to consume. A failed request clears it, so that later request ends the
     * activity.
     */
    override fun onTokenPrivilegeWillExpire() {
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        params.put("group_uid", groupUid)
        params.put("chat_id", chatId)
        params.put("uid", rtcUid.toString())

        API.getLiveChannelKey(params, object : LobiAPICallback<APIRes.GetLiveChannelKey>(this, false) {
            override fun onResponse(res: APIRes.GetLiveChannelKey) {
                super.onResponse(res)

                channelKeyForUpdate = res.channelKey
            }

            override fun onPostError() {
                channelKeyForUpdate = null
            }
        })
    }

    /**
     * The parked key is used once and then cleared. With no key available the viewer can't
     * continue, so the activity finishes on the UI thread.
     */
    override fun onRequestToken() {
        val channelKeyForUpdate = this.channelKeyForUpdate
        if (null != channelKeyForUpdate) {
            liveAudienceRtcManager?.renewChannelKey(channelKeyForUpdate)
            this.channelKeyForUpdate = null
        } else {
            runOnUiThread(object : Runnable {
                override fun run() {
                    this@LiveThreadAudienceActivity.finish()
                }
            })
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        LayoutUtils.hideStatusBarAndNavigation(this)
    }

    /**
     * Forces the overlay visible and restores the system bars so the editor is reachable; the flag
     * then blocks the hide-tap until hideChatEditor.
     */
    override fun showChatEditor() {
        LayoutUtils.showStatusBarAndNavigation(this)
        isWhileEditingChat = true

        showContent()

        super.showChatEditor()
    }

    override fun hideChatEditor() {
        LayoutUtils.hideStatusBarAndNavigation(this)
        isWhileEditingChat = false

        super.hideChatEditor()
    }

    /**
     * Scales the surface frame to fill the display along one side while keeping the video's aspect
     * ratio, and centres it on the other side with a margin.
     */
    private fun updateVideoSize() {
        // check frameWidth, frameHeight
        runOnUiThread(object : Runnable {
            override fun run() {
                if (frameWidth <= 0 || frameHeight <= 0) return
                Timber.tag(TAG).i("updateVideoSize $frameWidth x $frameHeight, child ${surfaceFrame.childCount}, orientation ${resources.configuration.orientation}")

                val dm = DisplayMetrics()
                val actWind = windowManager
                actWind.defaultDisplay.getRealMetrics(dm)
                val dw = dm.widthPixels
                val dh = dm.heightPixels

                // dar is the display ratio. lar is the video ratio, taken as width/height in
                // portrait and as height/width in landscape.
                val dar = dw * 1.0f / dh
                val lar = if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    frameWidth * 1.0f / frameHeight
                } else {
                    frameHeight * 1.0f / frameWidth
                }

                val frameLayout = surfaceFrame
                val params = frameLayout.layoutParams as FrameLayout.LayoutParams
                // Example: a portrait display of 1080x1920 with a 640x360 frame gives dar 0.5625
                // and lar about 1.778, so width 1080, height 607 and top margin (1920-607)/2 =
                // 656. In landscape at 1920x1080 the same frame gives lar 0.5625 < dar 1.778, so
                // width 607, height 1080 and left margin 656.
                if (dar < lar) {
                    // fit to display width
                    params.width = dw
                    params.height = (dw / lar).toInt()
                    params.topMargin = (dh - params.height) / 2
                    params.leftMargin = 0
                } else {
                    // fit to display height
                    params.width = (dh * lar).toInt()
                    params.height = dh
                    params.topMargin = 0
                    params.leftMargin = (dw - params.width) / 2
                }

                frameLayout.layoutParams = params
            }
        })
    }

    /**
     * Called for each frame the sink consumes. The first real frame removes the placeholder
     * background unless the host has muted video.
     */
    override fun onConsumeFrame() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (!isHostMuteVideo) {
                    hideBackground()
                }
            }
        })
    }

    /**
     * Marks the session joined up front, so a second onResume doesn't join twice, then registers
     * for signaling before the request. The join response supplies the channel key and RTC uid
     * later used by startLiveViewing; the signaling channel is joined only after that response
     * arrives.
     */
    private fun joinLive() {
        Timber.tag(TAG).i("joinLive")
        isLiveJoined = true

        LiveThreadSignalingHandler.registerLiveSignalCallback(liveSignalingCallback)

        val params = DefaultRequestParamsBuilder.of(currentUser).build()
        params.put("group_uid", groupUid)
        params.put("chat_id", chatId)

        API.postLiveJoin(params, object : LobiAPICallback<APIRes.PostLiveJoin>(this, false) {
            override fun onResponse(res: APIRes.PostLiveJoin) {
                super.onResponse(res)

                this@LiveThreadAudienceActivity.channelKey = res.channelKey
                rtcUid = res.uid
                expireAt = res.expireAt

                // The token supplier is passed as a function reference for the signaling handler
                // to call.
                LiveThreadSignalingHandler.channelJoin(chatId, this@LiveThreadAudienceActivity,
                        AgoraConfig.agoraAppId, ::getLiveSignalingToken)
            }
        })
    }

    /**
     * onChannelJoined is where the live is fully entered. It announces the join to the other
     * members, then starts the connection ping, the stay broadcast, the dead-audience sweep and
     * the message-timing task before loading the live status.
     */
    private val liveSignalingCallback = object : LiveSignalingHandler.LiveSignalCallback {
        override fun onChannelJoined(chatId: String) {
            LiveThreadSignalingHandler.messageChannelJoinSend(chatId)

            startLiveConnectPing()

            startNotifyMySurvivalToOtherPing()

            startPeriodicRemoveDeadAudience()

            startAcquireTimingOfGuaranteeReceivingMessageFromAllAudience()

            loadLiveThreadContent()
        }

        override fun onSignalingError() {
            Timber.d("onSignalingError")
            runOnUiThread(object : Runnable {
                override fun run() {
                    finish()
                }
            })
        }

        // Messages for another chat are dropped. Parsing happens here, before the UI post, and a
        // body that is not valid JSON makes the JSONObject constructor throw before anything is
        // posted.
        override fun onMessageChannelReceive(chatId: String, account: String, msg: String) {
            if (chatId != this@LiveThreadAudienceActivity.chatId) {
                return
            }

            val signalingMessage = LiveSignalingMessageValue(JSONObject(msg))

            runOnUiThread(object : Runnable {
                override fun run() {
                    // JOIN and STAY refresh the audience list. LIVE_START and STREAMING both
                    // re-arm the host timeout through onLiveOnAir, so a steady flow of STREAMING
                    // messages keeps the viewer on air.
                    when (signalingMessage.type) {
                        LiveSignalingHandler.EventType.JOIN,
                        LiveSignalingHandler.EventType.STAY -> updateAudienceList(signalingMessage)
                        LiveSignalingHandler.EventType.LIVE_START,
                        LiveSignalingHandler.EventType.STREAMING -> {
                            Timber.tag(TAG).i("onMessageChannelReceive ${signalingMessage.type}")
                            onLiveOnAir()
                        }
                        LiveSignalingHandler.EventType.LIVE_STOP -> {
                            Timber.tag(TAG).i("onMessageChannelReceive ${signalingMessage.type}")
                            onLiveStopped()
                        }
                        LiveSignalingHandler.EventType.VOICE_STAMP -> onVoiceStampReceived(signalingMessage.info.audience!!, signalingMessage.info.voiceStamp!!)
                        LiveSignalingHandler.EventType.LIVE_INFORMATION -> onLiveInformationReceived(signalingMessage.info.audience!!, signalingMessage.info.liveInformation!!)
                        else -> Timber.d("Unhandled message type: ${signalingMessage.type} ${signalingMessage.typeString}")
                    }
                }
            })
        }
    }

    /**
     * Clearing isLiveJoined first makes ping and survival callbacks that are still in flight stop
     * themselves, and turns later onLiveOnAir and onLiveStopped calls into no-ops. The RTC manager
     * is left to stopLiveViewing.
     */
    private fun leaveLive() {
        Timber.tag(TAG).i("leaveLive")
        isLiveJoined = false

        stopLiveConnectPing()

        stopNotifyMySurvivalToOtherPing()

        stopPeriodicRemoveDeadAudience()

        stopAcquireTimingOfGuaranteeReceivingMessageFromAllAudience()

        handler.removeCallbacks(hostTimeoutTask)

        LiveThreadSignalingHandler.channelLeave(chatId)
        LiveThreadSignalingHandler.releaseLiveSignalCallback()
    }

    /**
     * Current ping retry delay in seconds; it is doubled on each failure and reset to 5 on
     * success.
     */
    private var pingRetryInterval = PING_RETRY_INTERVAL

    internal fun startLiveConnectPing() {
        liveConnectPingRunnable.run()
    }

    internal fun stopLiveConnectPing() {
        handler.removeCallbacks(liveConnectPingRunnable)
    }

    internal fun updatePingRetryInterval(new: Int = PING_RETRY_INTERVAL) {
        pingRetryInterval = new
    }

    private fun resetPingRetryInterval() {
        updatePingRetryInterval()
    }

    private val liveConnectPingRunnable: Runnable = object : Runnable {

        override fun run() {
            // The retry cap is 5 * 2^5 = 160 s. Tracing repeated failures gives delays of 10, 20,
            // 40, 80, 160 and then 320. The run at 320 exceeds the cap and returns, so six failed
            // requests end the chain until startLiveConnectPing runs again.
            if (pingRetryInterval > PING_RETRY_INTERVAL * 2.0.pow(PING_RETRY_MAX)) {
                // max retry
                return
            }

            val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
            params.put("user_uid", currentUser.uid)
            params.put("channel_id", chatId)

            val pingRunnable = this

            getLiveConnectionPing(params, object : LobiAPICallback<APIRes.GetLiveConnectionPing>(this@LiveThreadAudienceActivity, false) {
                override fun onResponse(res: APIRes.GetLiveConnectionPing) {
                    super.onResponse(res)

                    if (!isLiveJoined) {
                        stopLiveConnectPing()
                        return
                    }

                    // A success resets the back-off and schedules the next ping after the
                    // server-given interval in seconds.
                    updatePingRetryInterval()

                    handler.postDelayed(pingRunnable, res.lobiPingInterval * 1000L)
                }

                override fun onPostError() {
                    super.onPostError()

                    if (!isLiveJoined) {
                        stopLiveConnectPing()
                        return
                    }

                    // The interval is doubled before it is used as the delay, so the first retry
                    // after a 5 s base waits 10 s.
                    updatePingRetryInterval(pingRetryInterval * PING_RETRY_EXTENSION)

                    handler.postDelayed(pingRunnable, pingRetryInterval * 1000L)
                }
            })
        }
    }

    internal fun startNotifyMySurvivalToOtherPing() {
        notifyMySurvivalToOtherRunnable.run()
    }

    private fun stopNotifyMySurvivalToOtherPing() {
        handler.removeCallbacks(notifyMySurvivalToOtherRunnable)
    }

    /**
     * Sends a STAY message every notifyMySurvivalToOtherPingInterval seconds; this is the same
     * message type this activity feeds into updateAudienceList when other members send it. It
     * reschedules itself until leaveLive clears isLiveJoined.
     */
    private val notifyMySurvivalToOtherRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!isLiveJoined) {
                stopNotifyMySurvivalToOtherPing()
                return
            }

            LiveThreadSignalingHandler.messageStay(chatId)

            handler.postDelayed(this, notifyMySurvivalToOtherPingInterval * 1000L)
        }
    }

    /**
     * Loads the live's current participants and status and applies the result through
     * postToHandler. An error ends the activity.
     */
    internal fun loadLiveThreadContent() {
        val liveThreadContentRequestParams = DefaultRequestParamsBuilder.of(currentUser).build()
        liveThreadContentRequestParams.put("group_uid", groupUid)
        liveThreadContentRequestParams.put("chat_id", chatId)
        API.getLiveChat(liveThreadContentRequestParams, object : LobiAPICallback<APIRes.GetLiveChat>(this, false) {

            override fun onResponse(res: APIRes.GetLiveChat) {
                super.onResponse(res)

                isFirstCommentLoad = false

                postToHandler(object : Runnable {
                    override fun run() {
                        res.live.run {
                            audiencePredictedNum = participantsCount
                            liveAudienceAdapter.addAudience(participants, true)

                            showAudienceNum()

                            // Any status other than "ON_AIR" is treated as stopped, which tears
                            // down viewing if it was running.
                            if ("ON_AIR" == status) {
                                onLiveOnAir()
                            } else {
                                onLiveStopped()
                            }
                        }
                    }
                })
            }

            override fun onPostError() {
                this@LiveThreadAudienceActivity.finish()
            }
        })
    }

    private var hostSurvivalExpireDuration = HOST_SURVIVAL_EXPIRE_DURATION_DEFAULT

    /**
     * Fires when no on-air message has re-armed it within hostSurvivalExpireDuration seconds,
     * which ends viewing as if the host had stopped.
     */
    private val hostTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            onLiveStopped()
        }
    }

    /**
     * Cancels any running fade first, so a half-finished hide can't set GONE after this fade-in.
     * The view becomes visible at the start of the 300 ms fade.
     */
    private fun showContent() {
        content.run {
            animate().cancel()
            animate().setDuration(300).withStartAction(object : Runnable {
                override fun run() {
                    content.visibility = View.VISIBLE
                }
            }).alpha(1f)
        }
    }

    /**
     * The view is set GONE only after the 300 ms fade ends.
     */
    private fun hideContent() {
        content.run {
            animate().cancel()
            animate().setDuration(300).alpha(0f).withEndAction(object : Runnable {
                override fun run() {
                    content.visibility = View.GONE
                }
            })
        }
    }

    override fun onJoinChannelSuccess() {
    }

    /**
     * Each call pushes the host timeout back, so with the 40 s default, on-air messages must
     * arrive at least every 40 s or hostTimeoutTask stops viewing. startLiveViewing returns early
     * when a manager already exists, so repeated calls don't create a second one.
     */
    internal fun onLiveOnAir() {
        if (!isLiveJoined) return

        handler.removeCallbacks(hostTimeoutTask)

        // hostSurvivalExpireDuration is in seconds, while Handler delays are in milliseconds.
        handler.postDelayed(hostTimeoutTask, hostSurvivalExpireDuration * 1000)

        startLiveViewing()

        showOnAirLiveStatus()
    }

    /**
     * Besides stopping the video, a stop while the background player runs ends the whole session
     * and stops that service.
     */
    internal fun onLiveStopped() {
        if (!isLiveJoined) return

        handler.removeCallbacks(hostTimeoutTask)

        stopLiveViewing()

        showOffLiveStatus()

        showOffAirBackground()

        if (LiveBackgroundPlayerService.isPlaying()) {
            Timber.tag(TAG).i("background player stopped")
            leaveLive()
            LiveBackgroundPlayerService.stop(this)
        }
    }

    /**
     * Creates the RTC manager at most once and refuses with a toast while voice chat runs. The
     * channel is joined from the prepare callback on the UI thread, using the key and uid from
     * postLiveJoin. The null check there skips joining if viewing was stopped in between.
     */
    private fun startLiveViewing() {

        if (VoiceChatService.isRunning(this)) {
            Toast.makeText(this, R.string.lobi_cannot_watch_live_while_voice_chat, Toast.LENGTH_SHORT).show()
            return
        }

        if (null != liveAudienceRtcManager) return

        liveAudienceRtcManager = LiveAudienceRtcManager(this, AgoraConfig.agoraAppId)

        try {
            liveAudienceRtcManager!!.prepareLiveAudience("LobiLiveThreadAudience", this, {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        if (null != liveAudienceRtcManager) {
                            liveAudienceRtcManager?.joinChannel(chatId, rtcUid, channelKey!!)
                        }
                    }
                })
            })
        } catch (e: NakamapException.Error) {
            // A prepare failure drops the partly built manager and closes the activity.
            Timber.w(e)
            liveAudienceRtcManager = null
            finish()
        }
    }

    /**
     * A first decoded frame for a new host uid replaces any existing surface and resizes the frame
     * only when the resolution changed. It then attaches a new video view with this activity as
     * the frame listener.
     */
    private fun showRemoteCapture(uid: Int, width: Int, height: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                Timber.tag(TAG).i("showRemoteCapture hostUid $uid, $width x $height")

                hideBackground()

                if (surfaceFrame.childCount > 0) {
                    Timber.tag(TAG).i("update host uid")
                    removeSurfaceViewRemoteCapture()
                }

                if (frameWidth != width || frameHeight != height) {
                    this@LiveThreadAudienceActivity.frameWidth = width
                    this@LiveThreadAudienceActivity.frameHeight = height

                    updateVideoSize()
                }

                if (null != liveAudienceRtcManager) {
                    liveAudienceRtcManager?.applyVideoSurfaceView(
                            this@LiveThreadAudienceActivity.surfaceFrame, uid, this@LiveThreadAudienceActivity
                    )
                }
            }
        })
    }

    private fun removeSurfaceViewRemoteCapture() {
        Timber.tag(TAG).i("removeSurfaceViewRemoteCapture child ${surfaceFrame.childCount}")

        surfaceFrame.removeAllViews()
    }

    /**
     * Can be called repeatedly: with no manager, only the surface views are removed.
     */
    private fun stopLiveViewing() {
        removeSurfaceViewRemoteCapture()

        if (null != liveAudienceRtcManager) {
            liveAudienceRtcManager?.run {
                leaveChannel()
                exit()
            }
        }

        liveAudienceRtcManager = null
    }

    private fun hideBackground() {
        background.visibility = View.GONE
    }

    /**
     * After rotation, redraws whichever background applies: off-air when not viewing, and on-air
     * only if the placeholder is still shown over the video.
     */
    private fun updateBackground() {
        if (null == liveAudienceRtcManager) {
            showOffAirBackground()
        } else {
            if (background.visibility == View.VISIBLE) {
                showOnAirBackground()
            }
        }
    }

    companion object {
        /**
         * Opens the viewer, but refuses on devices without Agora support, while this app is
         * streaming live, or while the background player is active.
         */
        @JvmStatic
        fun startActivity(context: Context, chatId: String, groupUid: String) {
            if (!DeviceUtil.isAgoraSupported()) {
                Timber.w(NakamapException.Error("Agora SDK is not supported"))
                return
            }

            if (LiveStreamService.isRunning(context)) {
                // A dialog needs a FragmentActivity. The scheme-handler activities, and any other
                // context, get a toast instead.
                if (context is FragmentActivity && context !is SchemeHandlerActivity && context !is HttpSchemeHandlerActivity) {
                    // Dialog を表示する。
                    ConfirmDialogFragment.build(context).setMessage(R.string.lobi_cannot_view_live_while_live_streaming).setPositive(
                            R.string.lobi_ok).showOnce()
                } else {
                    // Toast を表示する。
                    try {
                        Toast.makeText(context, R.string.lobi_cannot_view_live_while_live_streaming, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
                return
            } else if (LiveBackgroundPlayerService.isPlaying()) {
                try {
                    Toast.makeText(context, R.string.lobi_cannot_watch_live_with_background_player, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Timber.e(e)
                }
                return
            }

            val intent = Intent(context, LiveThreadAudienceActivity::class.java)
            intent.putExtra("chatId", chatId)
            intent.putExtra("groupUid", groupUid)
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            context.startActivity(intent)
        }

        /**
         * Ping back-off settings: the base delay in seconds, the number of doublings before giving
         * up, and the growth factor.
         */
        const val PING_RETRY_INTERVAL = 5
        const val PING_RETRY_MAX = 5
        const val PING_RETRY_EXTENSION = 2
    }
}
