/*
 * Runs a live screen broadcast as a foreground service. onStartCommand reads the session from the
 * intent and joins the RTC channel. The first stats report with exactly one user starts screen
 * capture, which pushes each frame to RTC, and opens the Lobi and signaling connections. Controls
 * arrive as local broadcasts: the companion setters change static flags and broadcast, and
 * liveLocalBroadcastReceiver applies the change to RTC and rebuilds the notification. Stopping
 * also goes through a broadcast: requestStop leaves the channel, onLeaveChannel disconnects both
 * connections, and stopSelfSafely ends the service once both are gone; onDestroy releases the
 * rest.
 */
package com.melvodor.nakamap.live

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.renderscript.Matrix4f
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.common.math.IntMath
import com.melvodor.libnakamap.RtcEventListener
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.live.LiveHostRtcManager
import com.melvodor.libnakamap.live.rtc.ss.GLRender
import com.melvodor.libnakamap.live.rtc.ss.ImgTexFrame
import com.melvodor.libnakamap.live.rtc.ss.SinkConnector
import com.melvodor.libnakamap.live.rtc.ss.capture.ScreenCapture
import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.utils.DeviceUtil
import com.melvodor.libnakamap.value.LiveAudienceValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.application.LobiActivityLifecycleCallbacks
import com.melvodor.nakamap.application.NakamapApplication
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.AUDIENCE_COMMENT
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.AUDIENCE_JOIN
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.HOST_MIC
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.HOST_SCREEN_VISIBILITY
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.MIC_INPUT
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.STOP_REQUEST
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.TEXT_TO_SPEECH_SPEED
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.TEXT_TO_SPEECH_USE
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.VOICE_CHANGE_USE
import com.melvodor.nakamap.live.LiveLocalBroadcaster.BroadcastValueType.VOICE_PITCH_VALUE
import com.melvodor.nakamap.live.stream.ControllerView
import com.melvodor.nakamap.live.stream.LobiConnection
import com.melvodor.nakamap.live.stream.SignalingConnection
import com.melvodor.nakamap.model.firebase.remoteconfig.RemoteConfig
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.notification.NotificationChannelRegister
import com.melvodor.nakamap.pref.LivePrefManager

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.video.AgoraVideoFrame

import timber.log.Timber

/**
 * Also used as the wake lock tag.
 */
private val TAG = LiveStreamService::class.java.simpleName

/**
 * How long, in milliseconds, a played voice stamp counts as recent when lowering the volume of the
 * next one.
 */
private val DURATION_OF_VOICE_STAMP_SOUND =
    1200
/**
 * Grace period after requestStop before stopRunnable stops the service even if the disconnect
 * callbacks have not finished.
 */
private val DELAY_MILLIS_TO_STOP = 5000L
private val TIMEOUT_WAKE_LOCK_MILLISECONDS = (6 * 60 * 60 * 1000).toLong()
/**
 * Lower bound for the damped voice stamp volume passed to SoundPool.
 */
private val VOICE_STAMP_MIN_VOLUME = 0.0f
/**
 * Volume used when no voice stamp has played recently.
 */
private val VOICE_STAMP_MAX_VOLUME = 0.65f

class LiveStreamService : Service(), RtcEventListener, LobiActivityLifecycleCallbacks.OnMoveApplicationListener {

    /**
     * Set by onJoinChannelSuccess; requestStop uses it to choose between leaving the channel and
     * calling onLeaveChannel directly.
     */
    private var isRtcChannelJoined: Boolean = false
    /**
     * Ensures the start logic in onRtcStats runs once, on the first report with at least one user.
     */
    private var isRtcStatsReceived: Boolean = false
    private var rtcUid: Long = 0
    private lateinit var channelKey: String
    /**
     * Key fetched by onTokenPrivilegeWillExpire and held until onRequestToken applies it; null
     * means no key is pending.
     */
    private var channelKeyForUpdate: String? = null
    private var expireAt: Long = 0

    private lateinit var windowManager: WindowManager
    private lateinit var fabContainer: ControllerView
    private var screenCapture: ScreenCapture? = null
    private lateinit var liveHostRtcManager: LiveHostRtcManager
    private var screenGLRender: GLRender? = null
    /**
     * Once true, onRtcStats ignores reports, requestStop does nothing and the notification shows
     * the stop text.
     */
    private var isStopRequested: Boolean = false
    /**
     * Created without a looper argument, so it posts to the thread that built the service.
     */
    private val handler = Handler()
    private lateinit var wakeLock: PowerManager.WakeLock
    private var lobiConnection: LobiConnection? = null

