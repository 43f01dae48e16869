/*
 * Shows the participants of one voice chat room, identified by group uid, chat id and channel id,
 * and lets the user connect to it, hang up, or switch to it from another room. The room ids arrive
 * as intent extras in onCreate, the initial list is fetched once from the participants API, and
 * later changes come from two broadcast receivers: one for signaling events (login, join, leave,
 * mic and sound changes) and one for local control events from VoiceChatBroadcaster. Whether this
 * room is the connected one is never stored; it is re-read from VoiceChatService each time. The
 * user's own mic and speaker state is mirrored in two flags that drive the toggle icons.
 */
package com.melvodor.nakamap.voice

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.melvodor.libnakamap.SignalingHandler
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.utils.JSONUtil
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.libnakamap.voice.VoiceChatBroadcaster
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.components.chat.VoiceChatParticipantAdapter
import com.melvodor.nakamap.components.chat.VoiceChatParticipantLoader
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.ResourcesUtils
import com.melvodor.nakamap.utils.getSignalingToken

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Implements VoiceChatAudioSourceCheckerHandler: resourceAttached starts the foreground voice
 * service for this room, and resourceUsed reveals the controls once the service is running.
 */
class VoiceChatParticipantListActivity: PathRoutedActivity(), VoiceChatAudioSourceCheckerHandler {

    companion object {

        /**
         * Stored under the "path" key of the bundle that startActivity hands to PathRouter.
         */
        const val PATH_VOICE_CHAT_PARTICIPANT_LIST_ACTIVITY = "/voice_chat_participant_list_activity"

        @JvmStatic
        fun startActivity(groupUid: String, chatId: String, channelId: String) {
            val bundle = Bundle().apply {
                putString("path", PATH_VOICE_CHAT_PARTICIPANT_LIST_ACTIVITY)
                putString("groupUid", groupUid)
                putString("chatId", chatId)
                putString("channelId", channelId)
            }
            PathRouter.startPath(bundle)
        }
    }

    /**
     * Captured once in onCreate and compared with participant uids in the mic, speaker and
     * setupController handlers.
     */
    private lateinit var me: UserValue

    /**
     * chatId and groupUid filter incoming signaling events; channelId is compared with
     * VoiceChatService.connectingChannel to decide whether this room is the connected one.
     */
    internal lateinit var groupUid: String
    internal lateinit var chatId: String
    internal lateinit var channelId: String

    private lateinit var groupDetail: GroupDetailValue
    private lateinit var participantListView: ListView
    internal lateinit var participantAdapter: VoiceChatParticipantAdapter

    internal lateinit var connectButton: TextView

    private lateinit var controlView: View
    private lateinit var micToggleButton: ImageView
    private lateinit var speakerToggleButton: ImageView

    /**
     * Mirror of the user's own mic and speaker state; both start true until setupController or a
     * signaling event for the current user sets them, and they only drive the toggle icons here.
     */
    private var isMicAvailable = true
    private var isSpeakerAvailable = true

    private lateinit var voiceChatBroadcaster: VoiceChatBroadcaster

    private lateinit var signalingHandler: SignalingHandler

