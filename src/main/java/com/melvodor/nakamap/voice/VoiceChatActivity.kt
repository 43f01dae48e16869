/*
 * Hosts one group's voice chat room: a reply thread under a chat, a participant strip, a message
 * editor and call controls. onCreate checks the intent, requests a signaling login or loads
 * replies, then builds the views in a fixed order; onResume and onPause register and unregister
 * group event streaming. Call state belongs to VoiceChatService and is mirrored in connectButton,
 * controlView and the mic and speaker flags, which follow broadcasts from VoiceChatBroadcaster and
 * SignalingHandler. After startConnect, the audio source checker's resourceAttached callback
 * starts VoiceChatService in the foreground for this room's channel.
 */
package com.melvodor.nakamap.voice

import android.app.Activity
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
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.melvodor.libnakamap.SignalingHandler
import com.melvodor.libnakamap.SignalingHandler.ControlType
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder
import com.melvodor.libnakamap.utils.DebugAssert
import com.melvodor.libnakamap.utils.DeviceUtil
import com.melvodor.libnakamap.utils.JSONUtil
import com.melvodor.libnakamap.utils.ViewUtils
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.libnakamap.voice.VoiceChatBroadcaster
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatEditPictureButton
import com.melvodor.nakamap.activity.stamp.StampActivity
import com.melvodor.nakamap.activity.stamp.StampStoreDetailActivity
import com.melvodor.nakamap.chat.viewholder.ChatListItemData
import com.melvodor.nakamap.components.ChatOptionPopupWindow
import com.melvodor.nakamap.components.ConfirmDialogFragment
import com.melvodor.nakamap.components.EditStampButton
import com.melvodor.nakamap.components.HorizontalLoadableListView
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.LobiListView
import com.melvodor.nakamap.components.UIEditText
import com.melvodor.nakamap.components.chat.VoiceChatHorizontalParticipantAdapter
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.net.groupevent.GroupEventListener
import com.melvodor.nakamap.net.groupevent.GroupEventManager
import com.melvodor.nakamap.pref.GeneralPrefManager
import com.melvodor.nakamap.pref.VoiceChatPrefManager
import com.melvodor.nakamap.utils.ChatEditUtils
import com.melvodor.nakamap.utils.GalleryUtil
import com.melvodor.nakamap.utils.KeyboardUtil
import com.melvodor.nakamap.utils.ResourcesUtils
import com.melvodor.nakamap.utils.SelectionManager
import com.melvodor.nakamap.utils.getSignalingToken
import com.melvodor.nakamap.utils.proxy.BundleProxy

import org.json.JSONObject

import timber.log.Timber

/**
 * Request code for the album or document picker. onActivityResult treats only this code with
 * RESULT_OK as a picture selection and sends every other result to
 * VoiceChatService.confirmPermission, so a permission request reusing 3 with RESULT_OK would be
 * read as a picture pick.
 */
private const val REQUEST_CODE_OPEN_DOCUMENT = 3

/**
 * resourceAttached and resourceUsed below implement VoiceChatAudioSourceCheckerHandler, so this
 * activity receives the microphone probe results when it is passed to the checker as its context.
 */
class VoiceChatActivity : PathRoutedActivity(), VoiceChatHandler, VoiceChatAudioSourceCheckerHandler {
    /**
     * Both are read from the intent in onCreate and replaced by the stored connection values when
     * the user accepts the reconnect dialog; the participant event filters compare against the
     * current values.
     */
    lateinit var groupUid: String
    lateinit var chatId: String
    /**
     * ToolBarClickListener disables this for 1000 ms per tap; showConnectButton and
     * showDisconnectButton set its label and color.
     */
    lateinit var connectButton: TextView

    lateinit var voiceChatParticipantAdapter: VoiceChatHorizontalParticipantAdapter
    /**
     * Recomputed on every scroll callback: true when the footer is on screen, when the last chat
     * row has its vertical midpoint inside the list, or when there is no child view to measure.
     */
    var isLastChatShown = false

    /**
     * Current user, set in onCreate only after validateIntent confirmed one exists.
     */
    lateinit var me: UserValue

    companion object {
        const val PATH_VOICE_CHAT_ACTIVITY: String = "/voice_chat_activity"

        private const val GROUP_UID_TAG = "groupUid"
        private const val CHAT_ID_TAG = "chatId"

        /**
         * On devices without Agora support this only logs a warning and opens nothing; otherwise
         * it fetches the group and hands chatId, groupUid and context to StartActivityCallback.
         */
        @JvmStatic
        fun startActivity(context: Context, groupUid: String, chatId: String) {
            if (!DeviceUtil.isAgoraSupported()) {
                Timber.w(NakamapException.Error("Agora SDK is not supported"))
                return
            }
            // The group is fetched with sub-leaders and without members.
            API.getGroupV2(GetGroupV2ParamsBuilder.of(groupUid, AccountDatastore.getCurrentUser()).includeSubLeader().excludeMember().build(),
                    StartActivityCallback(chatId, groupUid, context))
        }

        /**
         * Carries the two extras validateIntent requires; the group for groupUid must also be
         * cached in TransactionDatastore or onCreate finishes right away.
         */
        fun createIntent(context: Context, groupUid: String, chatId: String) = Intent(context, VoiceChatActivity::class.java).apply {
            putExtra(CHAT_ID_TAG, chatId)
            putExtra(GROUP_UID_TAG, groupUid)
        }
    }