    private var soundPool: SoundPool? = null
    private val blockedUserIds = AccountRepository.blockingUserIdsLiveData
    /**
     * Expiry times, in elapsedRealtime milliseconds, of voice stamps that are still counted as
     * playing.
     */
    private val recentVoiceStampExpires = mutableListOf<Long>()

    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate() {
        super.onCreate()
        // Each session starts with the mic and screen sharing on, whatever the previous session
        // left in these static flags.
        setMic(this, true)
        setScreenVisibility(this, true)

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        liveHostRtcManager = LiveHostRtcManager(this, AgoraConfig.agoraAppId)

        initializeFabContainer()
        // Assumes the host's own thread screen is in front at start, so shouldMuteLocalVideoStream
        // is true until the app moves elsewhere.
        isForegroundHostOwnThread = true
        (application as NakamapApplication).callbacks.addOnMoveApplicationListener(this)

        NotificationChannelRegister.createNecessaryChannels(this)

        LiveLocalBroadcaster.registerReceiver(this, liveLocalBroadcastReceiver)
        // Acquired with a 6-hour timeout, so the lock releases itself; onDestroy releases it only
        // if it is still held.
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG).apply {
                    acquire(6 * 3600 * 1000L /*6 hours*/)
                }

        // The pool is sized by LiveVoiceStamps.maxSounds and filled with the stamp sounds before
        // any stamp can arrive.
        soundPool = createSoundPool().apply { LiveVoiceStamps.loadTo(this@LiveStreamService, this) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is required; chatId and groupUid go into the companion so other components
        // can read the active session.
        chatId = intent!!.getStringExtra(EXTRA_CHAT_ID)
        groupUid = intent.getStringExtra(EXTRA_GROUP_UID)
        rtcUid = intent.getLongExtra(EXTRA_RTC_UID, 0L)
        channelKey = intent.getStringExtra(EXTRA_CHANNEL_KEY)
        expireAt = intent.getLongExtra(EXTRA_EXPIRE_AT, 0L)
        LiveLocalBroadcaster.broadcastLiveStart(this)
        // Uses the same notification id as updateNotification, so later updates replace this
        // notification.
        startForeground(7000000, createNotification().build())

        // RTCセットアップ & 開始
        try {
            Timber.i("RTC prepare")
            // The channel is joined only from the prepare callback; an exception goes through
            // stopService, which sends a stop request instead of stopping directly.
            liveHostRtcManager.prepareLiveHost("LobiLiveHost", this) {
                Timber.i("RTC joinChannel")
                liveHostRtcManager.joinChannel(chatId, rtcUid, channelKey)
            }
        } catch (ex: Exception) {
            stopService(this)
            Timber.w(ex)
        }
        // A killed service is not restarted, so onStartCommand never runs without this session's
        // extras.
        return Service.START_NOT_STICKY
    }

    override fun onJoinChannelSuccess() {
        isRtcChannelJoined = true
    }

    override fun onRtcStats(users: Int) {
        // Posts to the handler so flags and views are touched on the handler's thread; reports
        // after a stop request are dropped.
        handler.post {
            if (isStopRequested) return@post
            if (!isRtcStatsReceived && users > 0) {
                isRtcStatsReceived = true
                Timber.i("RTC onRtcStats: users=$users")
                // A count of 1 means only the host is in the channel. For example, users=2 shows
                // the toast and stops the live.
                if (users == 1) {
                    // Live開始時の音量等を設定
                    liveHostRtcManager.pushAdjustRecordingSignalVolume(LivePrefManager.getLiveMicVolume(this@LiveStreamService))

                    // ボイスチェンジ利用時の対応
                    if(LivePrefManager.getVoiceChangeUse(this)) {
                        liveHostRtcManager.setVoicePitch(LivePrefManager.getVoicePitchValue(this))
                    }
                    // The live starts before capture begins, so the first frames pushed already
                    // belong to a running stream.
                    liveHostRtcManager.startLive()
                    initializeCaptureInstance()
                    // Non-null here, because initializeCaptureInstance either assigned
                    // screenCapture or threw.
                    screenCapture!!.start()

                    lobiConnection = LobiConnection(this, chatId, groupUid,
                            AccountDatastore.getCurrentUserUid()!!).connect()

                    // Assigning through the property stores the connection in
                    // SignalingConnection.instance.
                    signalingConnection = SignalingConnection(chatId, application,
                            ::onVoiceStampReceived).connect()

                    Analytics.logLiveStart()
                    // 文字読み上げ ON or OFFログ, ボイスチェンジON or OFF ログ
                    Analytics.logTextToSpeechStatusOnStart(this)
                    Analytics.logVoiceChangeStatusOnStart(this)
                } else {
                    Toast.makeText(this, R.string.lobi_alert_use_live_with_streaming, Toast.LENGTH_SHORT).show()
                    stopService(this)
                }
            }
        }
    }