    /**
     * Forwards signaling broadcasts (registered through SignalingHandler.applyReceiver) to
     * dispatchOnSignalingReceive.
     */
    private val agoraSignalingReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchOnSignalingReceive(intent)
        }
    }

    /**
     * Forwards local control broadcasts from VoiceChatBroadcaster to dispatchOnReceive.
     */
    private val voiceChatFunctionBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchOnReceive(intent)
        }
    }

    /**
     * Idle state of the connect button: connect label on a light green background.
     */
    private fun showConnectButton(button: TextView) {
        button.text = getString(R.string.lobi_voice_chat_connect)
        button.background = ResourcesUtils.getResourcesDrawable(this, R.color.lobi_green_light)
    }

    /**
     * Connected state of the connect button: disconnect label on a pink background.
     */
    internal fun showDisconnectButton(button: TextView) {
        button.text = getString(R.string.lobi_voice_chat_disconnect)
        button.background = ResourcesUtils.getResourcesDrawable(this, R.color.lobi_pink)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_voice_chat_participant_list_activity)
        window.setFormat(PixelFormat.RGBA_8888)

        me = AccountDatastore.getCurrentUser()
        groupUid = intent.getStringExtra("groupUid")!!
        chatId = intent.getStringExtra("chatId")!!
        channelId = intent.getStringExtra("channelId")!!

        // Group details supply the toolbar title and the stream host, name and uid put on the
        // service intent in resourceAttached.
        groupDetail = TransactionDatastore.getGroupDetail(groupUid)

        // The views must be bound here before the receivers are registered and before
        // connectButton is touched below, because both receivers and the login check use these
        // fields.
        setupStatusBar()
        setupBackgroundView()
        setupToolBar()
        setupListView()
        setupControlView()

        VoiceChatBroadcaster.registerReceiver(this, voiceChatFunctionBroadcastReceiver)

        voiceChatBroadcaster = VoiceChatBroadcaster(application)
        SignalingHandler.applyReceiver(this, agoraSignalingReceiver)
        signalingHandler = SignalingHandler.getInstance(application, AgoraConfig.agoraAppId)
        // The button starts disabled in setupToolBar. If signaling is already logged in it is
        // enabled at once; otherwise a token is fetched and login started, and the Login signaling
        // event later enables it. Failing to get a token closes the activity.
        if (signalingHandler.isLogin()) {
            connectButton.isEnabled = true
        } else {
            getSignalingToken(this, me, { signalingHandler.login(it) }, { this.finish() })
        }
    }

    override fun onDestroy() {
        // Both receivers are unregistered so no broadcast reaches views of a destroyed activity.
        SignalingHandler.unregisterReceiver(this, agoraSignalingReceiver)
        VoiceChatBroadcaster.unregisterReceiver(this, voiceChatFunctionBroadcastReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Service state can change while the activity is not in front, so the controls are
        // recomputed from VoiceChatService on every resume.
        resumeControlViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupStatusBar() {
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@VoiceChatParticipantListActivity, R.color.lobi_background_dark)
        }
    }

    /**
     * The wallpaper is loaded only when the group is cached and its wallpaper is non-empty;
     * otherwise the layout's default background stays.
     */
    private fun setupBackgroundView() {
        val group = TransactionDatastore.getGroup(groupUid)
        if (group != null) {
            val wallpaper = group.wallpaper
            val imageView = findViewById<ImageLoaderView>(R.id.lobi_voice_chat_background)
            if (!TextUtils.isEmpty(wallpaper)) {
                imageView.loadImage(wallpaper)
            }
        }
    }

    private fun setupToolBar() {
        connectButton = findViewById<TextView>(R.id.lobi_voice_chat_connect)
        // Disabled until signaling login succeeds; see onCreate and dispatchOnSignalingReceive.
        connectButton.isEnabled = false
        connectButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Each tap disables the button for 1000 ms so repeated taps cannot start or stop
                // the service twice.
                connectButton.isEnabled = false
                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        connectButton.isEnabled = true
                    }
                }, 1000L)

                // Three cases: no service running starts a connection; a service on this channel
                // is hung up at once; a service on another channel asks for confirmation before
                // switching.
                if (!VoiceChatService.isRunning(this@VoiceChatParticipantListActivity)) {
                    startConnect()
                } else {
                    if (TextUtils.equals(channelId, VoiceChatService.connectingChannel(this@VoiceChatParticipantListActivity))) {
                        // after = 0 stops the service without the default one second wait.
                        hangup(after = 0)
                    } else {
                        AlertDialog.Builder(this@VoiceChatParticipantListActivity)
                            .setMessage(R.string.lobi_voice_chat_connect_other_room_anotation)
                            .setPositiveButton(R.string.lobi_ok, object: DialogInterface.OnClickListener {
                                override fun onClick(p0: DialogInterface?, p1: Int) {
                                    // Switching rooms hangs up first and starts the new connection
                                    // 1000 ms later, so the stop posted by hangup runs before
                                    // startConnect; the disconnect label is shown right away
                                    // rather than waiting for resourceUsed.
                                    hangup(after = 0)
                                    Handler().postDelayed(object: Runnable {
                                        override fun run() {
                                            startConnect()
                                            showDisconnectButton(connectButton)
                                        }
                                    }, 1000L)
                                }
                            })
                            .setNegativeButton(R.string.lobi_cancel, object: DialogInterface.OnClickListener {
                                // Cancel leaves the other room's connection untouched.
                                override fun onClick(p0: DialogInterface?, p1: Int) {}
                            })
                            .create()
                            .show()
                    }
                }
            }
        })

        val groupNameView = findViewById<TextView>(R.id.lobi_voice_chat_group_name)
        groupNameView.text = groupDetail.name
        val toolbar = findViewById<Toolbar>(R.id.lobi_voice_chat_toolbar)
        initToolBar(toolbar)

        // The status indicator icon is tinted orange.
        findViewById<ImageView>(R.id.lobi_voice_chat_status_indicator)
            .setColorFilter(ContextCompat.getColor(this@VoiceChatParticipantListActivity, R.color.lobi_orange))
    }

    private fun setupListView() {
        participantAdapter = VoiceChatParticipantAdapter()

        val listView = findViewById<ListView>(R.id.lobi_voice_chat_participant_list)
        listView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Taps are ignored unless this room is the connected channel, and a tap on the
                // current user's own row does nothing; any other row opens the settings sheet with
                // its mute status, which must be non-null because of the !!.
                val connectingChannel = VoiceChatService.connectingChannel(this@VoiceChatParticipantListActivity)
                if (channelId != connectingChannel) {
                    return
                }
                val currentUser = AccountDatastore.getCurrentUser()
                val item = participantAdapter.getItem(position)
                val muteStatus = participantAdapter.getMuteStatus(position)
                if (!TextUtils.equals(currentUser.uid, item.uid)) {
                    ParticipantSettingBottomSheet.show(this@VoiceChatParticipantListActivity, item, muteStatus!!)
                }
            }
        }
        listView.adapter = participantAdapter
        participantListView = listView

        val participantCount = findViewById<TextView>(R.id.lobi_participant_count_text)
        // load participants
        object : VoiceChatParticipantLoader(0) {
            override fun callAPI(apiCallback: API.APICallback<APIRes.GetVoiceChatParticipants>) {
                val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
                // The request is scoped to this room by group uid and chat id.
                params["group_uid"] = groupUid
                params["chat_id"] = chatId
                API.getVoiceChatParticipants(params, object : LobiAPICallback<APIRes.GetVoiceChatParticipants>(null) {
                    override fun onResponse(res: APIRes.GetVoiceChatParticipants) {
                        postToHandler(object : Runnable {
                            override fun run() {
                                // The count label shows the server's participantsCount, while join
                                // and leave events later show the adapter's item count instead.
                                val participantsCount = res.participantsCount
                                participantCount.text = getString(R.string.lobi_voice_chat_connecting_count, participantsCount)

                                // The list is replaced wholesale. With a count of 0 it stays empty
                                // and setupController is not called, so the own mic and speaker
                                // flags keep their previous values.
                                participantAdapter.clearItems()
                                if (participantsCount > 0) {
                                    participantAdapter.addItems(res.participants)
                                    participantAdapter.ordered()
                                    // setupController only changes the flags if the first item
                                    // after ordering is the current user; otherwise the icons keep
                                    // their defaults.
                                    setupController(participantAdapter.getItem(0))
                                }
                                // Per-participant controls are shown only while this room is the
                                // connected, running channel.
                                if (shouldShowParticipantController()) {
                                    participantAdapter.showController()
                                } else {
                                    participantAdapter.hideController()
                                }
                            }
                        })
                    }
                })
            }
        }.loadNextPage()
    }

    /**
     * The mic and speaker buttons do not change the flags themselves; they broadcast a request,
     * and the icons change when an OwnMicToggle or OwnSpeakerToggle broadcast reaches
     * dispatchOnReceive or a signaling mic or sound event arrives for the current user.
     */
    private fun setupControlView() {
        controlView = findViewById(R.id.voice_chat_my_setting)
        micToggleButton = findViewById<ImageView>(R.id.voice_chat_mic_toggle)
        micToggleButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                voiceChatBroadcaster.broadcastToggleOwnMic()
            }
        })
        speakerToggleButton = findViewById<ImageView>(R.id.voice_chat_speaker_toggle)
        speakerToggleButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                voiceChatBroadcaster.broadcastToggleOwnSound()
            }
        })
        // The control panel row opens VoiceChatControlPanelActivity.
        findViewById<View>(R.id.voice_chat_control_panel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                VoiceChatControlPanelActivity.startActivity(this@VoiceChatParticipantListActivity)
            }
        })
    }

    /**
     * Own controls and the disconnect label are shown only when the service is running on this
     * channel; no service, or a service on another channel, shows the connect button.
     */
    private fun resumeControlViews() {
        if (!VoiceChatService.isRunning(this)) {
            controlView.visibility = View.GONE
            showConnectButton(connectButton)
        } else {
            if (TextUtils.equals(channelId, VoiceChatService.connectingChannel(this))) {
                controlView.visibility = View.VISIBLE
                showDisconnectButton(connectButton)
            } else {
                controlView.visibility = View.GONE
                showConnectButton(connectButton)
            }
        }
    }

    /**
     * The service stop is delayed by after milliseconds, 1000 by default, and is skipped when no
     * service runs. The mute settings, controls and button are reset immediately either way.
     */
    internal fun hangup(after: Long = 1000L) {
        if (VoiceChatService.isRunning(this)) {
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    VoiceChatService.stopVoiceChatService(this@VoiceChatParticipantListActivity)
                }
            }, after)
        }

        participantAdapter.cleanMuteSetting()
        controlView.visibility = View.GONE
        showConnectButton(connectButton)
    }

    /**
     * Delegates to VoiceChatService; the foreground service itself is started in resourceAttached
     * with this room's details.
     */
    internal fun startConnect() {
        VoiceChatService.startConnect(this)
    }

    override fun resourceAttached() {
        // The service receives the stream host, group name and uid, chat id and channel id for
        // this room.
        val i = Intent(this@VoiceChatParticipantListActivity, VoiceChatService::class.java).apply {
            putExtra("streamHost", groupDetail.streamHost)
            putExtra("groupName", groupDetail.name)
            putExtra("groupUid", groupDetail.uid)
            putExtra("chatId", chatId)
            putExtra("channelId", channelId)
        }
        ContextCompat.startForegroundService(this@VoiceChatParticipantListActivity, i)
    }

    override fun resourceUsed() {
        // Does nothing unless the service is already running; otherwise it switches the UI to the
        // connected state.
        if (!VoiceChatService.isRunning(this)) {
            return
        }
        controlView.visibility = View.VISIBLE
        showDisconnectButton(connectButton)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity results are handed to VoiceChatService.confirmPermission with the request and
        // result codes only.
        VoiceChatService.confirmPermission(this, requestCode, resultCode)
    }

    private fun dispatchOnReceive(intent: Intent) {
        // The extra is compared with each ControlType by equality; any other value, or none, is
        // ignored.
        val serializableExtra = intent.getSerializableExtra("extra_broadcast_key")

        if (serializableExtra == VoiceChatBroadcaster.ControlType.Hangup) {
            // Uses the default 1000 ms delay before stopping the service.
            hangup()

        } else if (serializableExtra == VoiceChatBroadcaster.ControlType.OwnMicToggle) {
            toggleMic()

        } else if (serializableExtra == VoiceChatBroadcaster.ControlType.OwnSpeakerToggle) {
            toggleSpeaker()

        } else if (serializableExtra == VoiceChatBroadcaster.ControlType.ParticipantIndicate) {
            val indication = VoiceChatBroadcaster.getParticipantIndication(intent)
            val participantId = indication.first
            val value = indication.second
            // The raw level is scaled by 256 before it reaches the adapter, so a level of 128
            // becomes 0.5.
            val v = value / 256.0f

            participantAdapter.updateTalkIndicator(participantId, v)

        } else if (serializableExtra == VoiceChatBroadcaster.ControlType.ParticipantMute) {
            val participantMute = VoiceChatBroadcaster.getParticipantMute(intent)
            val participantId = participantMute.first
            val isMuted = participantMute.second
            // The mute change is applied to the adapter only; the own mic and speaker flags are
            // not touched here.
            participantAdapter.updateMuteSetting(participantId, isMuted)
        }
    }

    private fun dispatchOnSignalingReceive(intent: Intent) {
        // Login enables the connect button and LoginFail hangs up with a toast. Every participant
        // event reads its JSON payload and skips the event when the payload is null; other control
        // types are ignored.
        val controlType = SignalingHandler.getControlType(intent)
        when (controlType) {
            SignalingHandler.ControlType.Login -> {
                connectButton.isEnabled = true
            }

            SignalingHandler.ControlType.LoginFail -> {
                hangup()
                Toast.makeText(applicationContext, R.string.lobi_voice_chat_connection_fail, Toast.LENGTH_SHORT).show()
            }

            SignalingHandler.ControlType.Join -> {
                val json = SignalingHandler.getParticipantInfoForIntent(intent)
                if (json != null) {
                    addParticipantInfo(json)
                }
            }

            SignalingHandler.ControlType.Leave -> {
                val json = SignalingHandler.getParticipantInfoForIntent(intent)
                if (json != null) {
                    removeParticipantInfo(json)
                }
            }

            SignalingHandler.ControlType.MicOn -> {
                val json = SignalingHandler.getParticipantInfoForIntent(intent)
                if (json != null) {
                    updateMicSettingForParticipantInfo(json, true)
                }
            }

            SignalingHandler.ControlType.MicOff -> {
                val json = SignalingHandler.getParticipantInfoForIntent(intent)
                if (json != null) {
                    updateMicSettingForParticipantInfo(json, false)
                }
            }

            SignalingHandler.ControlType.SoundOn -> {
                val json = SignalingHandler.getParticipantInfoForIntent(intent)
                if (json != null) {
                    updateSpeakerSettingForParticipantInfo(json, true)
                }
            }

            SignalingHandler.ControlType.SoundOff -> {
                val json = SignalingHandler.getParticipantInfoForIntent(intent)
                if (json != null) {
                    updateSpeakerSettingForParticipantInfo(json, false)
                }
            }

            else -> {}
        }
    }

    /**
     * Events for another chat or group are dropped before parsing the participant. The adapter row
     * is always updated; only when the participant is the current user do the own flag and mic
     * icon follow too.
     */
    private fun updateMicSettingForParticipantInfo(json: JSONObject, on: Boolean) {
        val chatId = JSONUtil.getString(json, "chat_id", null)
        val groupId = JSONUtil.getString(json, "group_uid", null)
        if (!TextUtils.equals(this.chatId, chatId)) {
            return
        }
        if (!TextUtils.equals(this.groupUid, groupId)) {
            return
        }

        val p = JSONUtil.getJSONObject(json, "participant")
        val participantValue = VoiceChatParticipantValue(p)
        participantAdapter.updateMicSetting(participantValue.participantId, on)

        if (me.uid == participantValue.uid) {
            isMicAvailable = on
            toggleResourceForMic()
        }
    }

    /**
     * Same filtering as the mic handler, applied to the speaker flag and sound icon.
     */
    private fun updateSpeakerSettingForParticipantInfo(json: JSONObject, on: Boolean) {
        val chatId = JSONUtil.getString(json, "chat_id", null)
        val groupId = JSONUtil.getString(json, "group_uid", null)
        if (!TextUtils.equals(this.chatId, chatId)) {
            return
        }
        if (!TextUtils.equals(this.groupUid, groupId)) {
            return
        }

        val p = JSONUtil.getJSONObject(json, "participant")
        val participantValue = VoiceChatParticipantValue(p)
        participantAdapter.updateSoundSetting(participantValue.participantId, on)

        if (me.uid == participantValue.uid) {
            isSpeakerAvailable = on
            toggleResourceForSound()
        }
    }

    /**
     * Events for other rooms are dropped. A participant already in the list, by equality, is not
     * added again, so a repeated join changes nothing.
     */
    private fun addParticipantInfo(json: JSONObject) {
        val chatId = JSONUtil.getString(json, "chat_id", null)
        val groupId = JSONUtil.getString(json, "group_uid", null)
        if (!TextUtils.equals(this.chatId, chatId)) {
            return
        }
        if (!TextUtils.equals(this.groupUid, groupId)) {
            return
        }

        val p = JSONUtil.getJSONObject(json, "participant")
        val participantValue = VoiceChatParticipantValue(p)
        if (!participantAdapter.items.contains(participantValue)) {
            participantAdapter.items.add(participantValue)
            // After adding, the list is re-sorted, the count label is set from the adapter's size,
            // the controller visibility is recomputed, and a setting entry is created for the new
            // participant before the list is redrawn.
            participantAdapter.ordered()
            val participantCount = findViewById<TextView>(R.id.lobi_participant_count_text)
            val participantsCount = participantAdapter.items.size
            participantCount.text = getString(R.string.lobi_voice_chat_connecting_count, participantsCount)

            if (shouldShowParticipantController()) {
                participantAdapter.showController()
            } else {
                participantAdapter.hideController()
            }
            participantAdapter.createParticipantSetting(this, participantValue.participantId)
            participantAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Unlike the other handlers this one does not compare chat id or group uid; it removes the
     * participant only if an equal value is in the list.
     */
    private fun removeParticipantInfo(json: JSONObject) {
        val p = JSONUtil.getJSONObject(json, "participant")
        val participantValue = VoiceChatParticipantValue(p)
        if (participantAdapter.items.contains(participantValue)) {
            participantAdapter.items.remove(participantValue)
            val currentUser = AccountDatastore.getCurrentUser()
            // When the current user leaves, the per-participant controls are hidden.
            if (currentUser.uid == participantValue.uid) {
                participantAdapter.hideController()
            }
            participantAdapter.notifyDataSetChanged()
            val participantCount = findViewById<TextView>(R.id.lobi_participant_count_text)
            val participantsCount = participantAdapter.items.size
            participantCount.text = getString(R.string.lobi_voice_chat_connecting_count, participantsCount)
        }
    }

    /**
     * True only when the service reports this channel as the connecting one and is running; a
     * stale connectingChannel with no running service gives false.
     */
    internal fun shouldShowParticipantController(): Boolean {
        val connectingChannel = VoiceChatService.connectingChannel(this)
        return connectingChannel == channelId && VoiceChatService.isRunning(this)
    }

    /**
     * Only a value whose uid is the current user's sets the own flags and icons; any other
     * participant leaves them unchanged.
     */
    internal fun setupController(myParticipantValue: VoiceChatParticipantValue) {
        val currentUser = me
        if (currentUser.uid == myParticipantValue.uid) {
            isMicAvailable = myParticipantValue.mic
            isSpeakerAvailable = myParticipantValue.speaker
            toggleResourceForMic()
            toggleResourceForSound()
        }
    }

    /**
     * Flips the own mic flag and refreshes its icon.
     */
    private fun toggleMic() {
        isMicAvailable = !isMicAvailable
        toggleResourceForMic()
    }

    /**
     * Keeps the mic following the speaker: turning the speaker on also turns a muted mic on, and
     * turning it off also mutes the mic. For example mic on and speaker on, then a toggle, gives
     * speaker off and mic off.
     */
    private fun toggleSpeaker() {
        isSpeakerAvailable = !isSpeakerAvailable
        toggleResourceForSound()

        if (isSpeakerAvailable) {
            if (!isMicAvailable) {
                toggleMic()
            }
        } else {
            if (isMicAvailable) {
                toggleMic()
            }
        }
    }

    /**
     * Picks the on or off mic icon from isMicAvailable.
     */
    private fun toggleResourceForMic() {
        val res =
            if (isMicAvailable) R.drawable.icn_mic_toggle_on
            else R.drawable.icn_mic_toggle_off
        micToggleButton.setImageResource(res)
    }

    /**
     * Picks the on or off sound icon from isSpeakerAvailable.
     */
    private fun toggleResourceForSound() {
        val res =
            if (isSpeakerAvailable) R.drawable.icn_sound_toggle_on
            else R.drawable.icn_sound_toggle_off
        speakerToggleButton.setImageResource(res)
    }

}