    private lateinit var controlView: View
    private lateinit var refreshView: LobiListView
    private lateinit var micToggleButton: ImageView
    private lateinit var speakerToggleButton: ImageView
    private lateinit var voiceChangeToggleButton: ImageView
    private lateinit var noParticipantAnnotationText: TextView
    /**
     * Built in onCreate from the application; the mic, speaker and voice pitch buttons broadcast
     * through it instead of changing local state directly.
     */
    private lateinit var voiceChatBroadcaster: VoiceChatBroadcaster

    lateinit var postChatButton: View
    lateinit var messageEditor: UIEditText
    lateinit var listView: ListView
    lateinit var photoButton: ChatEditPictureButton
    lateinit var voiceChatListAdapter: VoiceChatListAdapter
    lateinit var signalingHandler: SignalingHandler
    private lateinit var stampButton: EditStampButton
    var rootChat: ChatValue? = null

    /**
     * onResume calls load only when this is false, so with its initial true the first resume
     * relies on the load or signaling login started in onCreate.
     */
    var isFirstLoad: Boolean = true
    /**
     * Local mirror of this user's mic state that drives the mic icon: set by setupController,
     * flipped by OwnMicToggle broadcasts and by toggleSpeaker, or set by MicOn and MicOff
     * signaling about this user.
     */
    private var isMicAvailable: Boolean = true
    /**
     * Same as isMicAvailable for the speaker, driven by setupController, OwnSpeakerToggle
     * broadcasts and SoundOn or SoundOff signaling.
     */
    private var isSpeakerAvailable: Boolean = true
    /**
     * Compared with VoiceChatService.connectingChannel to tell whether the running call belongs to
     * this room; while null, resourceAttached starts no service and the participant list action is
     * ignored.
     */
    var channelId: String? = null

    private lateinit var groupValue: GroupValue
    private lateinit var participantListView: HorizontalLoadableListView
    /**
     * Back presses wait on askIfNeeded, and each successful hang-up reports channelId to it.
     */
    internal val npsChecker = NpsChecker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An invalid intent has already finished the activity inside validateIntent; returning
        // here skips setContentView and every setup call, so no view field is initialized.
        if (!validateIntent()) {
            VoiceChatPrefManager.clearVoiceChatConnectionInfo(applicationContext)
            return
        }

        val intent = intent
        me = AccountDatastore.getCurrentUser()
        chatId = intent.getStringExtra(CHAT_ID_TAG)
        groupUid = intent.getStringExtra(GROUP_UID_TAG)
        // validateIntent already found a cached group for this uid.
        groupValue = TransactionDatastore.getGroup(groupUid)
        VoiceChatBroadcaster.registerReceiver(this, voiceChatFunctionBroadcastReceiver)
        voiceChatBroadcaster = VoiceChatBroadcaster(application)

        // The receiver is applied before login is requested, so the Login broadcast can reach
        // dispatchOnSignalingReceive, which calls load.
        SignalingHandler.applyReceiver(this, agoraSignalingReceiver)
        signalingHandler = SignalingHandler.getInstance(application, AgoraConfig.agoraAppId)

        // Without a signaling session a token is fetched and login requested, and replies load
        // later on the Login broadcast; if the token cannot be fetched the activity finishes.
        if (!signalingHandler.isLogin()) {
            getSignalingToken(this@VoiceChatActivity, me, { token -> signalingHandler.login(token) }, {
                finish()
            })
        } else {
            load()
        }

        // The setup calls below depend on groupValue, groupUid and voiceChatBroadcaster assigned
        // above; setupListView also builds the participant strip and starts its count request.
        setContentView(R.layout.lobi_voice_chat_activity)
        window.setFormat(PixelFormat.RGBA_8888)

        setupStatusBar()
        setupBackgroundView()
        setupToolBar()
        setupListView()
        setupEditorComponent()
        setupControlView()