    override fun onTokenPrivilegeWillExpire() {
        // Fetches a fresh key before the current one expires; it is only stored here and applied
        // later in onRequestToken.
        API.getLiveChannelKey(
                DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser())
                        .build().apply {
                            put("group_uid", groupUid)
                            put("chat_id", chatId)
                            put("uid", rtcUid.toString())
                        },
                object : LobiAPICallback<APIRes.GetLiveChannelKey>(this, false) {
                    override fun onResponse(response: APIRes.GetLiveChannelKey) {
                        super.onResponse(response)
                        channelKeyForUpdate = response.channelKey
                    }

                    // Failing to get a new key ends the live, because the channel cannot continue
                    // once the old key lapses.
                    override fun onPostError() {
                        stopService(this@LiveStreamService)
                    }
                })
    }

    /**
     * Applies the pending key once and then clears it; if no key was fetched, nothing happens.
     */
    override fun onRequestToken() {
        channelKeyForUpdate?.let {
            liveHostRtcManager.renewChannelKey(it)
            channelKeyForUpdate = null
        }
    }

    /**
     * Swiping the task away ends the live through the normal stop path.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        stopService(this)
    }

    override fun onMoveForeground() {
        showControlPanel()
    }

    override fun onMoveBackground() {
        showControlPanel()
        // In the background the host is not viewing the thread, so video is sent again unless
        // screen sharing is off.
        isForegroundHostOwnThread = false
        liveHostRtcManager.pushMuteLocalVideoStream(shouldMuteLocalVideoStream)
    }

    override fun foregroundActivity(activity: Activity) {
        // The capture permission helper activity must not change panel visibility or the mute
        // state.
        if (activity is ScreenCapture.ScreenCaptureAssistantActivity) return

        // True only for a LiveThreadHostActivity showing this chat; any other activity makes it
        // false and shows the floating panel.
        isForegroundHostOwnThread = (activity as? LiveThreadHostActivity)?.chatId == chatId
        if (isForegroundHostOwnThread) hideControlPanel() else showControlPanel()
        liveHostRtcManager.pushMuteLocalVideoStream(shouldMuteLocalVideoStream)
    }

    @SuppressLint("WrongConstant")
    private fun initializeCaptureInstance() {
        screenGLRender = GLRender()

        val screenSize = Point()
        windowManager.defaultDisplay.getSize(screenSize)
        val screenWidth = screenSize.x
        val screenHeight = screenSize.y
        // A zero or negative size is rejected before any GL or capture setup uses it.
        if (screenWidth <= 0 || screenHeight <= 0) {
            throw NakamapException.Error("Invalid offscreen resolution")
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        screenCapture = ScreenCapture(applicationContext, screenGLRender, metrics.densityDpi).also {
            it.mImgTexSrcConnector.connect(object : SinkConnector<ImgTexFrame>() {
                override fun onFormatChanged(obj: Any) {
                    // nop
                }

                // Wraps each captured texture in an AgoraVideoFrame that shares the render's EGL
                // context and pushes it to RTC.
                override fun onFrameAvailable(frame: ImgTexFrame) {
                    val videoFrame = AgoraVideoFrame().apply {
                        format = 11//Texture_OES
                        timeStamp = frame.pts
                        textureID = frame.mTextureId
                        syncMode = true
                        eglContext14 = screenGLRender!!.eglContext
                        // If the display and the frame have the same orientation, the frame passes
                        // unchanged. Otherwise width and height are swapped and a rotation is
                        // prepended. Example: a 1080x1920 screen with a 1920x1080 frame gives
                        // stride 1080 and height 1920.
                        if ((screenWidth > screenHeight) == (frame.mFormat.mWidth > frame.mFormat.mHeight)) {
                            stride = frame.mFormat.mWidth
                            height = frame.mFormat.mHeight
                            transform = frame.mTexMatrix
                        } else {
                            stride = frame.mFormat.mHeight
                            height = frame.mFormat.mWidth
                            transform = Matrix4f().run {
                                // Multiplies ROTATE_MAT by the frame's texture matrix, so the
                                // rotation applies on top of the frame's own transform.
                                loadMultiply(ROTATE_MAT, Matrix4f(frame.mTexMatrix))
                                array
                            }
                        }
                    }
                    liveHostRtcManager.pushExternalVideoFrame(videoFrame)
                }
            })

            it.setOnScreenCaptureListener(object : ScreenCapture.OnScreenCaptureListener {
                override fun onStarted() {
                    Timber.d("Screen Record Started")
                }

                override fun onError(err: Int) {
                    Timber.w(NakamapException.Error("screen capture start error! error_code=$err"))
                    // Codes -1 and -2 get specific messages and any other code gets a generic one;
                    // every error then ends the live.
                    when (err) {
                        -1 -> Toast.makeText(this@LiveStreamService, R.string.lobi_live_screen_capture_fail_on_system_error, Toast.LENGTH_LONG).show()
                        -2 -> Toast.makeText(this@LiveStreamService, R.string.lobi_live_screen_capture_fail_on_permission_error, Toast.LENGTH_LONG).show()
                        else -> {
                            Toast.makeText(this@LiveStreamService, R.string.lobi_live_screen_capture_fail_on_something_error, Toast.LENGTH_LONG).show()
                        }
                    }
                    stopService(this@LiveStreamService)
                }
            })
        }
        // The renderer is initialised with the screen size only after the capture source and its
        // frame sink are connected.
        screenGLRender!!.init(screenWidth, screenHeight)
    }

    /**
     * Repeated stop requests are ignored, so the timeout is scheduled and the channel is left only
     * once.
     */
    private fun requestStop() {
        if (isStopRequested) return
        Timber.i("RTC requestStop")
        isStopRequested = true
        // Fallback in case the leave or disconnect callbacks never arrive.
        handler.postDelayed(stopRunnable, DELAY_MILLIS_TO_STOP)
        if (isRtcChannelJoined) {
            liveHostRtcManager.leaveChannel()
        } else {
            // 未参加時に onLeaveChannel が呼ばれないため
            onLeaveChannel(0)
        }
    }

    /**
     * Logs the session, then disconnects both connections; each completion nulls its field and
     * retries stopSelfSafely. The last call covers the case where both are already null, for
     * example a stop before capture started, which stops immediately.
     */
    override fun onLeaveChannel(totalDuration: Int?) {
        Analytics.logLiveStop(
                totalDuration,
                LivePrefManager.isVoiceStampAllowed(this),
                LivePrefManager.isVoiceStampSoundEnabled(this))
        signalingConnection?.let { Analytics.logVoiceStamp(it.numVoiceStamps) }
        lobiConnection?.disconnect {
            lobiConnection?.release()
            lobiConnection = null
            stopSelfSafely()
        }
        signalingConnection?.disconnect {
            signalingConnection?.release()
            signalingConnection = null
            stopSelfSafely()
        }
        stopSelfSafely()
    }

    /**
     * Stops only when both connections have been released, so whichever disconnect finishes last
     * triggers stopSelf.
     */
    private fun stopSelfSafely() {
        if (lobiConnection != null) return
        if (signalingConnection != null) return
        Timber.i("connections disconnected")
        stopSelf()
    }

    override fun onDestroy() {
        // Destruction can come without requestStop, for example from stopRunnable or the system,
        // so the flag is set here to make pending posted work do nothing.
        if (!isStopRequested) {
            Timber.i("forced to stop: kill")
            isStopRequested = true
        }
        // Cancels the timeout so it cannot fire after the service is gone.
        handler.removeCallbacks(stopRunnable)

        liveHostRtcManager.exit()
        lobiConnection?.release()
        lobiConnection = null
        signalingConnection?.release()
        signalingConnection = null

        deInitCaptureInstance()

        windowManager.removeView(fabContainer)
        LiveLocalBroadcaster.unRegisterReceiver(this, liveLocalBroadcastReceiver)
        (application as NakamapApplication).callbacks.removeOnMoveApplicationListener(this@LiveStreamService)
        if (wakeLock.isHeld) {
            wakeLock.release()
        }

        // Clears the static session state so callers reading the companion do not see the ended
        // chat.
        isForegroundHostOwnThread = false
        chatId = ""
        groupUid = ""
        channelKeyForUpdate = null
        soundPool?.release()
        soundPool = null
        super.onDestroy()
    }

    private fun deInitCaptureInstance() {
        screenCapture?.let {
            it.release()
            screenCapture = null
        }
        screenGLRender?.let {
            it.quit()
            screenGLRender = null
        }
    }

    override fun onAudioVolumeIndication(speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo>, totalVolume: Int) {
        // nop
    }

    override fun onConnectionLost() {
        Timber.i("RTC connection lost")
        stopService(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Video is muted whenever sharing is off, or when the host is looking at their own thread.
     * With sharing on and the host elsewhere, it is sent.
     */
    private val shouldMuteLocalVideoStream: Boolean
        get() {
            return !isHostScreenVisibilityOn || isForegroundHostOwnThread
        }

    /**
     * Backed by the static SignalingConnection.instance, so the connection is shared with code
     * outside this service.
     */
    private var signalingConnection: SignalingConnection?
        get() = SignalingConnection.instance
        set(value) {
            SignalingConnection.instance = value
        }

    /**
     * Runs only if the stop path has not finished within DELAY_MILLIS_TO_STOP.
     */
    private val stopRunnable = Runnable {
        Timber.i("force to stop: timeout")
        stopSelf()
    }

    /**
     * Ignores stamps when they are disallowed in preferences or remote config, or come from a
     * blocked user. Sound plays only if enabled and present; the banner shows for every stamp that
     * passes the filters.
     */
    private fun onVoiceStampReceived(user: LiveAudienceValue, voiceStamp: VoiceStamp, numVoiceStamps: Int) {
        if (!LivePrefManager.isVoiceStampAllowed(this) || !RemoteConfig.isLiveVoiceStampEnabled()) return
        if (blockedUserIds.value?.contains(user.uid) == true) return
        soundPool?.let { pool ->
            val sound = voiceStamp.sound
            if (LivePrefManager.isVoiceStampSoundEnabled(this) && sound != null) {
                val now = SystemClock.elapsedRealtime()
                // Drops expiry times that are already past, so only stamps still playing lower the
                // volume.
                recentVoiceStampExpires.removeAll { expire -> expire < now }
                // The volume is 0.65 - n²×0.02 with a floor of 0, for n recent stamps. n=0 gives
                // 0.65, n=3 gives 0.47, and n=6 or more gives 0.
                val volume = (VOICE_STAMP_MAX_VOLUME - IntMath.pow(recentVoiceStampExpires.size, 2) * 0.02f).coerceAtLeast(VOICE_STAMP_MIN_VOLUME)
                sound.play(this, pool, volume, volume)
                // The stamp just played counts as recent for DURATION_OF_VOICE_STAMP_SOUND
                // milliseconds.
                recentVoiceStampExpires.add(now + DURATION_OF_VOICE_STAMP_SOUND)
            }
        }
        fabContainer.displayVoiceStampNotification(voiceStamp, numVoiceStamps)
    }

    private fun initializeFabContainer() {
        fabContainer = ControllerView(this).also {
            // Tapping the panel hides it and opens the host's thread screen for this chat.
            it.setOnClick {
                hideControlPanel()
                LiveThreadHostActivity.startActivity(this@LiveStreamService, chatId, groupUid)
            }
        }
    }

    /**
     * Rebuilt on every update, so the text follows isStopRequested and the action icons follow the
     * static mic and screen flags at build time.
     */
    private fun createNotification(): NotificationCompat.Builder {
        // Falls back to an empty name when the group detail is not in the datastore.
        val groupName = TransactionDatastore.getGroupDetail(groupUid)?.name ?: ""
        val builder = NotificationChannelRegister.ChannelType.LIVE_NOW.createNotificationBuilder(this)
        builder.setContentTitle(getString(R.string.lobi_lobi))

        if (isStopRequested) {
            builder.setContentText(getString(R.string.lobi_stop_live))
        } else {
            builder.setContentText(getString(R.string.lobi_live_now, groupName))
        }
        builder.setSmallIcon(R.drawable.live_onair)

        // 通知バーからLive画面への直接アクセス
        val openLivePageIntent = LiveNotificationBarBroadcastReceiver.createOpenLiveIntent(this, AccountDatastore.getCurrentUserUid()!!, groupUid, chatId)
        // FLAG_CANCEL_CURRENT replaces any earlier content PendingIntent, so the newest one is
        // used.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 0, openLivePageIntent, PendingIntent.FLAG_CANCEL_CURRENT))

        // 配信停止action
        val stopLiveAction: NotificationCompat.Action = createIntentAction(
                Pair("extra_broadcast_key", LiveNotificationBarBroadcastReceiver.BroadcastValueType.EXTRA_LIVE_STOP),
                R.drawable.voice_chat_hangup, getString(R.string.lobi_stop_live), 1)
        // マイクオフactionの生成
        val isMicOn = LiveStreamService.isHostMicOn
        // Request codes 1, 2 and 3 keep the three broadcast PendingIntents apart, because their
        // intents differ only in extras, which PendingIntent matching ignores.
        val muteLiveAction = createIntentAction(
                Pair("extra_broadcast_key", LiveNotificationBarBroadcastReceiver.BroadcastValueType.EXTRA_HOST_MIC),
                if (isMicOn) R.drawable.icn_mic_toggle_on else R.drawable.icn_mic_toggle_off,
                getString(if (isMicOn) R.string.lobi_mic_mute_on else R.string.lobi_mic_mute_off), 2)
        // 画面表示actionの生成
        val isScreenOn = LiveStreamService.isHostScreenVisibilityOn
        val displayLiveAction = createIntentAction(
                Pair("extra_broadcast_key", LiveNotificationBarBroadcastReceiver.BroadcastValueType.EXTRA_HOST_SCREEN_VISIBILITY),
                if (isScreenOn) R.drawable.live_screen_visible else R.drawable.live_screen_visible_off,
                getString(if (isScreenOn) R.string.lobi_llve_turn_off_screen_sharing else R.string.lobi_live_restart_screen_sharing), 3)
        builder.addAction(stopLiveAction)
        builder.addAction(muteLiveAction)
        builder.addAction(displayLiveAction)

        // Before Oreo, priority and vibration are set on the notification; from Oreo the channel
        // controls them.
        if (!DeviceUtil.hasOreo()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setVibrate(LongArray(0))
        }
        // Repeated updates to the same notification do not alert again.
        builder.setOnlyAlertOnce(true)
        return builder
    }

    private fun createIntentAction(intentExtra: Pair<String, LiveNotificationBarBroadcastReceiver.BroadcastValueType>,
                                   iconId: Int, title: String, requestCode: Int): NotificationCompat.Action {
        val intent = Intent(this, LiveNotificationBarBroadcastReceiver::class.java)
        intent.action = "com.melvodor.nakamap.live.LIVE_NOTIFICATION_BAR_BROADCASTRECEIVER"
        intent.putExtra(intentExtra.first, intentExtra.second)
        return NotificationCompat.Action.Builder(iconId, title,
                PendingIntent.getBroadcast(this, requestCode, intent, 0)).build()
    }

    private fun showControlPanel() {
        // The panel is changed only while the service is listed as running.
        if (isRunning(applicationContext)) {
            fabContainer.visibility = View.VISIBLE
        }
    }

    private fun hideControlPanel() {
        if (isRunning(applicationContext)) {
            fabContainer.visibility = View.GONE
            fabContainer.onHideControllerView()
        }
    }

    /**
     * Receives the local control broadcasts. Values it does not handle fall through the when and
     * are ignored.
     */
    private val liveLocalBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getSerializableExtra("extra_broadcast_key")) {
                STOP_REQUEST -> {
                    requestStop()
                    updateNotification(context)
                }
                HOST_MIC -> {
                    // setMic has already updated isHostMicOn, so the mute sent is its inverse.
                    liveHostRtcManager.pushMuteLocalAudioStream(!isHostMicOn)
                    updateNotification(context)
                }
                HOST_SCREEN_VISIBILITY -> {
                    // Recomputes the mute from the visibility flag that setScreenVisibility
                    // already changed.
                    liveHostRtcManager.pushMuteLocalVideoStream(shouldMuteLocalVideoStream)
                    updateNotification(context)
                }
                MIC_INPUT -> {
                    // Applies the new mic volume, or 0 if the extra is missing.
                    liveHostRtcManager.pushAdjustRecordingSignalVolume(intent.getIntExtra("extra_volume", 0))
                }
                AUDIENCE_COMMENT -> {
                    fabContainer.displayCommentNotification(intent.getStringExtra(LiveLocalBroadcaster.EXTRA_MESSAGE))
                }
                AUDIENCE_JOIN -> {
                    fabContainer.displaySystemNotification(intent.getStringExtra(LiveLocalBroadcaster.EXTRA_MESSAGE))
                }
                TEXT_TO_SPEECH_USE -> {
                    fabContainer.changeTextToSpeechUse()
                    Analytics.logTextToSpeechUse(context)
                }
                TEXT_TO_SPEECH_SPEED -> {
                    fabContainer.changeTextToSpeechSpeed()
                }
                VOICE_CHANGE_USE -> {
                    toggleVoiceChangeUse()
                }
                VOICE_PITCH_VALUE -> {
                    // The new pitch is applied only while voice change is on; otherwise it waits
                    // for the next toggle.
                    if(LivePrefManager.getVoiceChangeUse(this@LiveStreamService)) {
                        liveHostRtcManager.setVoicePitch(LivePrefManager.getVoicePitchValue(this@LiveStreamService))
                    }
                }
            }
        }

        private fun updateNotification(context: Context) {
            val manager = NotificationManagerCompat.from(context)
            // Uses the same id as startForeground, so the existing notification is replaced.
            manager.notify(7000000, createNotification().build())
        }
    }

    private fun toggleVoiceChangeUse() {
        if(LivePrefManager.getVoiceChangeUse(this)) {
            liveHostRtcManager.setVoicePitch(LivePrefManager.getVoicePitchValue(this))
        }
        else {
            // With voice change off, the pitch returns to 1.0f.
            liveHostRtcManager.setVoicePitch(1.0f)
        }
        Analytics.logVoiceChangeUse(this)
    }

    private fun createSoundPool(): SoundPool {
        return SoundPool.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setMaxStreams(LiveVoiceStamps.maxSounds)
                .build()
    }

    companion object {
        /**
         * Intent extra keys read in onStartCommand.
         */
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_GROUP_UID = "groupUid"
        const val EXTRA_RTC_UID = "rtcUid"
        const val EXTRA_CHANNEL_KEY = "channelKey"
        const val EXTRA_EXPIRE_AT = "expireAt"

        /**
         * Static so other components can read the active session; onDestroy resets both to empty.
         */
        var chatId: String = ""
        var groupUid: String = ""
        var isForegroundHostOwnThread: Boolean = false
        /**
         * Only setMic can change this flag, and it also broadcasts so the running service applies
         * the change.
         */
        var isHostMicOn: Boolean = true
            private set
        var isHostScreenVisibilityOn: Boolean = true
            private set

        @Suppress("DEPRECATION")
        @JvmStatic
        fun isRunning(context: Context): Boolean {
            return (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .getRunningServices(Integer.MAX_VALUE)
                    .any { it.service.className == LiveStreamService::class.java.name }
        }

        @JvmStatic
        fun stopService(context: Context) {
            LiveLocalBroadcaster.broadcastLiveStopRequest(context)
        }

        fun setMic(context: Context, enabled: Boolean) {
            isHostMicOn = enabled
            LiveLocalBroadcaster.broadcastLiveMicChange(context)
        }

        fun setScreenVisibility(context: Context, visible: Boolean) {
            // The receiver reads this flag, through shouldMuteLocalVideoStream, when the
            // visibility broadcast arrives.
            isHostScreenVisibilityOn = visible
            LiveLocalBroadcaster.broadcastLiveScreenVisibilityChange(context)
        }

        /**
         * Used in onFrameAvailable only when the frame's orientation differs from the display's.
         */
        val ROTATE_MAT = Matrix4f(floatArrayOf(
                0f, -1f, 0f, 0f,
                1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 1f, 0f, 1f))

    }
}