        // Shown when no VoiceChatService is running yet a connecting channel is still reported.
        // Accepting switches groupUid, chatId, channelId and groupValue to the stored connection
        // before connecting, while the views built above keep the intent's group; declining clears
        // the stored info.
        if (!VoiceChatService.isRunning(this) && !TextUtils.isEmpty(VoiceChatService.connectingChannel(this))) {
            AlertDialog.Builder(this).setMessage(R.string.lobi_voice_chat_reconnect_confirm)
                    .setPositiveButton(R.string.lobi_ok) { _, _ ->
                        val storedGroupUid = VoiceChatPrefManager.getVoiceChatConnectionGroupUid(this@VoiceChatActivity)
                        groupUid = storedGroupUid
                        chatId = VoiceChatPrefManager.getVoiceChatConnectionChatId(this@VoiceChatActivity)
                        channelId = VoiceChatPrefManager.getVoiceChatConnectionChannelId(this@VoiceChatActivity)
                        groupValue = TransactionDatastore.getGroup(storedGroupUid)
                        startConnect()
                    }
                    .setNegativeButton(R.string.lobi_cancel) { _, _ -> VoiceChatPrefManager.clearVoiceChatConnectionInfo(applicationContext) }.create()
                    .show()
        }
    }

    /**
     * Hides the keyboard for whichever view has focus and stops group event streaming until
     * onResume registers it again.
     */
    override fun onPause() {
        super.onPause()
        currentFocus?.let {
            KeyboardUtil.hideSoftKeyboard(this, it)
        }
        stopGroupStreaming()
    }

    /**
     * Finishes if the group detail has left the cache. Otherwise refreshes the adapter's block
     * ids, syncs the controls with the service, restarts streaming, reloads replies after the
     * first load and updates the stamp badge.
     */
    override fun onResume() {
        super.onResume()
        val groupDetail = TransactionDatastore.getGroupDetail(groupUid)
        if (groupDetail == null) {
            Timber.w(NakamapException.Error("GroupDetailValue is null. Finish the VoiceChatActivity."))
            finish()
            return
        }
        voiceChatListAdapter.updateBlockUserIds()
        voiceChatListAdapter.notifyDataSetChanged()
        resumeControlViews()
        startGroupStreaming()
        if (!isFirstLoad) {
            load()
        }
        stampButton.setVisibleBadge(GeneralPrefManager.isUpdatedstamp(this))
    }

    /**
     * Clears the picture selection and undoes the receiver and streaming registrations before the
     * platform teardown.
     */
    override fun onDestroy() {
        SelectionManager.getManager().deleteSelection()
        stopGroupStreaming()
        SignalingHandler.unregisterReceiver(this, agoraSignalingReceiver)
        VoiceChatBroadcaster.unregisterReceiver(this, voiceChatFunctionBroadcastReceiver)
        super.onDestroy()
    }

    /**
     * The cast assumes each clicked item's data is a ChatValue; replies without a stampUid are
     * ignored.
     */
    private fun onStampClick(position: Int, itemView: Any, itemData: ChatListItemData) {
        (itemData.data as ChatValue).stampUid?.let {
            StampStoreDetailActivity.startStampStoreDetailActivityFromReply(it)
        }
    }

    /**
     * super.onBackPressed runs only when askIfNeeded invokes the callback, so leaving can be held
     * back by that check.
     */
    override fun onBackPressed() {
        npsChecker.askIfNeeded { super.onBackPressed() }
    }

    /**
     * Checks in order: the group uid extra, a current user, the chat id extra, a cached group. The
     * first failure finishes the activity and returns false.
     */
    private fun validateIntent(): Boolean {
        val intent = intent
        if (intent.getStringExtra(GROUP_UID_TAG) == null) {
            finish()
            return false
        }
        if (AccountDatastore.getCurrentUser() == null) {
            finish()
            return false
        }
        if (intent.getStringExtra(CHAT_ID_TAG) == null) {
            finish()
            return false
        }
        if (TransactionDatastore.getGroup(intent.getStringExtra(GROUP_UID_TAG)) == null) {
            finish()
            return false
        }
        return true
    }

    private fun setupBackgroundView() {
        val wallpaper = groupValue.wallpaper
        val backgroundView = findViewById<ImageLoaderView>(R.id.lobi_voice_chat_background)
        // With no wallpaper the background view keeps its layout default.
        if (!TextUtils.isEmpty(wallpaper)) {
            backgroundView.loadImage(wallpaper)
        }
    }

    private fun setupToolBar() {
        connectButton = findViewById(R.id.lobi_voice_chat_connect)
        connectButton.isEnabled = false
        connectButton.setOnClickListener(ToolBarClickListener(this))
        val groupName = findViewById<TextView>(R.id.lobi_voice_chat_group_name)
        groupName.text = groupValue.name
        // Taps on either option area do nothing until rootChat is set.
        findViewById<ImageView>(R.id.lobi_voice_chat_option_menu).setOnClickListener { view -> rootChat?.let { openVoiceOptionMenu(view, it) } }
        findViewById<LinearLayout>(R.id.lobi_voice_chat_option_menu_area).setOnClickListener { view -> rootChat?.let { openVoiceOptionMenu(view, it) } }
        initToolBar(findViewById(R.id.lobi_voice_chat_toolbar))
        findViewById<ImageView>(R.id.lobi_voice_chat_status_indicator).setColorFilter(ContextCompat.getColor(this, R.color.lobi_orange))
    }

    /**
     * NavigationClickListener is set after the parent's setup, replacing any navigation listener
     * set there.
     */
    override fun initToolBar(toolbar: Toolbar) {
        super.initToolBar(toolbar)
        toolbar.setNavigationOnClickListener(NavigationClickListener(this))
    }

    /**
     * The list action opens the full participant list only once channelId is known. The footer
     * loader is dismissed right after the page 0 count request starts.
     */
    private fun setupParticipantView() {
        findViewById<View>(R.id.lobi_voice_chat_participant_list_action).setOnClickListener { channelId?.let { VoiceChatParticipantListActivity.startActivity(groupUid, chatId, it) } }
        noParticipantAnnotationText = findViewById(R.id.lobi_voice_chat_no_participnat_annotation)
        participantListView = findViewById(R.id.lobi_participant_list)
        voiceChatParticipantAdapter = VoiceChatHorizontalParticipantAdapter()
        participantListView.adapter = voiceChatParticipantAdapter
        val countText = findViewById<TextView>(R.id.lobi_participant_count_text)
        ParticipantCountLoader(this, countText, 0).loadNextPage()
        participantListView.dismissFooterLoaderView()
    }

    /**
     * Pull-to-refresh reloads replies. The scroll listener and positionForLatestChat both subtract
     * footerViewsCount, which the single footer Space added below makes 1.
     */
    private fun setupListView() {
        refreshView = findViewById(R.id.lobi_voice_chat_list)
        refreshView.setOnTopRefreshListener { load() }
        val groupDetail = TransactionDatastore.getGroupDetail(groupUid)
        voiceChatListAdapter = VoiceChatListAdapter(this, groupDetail)
        // Both adapter and data are force-unwrapped, so a stamp click that delivers null for
        // either throws.
        voiceChatListAdapter.onStampClickListener = StampClickListenerAdapter { pos, v, data -> onStampClick(pos, v!!, data!!) }
        listView = refreshView.listView
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            // Example: one header, 18 chats and one footer give totalItemCount 20 and
            // totalItemPosition 19. First 12 with 7 visible gives 19, so the last chat row counts
            // only if its midpoint lies inside the list; first 13 with 7 visible gives 20, meaning
            // the footer is on screen.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val lastViewedPosition: Int = firstVisibleItem + visibleItemCount
                val totalItemPosition = totalItemCount - (view as ListView).footerViewsCount
                isLastChatShown = false
                if (lastViewedPosition == totalItemPosition) {
                    val child = view.getChildAt(view.childCount - 1)
                    child?.run {
                        // Midpoint of the last visible chat row; at most view.height means its
                        // upper half is on screen.
                        val childBoundTop = bottom - height / 2
                        if (childBoundTop <= view.height) {
                            isLastChatShown = true
                        }
                    } ?: run {
                        isLastChatShown = true
                    }
                } else if (lastViewedPosition > totalItemPosition) {
                    isLastChatShown = true
                }
            }
        })
        listView.addHeaderView(Space(this))
        listView.addFooterView(Space(this))
        listView.adapter = voiceChatListAdapter
        setupParticipantView()
        ViewUtils.hideOverscrollEdge(listView)
    }

    private fun setupEditorComponent() {
        setupStampButton()
        setupPhotoButton()
        setupEditor()
        setupPostChatButton()
    }

    private fun setupStampButton() {
        // True when at least one stamp is in the cache; passed to the stamp button together with
        // its click listener.
        val isStampDownloaded = TransactionDatastore.getStampList().size > 0
        stampButton = findViewById(R.id.lobi_voice_chat_stamp_button)
        stampButton.setOnClickEditStampButtonListener(object : EditStampButton.OnClickEditStampButtonListener {
            override fun onClickEditStampButton() {
                StampActivity.startStampReply(TransactionDatastore.getGroupDetail(groupUid), chatId)
            }
        }, isStampDownloaded)
    }

    private fun setupPhotoButton() {
        photoButton = findViewById(R.id.lobi_voice_chat_photo_button)
        // the request code is checked again in onActivityResult
        photoButton.setOnClickListener { GalleryUtil.startAlbumOrDocumentApp(this@VoiceChatActivity, REQUEST_CODE_OPEN_DOCUMENT) }
    }

    /**
     * The mic and speaker buttons only broadcast; their icons change when the OwnMicToggle or
     * OwnSpeakerToggle broadcast comes back to dispatchOnReceive.
     */
    private fun setupControlView() {
        controlView = findViewById(R.id.voice_chat_my_setting)
        micToggleButton = findViewById<ImageView>(R.id.voice_chat_mic_toggle).apply {
            setOnClickListener { voiceChatBroadcaster.broadcastToggleOwnMic() }
        }
        speakerToggleButton = findViewById<ImageView>(R.id.voice_chat_speaker_toggle).apply {
            setOnClickListener { voiceChatBroadcaster.broadcastToggleOwnSound() }
        }
        voiceChangeToggleButton = findViewById<ImageView>(R.id.voice_chat_voice_change_toggle).apply {
            setOnClickListener {
                // The preference is flipped and stored first, so the icon, the snackbar shown only
                // when switching on, and the broadcast all see the new value.
                val isUsingVoicePitch = !VoiceChatPrefManager.getVoicePitchUse(this@VoiceChatActivity)
                VoiceChatPrefManager.setVoicePitchUse(this@VoiceChatActivity, isUsingVoicePitch)
                showVoiceChangeUseResource()
                if (isUsingVoicePitch) Snackbar.make(this@VoiceChatActivity.findViewById(R.id.voiceChatSettingSnackBar), R.string.lobi_note_voice_changer_to_on, Snackbar.LENGTH_SHORT).show()
                voiceChatBroadcaster.broadcastToggleVoicePitch()
            }
        }
        // The initial icon follows the stored preference.
        showVoiceChangeUseResource()

        findViewById<View>(R.id.voice_chat_control_panel).setOnClickListener {
            VoiceChatControlPanelActivity.startActivity(this@VoiceChatActivity)
        }
    }

    /**
     * Runs on every focus change, such as returning from the picker, so the photo and send buttons
     * follow the current selection.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        ChatEditUtils.setSelectedPicture(applicationContext, photoButton)
        updateSendButton()
    }

    private fun setupEditor() {
        messageEditor = findViewById(R.id.lobi_voice_chat_editor)
        messageEditor.setOnTextChangedListener(object : UIEditText.OnTextChangedListener {
            override fun onTextChanged(charSequence: CharSequence) {
                updateSendButton()
            }
        })
    }

    /**
     * Picture posts keep the button enabled; a text-only post disables it until updateSendButton
     * next runs on a text or focus change.
     */
    private fun setupPostChatButton() {
        postChatButton = findViewById(R.id.lobi_voice_chat_post)
        postChatButton.setOnClickListener {
            val message: String = messageEditor.text.toString()
            if (ChatEditUtils.getCountSelectedPictures() > 0) {
                postChatWithImage(message)
            } else {
                postChat(message)
                it.isEnabled = false
            }
        }
        postChatButton.isEnabled = false
    }

    /**
     * Enabled when there is text or a selected picture and the text is at most 1000 characters.
     * Examples: empty text with 2 pictures is enabled; 1001 characters is disabled even with
     * pictures; empty with no pictures is disabled.
     */
    private fun updateSendButton() {
        val editorLength = messageEditor.text?.length ?: 0
        postChatButton.isEnabled = (editorLength != 0 || ChatEditUtils.getCountSelectedPictures() != 0) && editorLength <= 1000
    }

    /**
     * A status bar color shows only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and the
     * translucent status flag is cleared.
     */
    private fun setupStatusBar() {
        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.lobi_background_dark)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item finishes directly and does not pass through npsChecker the way
        // onBackPressed does.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Requests the replies addressed to chatId in group groupUid with the user's token;
     * LoadRepliesCallback handles the response.
     */
    private fun load() {
        val data = HashMap<String, String>()
        APIUtil.setUserToken(data, me)
        data["uid"] = groupUid
        data["to"] = chatId
        API.getGroupChatReplies(data, LoadRepliesCallback(this, this, false))
    }

    /**
     * Controls show and the button reads disconnect only when a running service's channel equals
     * channelId; no service and another room's call both show the connect state.
     */
    internal fun resumeControlViews() {
        if (!VoiceChatService.isRunning(this)) {
            controlView.visibility = View.GONE
            showConnectButton(connectButton)
        } else if (channelId == VoiceChatService.connectingChannel(this)) {
            controlView.visibility = View.VISIBLE
            showDisconnectButton(connectButton)
        } else {
            controlView.visibility = View.GONE
            showConnectButton(connectButton)
        }
    }

    /**
     * One instance serves both register and unregister, so stopGroupStreaming removes what
     * startGroupStreaming added.
     */
    private val groupEventListener: GroupEventListener = VoiceChatGroupEventListener(this)

    internal fun startGroupStreaming() {
        val groupDetail = TransactionDatastore.getGroupDetail(groupUid)
        GroupEventManager.getInstance().register(groupDetail, groupEventListener)
    }

    private fun stopGroupStreaming() = GroupEventManager.getInstance().unregister(groupEventListener)

    /**
     * Posts the text as a reply to chatId through ChatEditUtils, with PostChatCallback handling
     * the response.
     */
    private fun postChat(message: String) {
        val bundle = intent.extras
        DebugAssert.assertNotNull(bundle)
        val callback: API.APICallback<APIRes.PostGroupChat> = PostChatCallback(this, this, false)
        ChatEditUtils.postChat(callback, message, groupUid, chatId, false)
    }

    /**
     * Collects each selected image's url for the size check. When the check reports the limit
     * exceeded nothing is posted and the editor keeps its text; otherwise text and pictures are
     * posted, the keyboard is hidden, the editor cleared and the photo button restored.
     */
    private fun postChatWithImage(message: String) {
        val picture = SelectionManager.getManager().takeSelectionCopy()
        val urlList = ArrayList<String>(picture.size)
        for (imageData in picture) {
            urlList.add(imageData.url)
        }

        ChatEditUtils.checkUploadFileSize(this, urlList, object : ChatEditUtils.CheckFileSizeCallback {
            override fun onSizeCheckFinish(isLessThanFileSizeLimit: Boolean) {
                if (!isLessThanFileSizeLimit) return
                val groupDetail = TransactionDatastore.getGroupDetail(groupUid)
                ChatEditUtils.postMultiples(this@VoiceChatActivity, groupDetail, message, chatId, false, picture)
                KeyboardUtil.hideSoftKeyboard(this@VoiceChatActivity, messageEditor)
                messageEditor.setText("")
                photoButton.showButton()
            }
        })
    }

    /**
     * Index of the last row before the footer, clamped to 0. With a header, 10 chats and a footer,
     * count 12 gives 12 - 1 - 1 = 10, the last chat; with no chats, count 2 gives 0, the header.
     */
    private fun positionForLatestChat(): Int {
        return (listView.count - listView.footerViewsCount - 1).run { if (this < 0) 0 else this }
    }

    /**
     * The index is taken now and setSelection is posted to a later main-thread pass.
     */
    internal fun showLatestChat() {
        val default = positionForLatestChat()
        listView.post { listView.setSelection(default) }
    }

    /**
     * The service stop waits after ms (1000 by default, 0 from the toolbar) while the controls
     * switch to connect at once; nothing is posted when no service runs.
     */
    internal fun hangup(after: Long = 1000) {
        if (VoiceChatService.isRunning(this)) {
            Handler().postDelayed({ VoiceChatService.stopVoiceChatService(this) }, after)
        }
        controlView.visibility = View.GONE
        showConnectButton(connectButton)
    }

    internal fun startConnect() {
        VoiceChatService.startConnect(this)
    }

    /**
     * Without channelId the checker is told to hide its occupied-mic toast and no service starts.
     * Otherwise VoiceChatService starts in the foreground with this room's stream host, group
     * name, group uid, chat id and channel id.
     */
    override fun resourceAttached() {
        if (channelId == null) {
            VoiceChatService.audioSourceChecker?.shouldSuppressErrorMessage = true
            return
        }
        Intent(this@VoiceChatActivity, VoiceChatService::class.java).apply {
            putExtra("streamHost", groupValue.streamHost)
            putExtra("groupName", groupValue.name)
            putExtra("groupUid", groupUid)
            putExtra("chatId", chatId)
            putExtra("channelId", channelId)
        }.let { ContextCompat.startForegroundService(this@VoiceChatActivity, it) }
    }

    /**
     * The checker calls this 1000 ms after probing; the controls show only if the service is
     * running by then.
     */
    override fun resourceUsed() {
        if (!VoiceChatService.isRunning(this)) return
        controlView.visibility = View.VISIBLE
        showDisconnectButton(connectButton)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful picker result on its request code is taken as a picture selection. Every other
        // result, including a cancelled picker, goes to the permission confirmation.
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK) {
            GalleryUtil.setSelectionWithActivityResult(data)
            return
        }
        VoiceChatService.confirmPermission(this, requestCode, resultCode)
    }

    /**
     * Opens the thread option popup for chatValue anchored at view, with VoiceOptionDeleteListener
     * for deletion.
     */
    override fun openVoiceOptionMenu(view: View, chatValue: ChatValue) {
        ChatOptionPopupWindow.createThreadOptionPopupWindow(this, me, chatValue, groupValue,
                VoiceOptionDeleteListener(this))
                .show(this, view)
    }

    // for Block
    override fun onPositiveClick(dialog: DialogInterface, dialogID: Int, bundle: Bundle) {
        // The parent handling runs first for every dialog id.
        super.onPositiveClick(dialog, dialogID, bundle)
        // Only the block dialog carries a block target, and it must contain ARGS_KEY_TARGET_USER_ID.
        if (dialogID != ConfirmDialogFragment.DIALOG_ID_CONFIRM_BLOCK) {
            return
        }
        if (!BundleProxy.containsKey(bundle, "ARGS_KEY_TARGET_USER_ID")) {
            return
        }
        // A null value leaves nothing to block; otherwise that single user id is posted as the
        // users parameter.
        val targetUserId = bundle.getString("ARGS_KEY_TARGET_USER_ID")
        targetUserId?.let {
            val param = HashMap<String, String>()
            APIUtil.setUserToken(param, me)
            param["users"] = it
            API.postMeBlockingUsers(param, BlockUsersCallback(this, it, this, true))
        }
    }

    override fun handleVoiceChat(chatValue: ChatValue) {}

    /**
     * Unmatched control types fall through silently. Hangup uses the default 1000 ms stop delay.
     * ParticipantIndicate divides the level by 256, so 128 becomes 0.5 and 256 becomes 1.0 for the
     * talk indicator.
     */
    private fun dispatchOnReceive(intent: Intent) {
        val controlType = intent.getSerializableExtra("extra_broadcast_key")
        when (controlType) {
            VoiceChatBroadcaster.ControlType.Hangup -> {
                hangup()
                npsChecker.onFinishVoiceChatSuccessfully(channelId)
            }
            VoiceChatBroadcaster.ControlType.OwnMicToggle -> toggleMic()
            VoiceChatBroadcaster.ControlType.OwnSpeakerToggle -> toggleSpeaker()
            VoiceChatBroadcaster.ControlType.VoicePitchToggle -> showVoiceChangeUseResource()
            VoiceChatBroadcaster.ControlType.ParticipantIndicate -> {
                val pair = VoiceChatBroadcaster.getParticipantIndication(intent)
                pair.first.let {
                    val sound = pair.second / 256.0f
                    voiceChatParticipantAdapter.updateTalkIndicator(it, sound)
                }
            }
        }
    }

    /**
     * Login loads replies, completing the login request made in onCreate; LoginFail hangs up and
     * shows a toast. Participant events apply only when their participant info can be read from
     * the intent.
     */
    private fun dispatchOnSignalingReceive(intent: Intent) {
        when (SignalingHandler.getControlType(intent)) {
            ControlType.Login -> {
                load()
            }
            ControlType.LoginFail -> {
                hangup()
                Toast.makeText(applicationContext, R.string.lobi_voice_chat_connection_fail, Toast.LENGTH_SHORT).show()
            }
            ControlType.Join -> SignalingHandler.getParticipantInfoForIntent(intent)?.let { addParticipantInfo(it) }
            ControlType.Leave -> SignalingHandler.getParticipantInfoForIntent(intent)?.let { removeParticipantInfo(it) }
            ControlType.MicOn -> SignalingHandler.getParticipantInfoForIntent(intent)?.let { updateMicSettingForParticipantInfo(it, true) }
            ControlType.MicOff -> SignalingHandler.getParticipantInfoForIntent(intent)?.let { updateMicSettingForParticipantInfo(it, false) }
            ControlType.SoundOn -> SignalingHandler.getParticipantInfoForIntent(intent)?.let { updateSpeakerSettingForParticipantInfo(it, true) }
            ControlType.SoundOff -> SignalingHandler.getParticipantInfoForIntent(intent)?.let { updateSpeakerSettingForParticipantInfo(it, false) }
            else -> {
            }
        }
    }

    /**
     * A missing chat_id or group_uid yields null, which never equals the assigned fields, so the
     * event is dropped. Every participant's mic state goes to the adapter; the local flag and icon
     * change only when the participant is this user.
     */
    private fun updateMicSettingForParticipantInfo(json: JSONObject, on: Boolean) {
        val chatId = JSONUtil.getString(json, "chat_id", null)
        val groupUid = JSONUtil.getString(json, "group_uid", null)
        if (this.chatId != chatId) return
        if (this.groupUid != groupUid) return

        VoiceChatParticipantValue(JSONUtil.getJSONObject(json, "participant")).apply {
            voiceChatParticipantAdapter.updateMicSetting(participantId, on)
            if (me.uid == uid) {
                isMicAvailable = on
                toggleResourceForMic()
            }
        }
    }

    /**
     * Same filtering and self check as the mic variant, applied to speaker state.
     */
    private fun updateSpeakerSettingForParticipantInfo(json: JSONObject, on: Boolean) {
        val chatId = JSONUtil.getString(json, "chat_id", null)
        val groupUid = JSONUtil.getString(json, "group_uid", null)
        if (this.chatId != chatId) return
        if (this.groupUid != groupUid) return

        VoiceChatParticipantValue(JSONUtil.getJSONObject(json, "participant")).apply {
            voiceChatParticipantAdapter.updateSoundSetting(participantId, on)
            if (me.uid == uid) {
                isSpeakerAvailable = on
                toggleResourceForSound()
            }
        }
    }

    /**
     * Applied in onCreate through SignalingHandler.applyReceiver and removed in onDestroy.
     */
    private val agoraSignalingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchOnSignalingReceive(intent)
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; routes VoiceChatBroadcaster control
     * types to dispatchOnReceive.
     */
    private val voiceChatFunctionBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchOnReceive(intent)
        }
    }

    /**
     * Events for other chats or groups are ignored. contains decides duplicates, so
     * VoiceChatParticipantValue equality sets whether a repeated join adds a second entry. A new
     * entry is reordered in, then the annotation and count follow the new size: 2 participants
     * plus one join shows 3 and hides the annotation.
     */
    private fun addParticipantInfo(json: JSONObject) {
        val chatId = JSONUtil.getString(json, "chat_id", null)
        val groupUid = JSONUtil.getString(json, "group_uid", null)
        if (this.chatId != chatId) return
        if (this.groupUid != groupUid) return

        VoiceChatParticipantValue(JSONUtil.getJSONObject(json, "participant")).let {
            if (!voiceChatParticipantAdapter.items.contains(it)) {
                voiceChatParticipantAdapter.items.add(it)
                voiceChatParticipantAdapter.ordered()
                toggleParticipantPresenceAnnotation(voiceChatParticipantAdapter.items.size)

                val countText = findViewById<TextView>(R.id.lobi_participant_count_text)
                countText.text = getString(R.string.lobi_voice_chat_connecting_count, voiceChatParticipantAdapter.items.size)
                voiceChatParticipantAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Removal keeps the remaining order, so ordered is not called; dropping to 0 shows the
     * no-participant annotation.
     */
    private fun removeParticipantInfo(json: JSONObject) {
        VoiceChatParticipantValue(JSONUtil.getJSONObject(json, "participant")).let {
            if (voiceChatParticipantAdapter.items.contains(it)) {
                voiceChatParticipantAdapter.items.remove(it)
                toggleParticipantPresenceAnnotation(voiceChatParticipantAdapter.items.size)

                val countText = findViewById<TextView>(R.id.lobi_participant_count_text)
                countText.text = getString(R.string.lobi_voice_chat_connecting_count, voiceChatParticipantAdapter.items.size)
                voiceChatParticipantAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Applies the initial mic and speaker state only for the current user's value; other users'
     * values change nothing.
     */
    internal fun setupController(myParticipantValue: VoiceChatParticipantValue) {
        if (me.uid == myParticipantValue.uid) {
            isMicAvailable = myParticipantValue.mic
            isSpeakerAvailable = myParticipantValue.speaker
            toggleResourceForMic()
            toggleResourceForSound()
        }
    }

    private fun toggleMic() {
        isMicAvailable = !isMicAvailable
        toggleResourceForMic()
    }

    /**
     * Speaker and mic move together: switching the speaker off also turns a live mic off, and
     * switching it on turns a muted mic back on. Both on, then speaker off, gives both off; both
     * off, then speaker on, gives both on.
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

    private fun toggleResourceForMic() {
        val micResource = if (isMicAvailable) R.drawable.icn_mic_toggle_on else R.drawable.icn_mic_toggle_off
        micToggleButton.setImageDrawable(ResourcesUtils.getResourcesDrawable(this@VoiceChatActivity, micResource))
    }

    private fun toggleResourceForSound() {
        val soundResource = if (isSpeakerAvailable) R.drawable.icn_sound_toggle_on else R.drawable.icn_sound_toggle_off
        speakerToggleButton.setImageDrawable(ResourcesUtils.getResourcesDrawable(this@VoiceChatActivity, soundResource))
    }

    /**
     * A count of 0 shows the annotation; any other count hides it.
     */
    internal fun toggleParticipantPresenceAnnotation(participantCount: Int) {
        noParticipantAnnotationText.visibility = if (participantCount == 0) View.VISIBLE else View.GONE
    }

    private fun showVoiceChangeUseResource() {
        val voiceChangerResource = if (VoiceChatPrefManager.getVoicePitchUse(this@VoiceChatActivity)) R.drawable.icn_voice_change_on else R.drawable.icn_voice_change_off
        voiceChangeToggleButton.setImageDrawable(ResourcesUtils.getResourcesDrawable(this@VoiceChatActivity, voiceChangerResource))
    }

    /**
     * The background comes from a color resource loaded as a drawable, as in showDisconnectButton.
     */
    private fun showConnectButton(button: TextView) {
        button.text = getString(R.string.lobi_voice_chat_connect)
        button.background = ResourcesUtils.getResourcesDrawable(this, R.color.lobi_green_light)
    }

    internal fun showDisconnectButton(button: TextView) {
        button.text = getString(R.string.lobi_voice_chat_disconnect)
        button.background = ResourcesUtils.getResourcesDrawable(this, R.color.lobi_pink)
    }
}
