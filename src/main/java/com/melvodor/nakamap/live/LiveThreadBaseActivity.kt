/*
 * Shared base for the host and audience screens of a live thread. It wires the common views, loads
 * comments through LoadCommentsCallback, and starts streaming group events only after the first
 * comment page has arrived and the group detail is cached. Subclasses must call
 * initializeCommonView after setting their layout, and must set currentUser, groupUid and chatId
 * before onResume, which uses them to refresh the group and the join cover. The audience count
 * comes from signaling messages passed to updateAudienceList and from two handler loops: one
 * prunes expired audience, the other decides when the list is complete. The companion chooses the
 * host or audience screen after a minimum-version check.
 */
package com.melvodor.nakamap.live

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.CallSuper
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.live.LiveSignalingHandler
import com.melvodor.libnakamap.model.entity.LiveInformation
import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder
import com.melvodor.libnakamap.utils.ViewUtils
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.GroupStreamValue
import com.melvodor.libnakamap.value.LiveAudienceValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.Nakamap
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.activity.splash.HttpSchemeHandlerActivity
import com.melvodor.nakamap.activity.splash.SchemeHandlerActivity
import com.melvodor.nakamap.chat.OnDeleteChatActionListener
import com.melvodor.nakamap.components.ChatOptionPopupWindow
import com.melvodor.nakamap.components.ConfirmDialogFragment
import com.melvodor.nakamap.components.UIEditText
import com.melvodor.nakamap.components.UserIconView
import com.melvodor.nakamap.groupjoin.GroupJoinDialogFragment
import com.melvodor.nakamap.model.firebase.remoteconfig.RemoteConfig
import com.melvodor.nakamap.net.groupevent.GroupEventListener
import com.melvodor.nakamap.net.groupevent.GroupEventManager
import com.melvodor.nakamap.pref.LivePrefManager
import com.melvodor.nakamap.utils.ChatListUtil
import com.melvodor.nakamap.utils.ChatReadMarkUtils
import com.melvodor.nakamap.utils.KeyboardUtil
import com.melvodor.nakamap.utils.LiveCommentUtil
import com.melvodor.nakamap.utils.proxy.BundleProxy
import com.melvodor.nakamap.utils.schemes.LayoutUtils

import kotlin.math.max

import timber.log.Timber

/**
 * Seconds between expired-audience sweeps when remote config gives no positive value.
 */
const val REMOVE_DEAD_AUDIENCE_INTERVAL_DEFAULT = 10L
const val REMOTE_CONFIG_KEY_REMOVE_DEAD_AUDIENCE_INTERVAL = "liveChatEntityUpdateInterval"
/**
 * Seconds used when remote config gives no positive ping interval; this also sets how long the
 * audience count stays an estimate.
 */
private const val NOTIFY_MY_SURVIVAL_TO_OTHER_PING_INTERVAL_DEFAULT = 30L
private const val REMOTE_CONFIG_KEY_NOTIFY_MY_SURVIVAL_TO_OTHER_PING_INTERVAL = "liveChatConnectionPingInterval"
/**
 * Remote config key for the lowest version code allowed to open a live thread; startActivity
 * compares its value with 417.
 */
const val REMOTE_CONFIG_KEY_MIN_VERSION_CODE = "liveChatLowestSupportVersion"

abstract class LiveThreadBaseActivity : BaseActivity(), LayoutUtils.OnKeyboardVisibilityListener,
    ConfirmDialogFragment.OnClickListener, GroupJoinDialogFragment.GroupJoinDialogFragmentListener {

    /**
     * Created on the main thread together with the activity, so both periodic runnables run on it
     * and can touch views.
     */
    protected val handler = Handler()

    /**
     * Overwritten in onCreate from remote config; it is multiplied by 1000 when posted, so 30
     * gives a 30000 ms delay.
     */
    protected var notifyMySurvivalToOtherPingInterval = NOTIFY_MY_SURVIVAL_TO_OTHER_PING_INTERVAL_DEFAULT // default 30sec
    /**
     * Seconds between runs of removeDeadAudienceRunnable; overwritten in onCreate.
     */
    protected var removeDeadAudienceInterval = REMOVE_DEAD_AUDIENCE_INTERVAL_DEFAULT // default 10sec

    lateinit var groupUid: String
    lateinit var chatId: String
    /**
     * Set from the comment responses and null until the first page arrives, so the options button
     * does nothing before then.
     */
    internal var parentChat: ChatValue? = null
    /**
     * Running estimate of the audience size: raised by each JOIN that adds an entry, lowered by
     * each sweep, and shown until the complete-list flag is set.
     */
    protected var audiencePredictedNum = 0
    /**
     * False until one ping interval has passed after the start call; while it is false,
     * showAudienceNum shows the larger of the estimate and the adapter count.
     */
    protected var isReceivedMessageFromAllAudience = false
    /**
     * The setter refreshes the voice stamp views on every assignment, even when the value does not
     * change.
     */
    protected var isVoiceStampAllowed: Boolean = false
        set(isVoiceStampAllowed) {
            field = isVoiceStampAllowed
            updateVoiceStampVisibility()
        }

    /**
     * The setter calls onSumVoiceStampChanged before storing the value, so the new and old counts
     * are both passed; sumVoiceStamps++ also goes through it and updates the label.
     */
    protected var sumVoiceStamps: Int = 0
        set(sumVoiceStamps) {
            onSumVoiceStampChanged(sumVoiceStamps, field)
            field = sumVoiceStamps
        }

    /**
     * onVoiceStampReceived reads the current value of this live data; a null value means no one is
     * treated as blocked.
     */
    private val blockedUserIds = AccountRepository.blockingUserIdsLiveData

    // view
    protected lateinit var background: ImageView
    internal lateinit var hostName: TextView
    internal lateinit var hostIcon: UserIconView
    private lateinit var audienceNumText: TextView
    lateinit var liveStatus: TextView
    private lateinit var audienceList: RecyclerView

    private lateinit var liveCommentRecyclerView: RecyclerView
    lateinit var chatInputArea: UIEditText
    lateinit var chatInputButton: TextView
    lateinit var chatSendButton: View
    lateinit var joinCover: View
    lateinit var joinButton: View

    lateinit var currentUser: UserValue

    lateinit var liveAudienceAdapter: LiveAudienceAdapter
    /**
     * Both adapters are built in initializeCommonView; callbacks such as BlockUserCallback and
     * LoadCommentsCallback reach liveChatAdapter directly.
     */
    lateinit var liveChatAdapter: LiveChatAdapter

    /**
     * Holds the paging state; LoadCommentsCallback turns on further loads through it, passing the
     * cursor of the first page.
     */
    lateinit var liveCommentScrollListener: LiveCommentScrollListener

    /**
     * Stays true until the first comment page arrives; ensureStartGroupStreaming does nothing
     * while it is true.
     */
    var isFirstCommentLoad = true

    /**
     * Receives group stream events after ensureStartGroupStreaming registers it, and stops when
     * onDestroy unregisters it. Events of unknown type are dropped by the early return.
     */
    private val groupStreaming = object : GroupEventListener {
        override fun onMessage(value: GroupStreamValue) {
            when (GroupStreamValue.EventType.find(value.event) ?: return) {
                GroupStreamValue.EventType.CHAT_DELETED -> {
                    // Only the deletion of this thread's parent chat ends the screen; deletions of
                    // other chats in the group are ignored.
                    if (value.id == chatId) {
                        Toast.makeText(this@LiveThreadBaseActivity,
                            R.string.lobi_the_original, Toast.LENGTH_SHORT).show()

                        onParentChatDeleted()
                    }
                }
                GroupStreamValue.EventType.LIVE_COMMENT_POSTED -> {
                    // The read mark is saved for every comment posted anywhere in the group,
                    // before the check below drops comments that reply to another chat.
                    ChatReadMarkUtils.saveLastChatAt(groupUid)

                    if (value.comment.replyTo != chatId) {
                        return
                    }

                    liveChatAdapter.addChat(value.comment)

                    // 最新のチャットを表示
                    val layoutManager = liveCommentRecyclerView.layoutManager
                    // The list follows a new comment only when position 0 is already the first
                    // visible item, so a user reading older comments is not moved.
                    if (layoutManager is LinearLayoutManager) {
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            layoutManager.scrollToPosition(0)
                        }
                    }
                }
                GroupStreamValue.EventType.LIVE_COMMENT_DELETED -> {
                    // Unlike posting, no replyTo check is made here; the id alone selects the row
                    // to remove.
                    liveChatAdapter.removeChat(value.id)
                }
                else -> {
                    // Nop
                }
            }
        }
    }

    /**
     * Called from onDestroy so the listener gets no more events once the activity is gone.
     */
    private fun stopGroupStreaming() {
        GroupEventManager.getInstance().unregister(groupStreaming)
    }

    /**
     * Reads both intervals from remote config. A value of 0 or less, including the 0 returned for
     * a missing key, falls back to the 30 s and 10 s defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Nakamap.startNakamapIfNotStarted(this, true)

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val durationSeconds = firebaseRemoteConfig.getLong("liveChatConnectionPingInterval")
        notifyMySurvivalToOtherPingInterval = if (durationSeconds > 0) durationSeconds else NOTIFY_MY_SURVIVAL_TO_OTHER_PING_INTERVAL_DEFAULT

        val removeDeadAudienceInterval = firebaseRemoteConfig
            .getLong("liveChatEntityUpdateInterval")
        this.removeDeadAudienceInterval =
            if (removeDeadAudienceInterval > 0) removeDeadAudienceInterval else REMOVE_DEAD_AUDIENCE_INTERVAL_DEFAULT
    }

    override fun onDestroy() {
        super.onDestroy()
        stopGroupStreaming()
    }

    /**
     * Only the block confirmation is handled. The target uid comes from the dialog bundle, and
     * BlockUserCallback applies the block locally after the server accepts it.
     */
    override fun onPositiveClick(dialog: DialogInterface, dialogId: Int, bundle: Bundle?) {
        when (dialogId) {
            // Confirmation dialog for blocking a user
            ConfirmDialogFragment.DIALOG_ID_CONFIRM_BLOCK -> {
                // This dialog id is the block confirmation. Without the target id it does nothing.
                if (!BundleProxy.containsKey(bundle, "ARGS_KEY_TARGET_USER_ID")) return
                val targetUserId = bundle?.getString("ARGS_KEY_TARGET_USER_ID")

                // Copied into a local so the same user is used for the token and for the callback.
                val currentUser = currentUser

                // The request body carries the user token and, under users, the target uid.
                val blockParams = HashMap<String, String>().apply {
                    APIUtil.setUserToken(this, currentUser)
                    put("users", targetUserId!!)
                }

                API.postMeBlockingUsers(
                    blockParams,
                    BlockUserCallback(
                        this@LiveThreadBaseActivity, currentUser,
                        targetUserId!!, this@LiveThreadBaseActivity, true)
                )
            }
        }
    }

    override fun onNegativeClick(dialog: DialogInterface, dialogId: Int, bundle: Bundle?) {}

    override fun onNeutralClick(dialog: DialogInterface, dialogId: Int, bundle: Bundle?) {}

    /**
     * For the user's own chat, the menu opens at once with isFollow true. For anyone else, the
     * author's profile is fetched first so the menu knows the follow state, and
     * ChatOptionMenuCallback opens the menu whether or not the fetch succeeds.
     */
    internal fun openChatOptionMenu(view: View, chatValue: ChatValue) {
        if (currentUser == chatValue.user) {
            // Own message
            createLiveThreadOptionPopupWindow(view, chatValue, true)
        } else {
            val params = DefaultRequestParamsBuilder
                .of(currentUser)
                .build()
            params["uid"] = chatValue.user.uid
            API.getUserV2(
                params,
                ChatOptionMenuCallback(this, view, chatValue, null, false)
            )
        }
    }

    /**
     * Builds the options menu from the cached group of this thread. After a deletion, only a chat
     * without replyTo closes the screen.
     */
    internal fun createLiveThreadOptionPopupWindow(v: View, chatValue: ChatValue, isFollow: Boolean) {
        ChatOptionPopupWindow.createLiveThreadOptionPopupWindow(this, currentUser,
            chatValue, TransactionDatastore.getGroup(groupUid),
            object : OnDeleteChatActionListener {
                override fun onCompletedDeleteAction(chatValue: ChatValue) {
                    // A null replyTo marks a top-level chat, which here is the thread's parent;
                    // deleting a comment leaves the screen open.
                    if (chatValue.replyTo == null) {
                        onParentChatDeleted()
                    }
                }

                // A deletion by a leader follows the same rule as a deletion by the author.
                override fun onCompleteDeleteByLeaderAction(chatValue: ChatValue) {
                    onCompletedDeleteAction(chatValue)
                }
            }, isFollow).show(this, v)
    }

    /**
     * Starts streaming only after the first comment page has loaded and the group detail is
     * cached. It is called from LoadCommentsCallback and from onUpdateGroupDetail, so whichever
     * finishes later does the registering. It can run more than once, for example on every
     * onResume.
     */
    internal fun ensureStartGroupStreaming() {
        if (isFirstCommentLoad) return

        // Skips registering after destroy, because onDestroy has already unregistered and nothing
        // would unregister again.
        if (isDestroyed) return
        TransactionDatastore.getGroupDetail(groupUid)?.let {
            GroupEventManager.getInstance().register(it, groupStreaming)
        }
    }

    /**
     * Shows the join cover when the group detail is missing or the user has not joined. For
     * example, a cached detail with isJoined false keeps the cover and its join button visible.
     */
    @CallSuper
    internal fun onUpdateGroupDetail() {
        val groupDetail = TransactionDatastore.getGroupDetail(groupUid)
        if (groupDetail == null) {
            joinCover.visibility = View.VISIBLE
        } else {
            if (groupDetail.isJoined) {
                joinCover.visibility = View.GONE
            } else {
                joinCover.visibility = View.VISIBLE
            }
        }
        ensureStartGroupStreaming()
    }

    override fun onClickBackButton(dialog: Dialog) {
        dialog?.dismiss()
    }

    override fun onCheckChatButton(dialog: Dialog) {
        dialog?.dismiss()
    }

    /**
     * After a successful join, the cover is checked again against the cached group detail.
     */
    override fun onJoinSuccess(groupDetail: GroupDetailValue?) {
        onUpdateGroupDetail()
    }

    /**
     * Sends the whole input text as a comment on this chat. Callers disable the send button first
     * and SendCommentCallback enables it again, so a second press cannot send until the result
     * arrives.
     */
    private fun sendComment() {
        LiveCommentUtil.sendComment(
            chatInputArea.text.toString(),
            groupUid,
            chatId,
            SendCommentCallback(this, this, false)
        )
    }

    /**
     * Must run after the subclass sets a layout that contains all these ids, and before onResume,
     * which uses joinCover. It binds the views, builds both adapters, installs the listeners, adds
     * one button per voice stamp kind and sizes the chat window.
     */
    @CallSuper
    protected fun initializeCommonView() {
        background = findViewById(R.id.lobi_live_thread_background)
        hostIcon = findViewById(R.id.lobi_live_thread_host_icon)
        hostName = findViewById(R.id.lobi_live_thread_host_name)
        liveStatus = findViewById(R.id.lobi_live_thread_live_status_text)
        audienceNumText = findViewById(R.id.lobi_live_thread_audience_num)
        audienceList = findViewById(R.id.lobi_live_thread_audience_list)

        liveAudienceAdapter = LiveAudienceAdapter()
        audienceList.setHasFixedSize(true)
        // Audience icons scroll horizontally.
        audienceList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        audienceList.adapter = liveAudienceAdapter

        // Does nothing until the first comment load sets parentChat.
        findViewById<View>(R.id.lobi_live_thread_options_button).setOnClickListener {
            parentChat?.let(fun(parentChat) {
                openChatOptionMenu(it, parentChat)
            })
        }

        joinCover = findViewById(R.id.lobi_live_thread_join_container)

        joinButton = findViewById(R.id.lobi_live_thread_join_button_container)
        // Joining is offered only when a group detail is cached; an archived group shows an alert
        // instead of the join dialog.
        joinButton.setOnClickListener {
            TransactionDatastore.getGroupDetail(groupUid)?.let {
                if (it.isArchived) {
                    ChatListUtil.showArchivedAlertDialog(this@LiveThreadBaseActivity)
                } else {
                    GroupJoinDialogFragment.showOnce(this@LiveThreadBaseActivity, it)
                }
            }
        }

        chatSendButton = findViewById(R.id.lobi_live_thread_chat_send)
        // Starts disabled; the text listener enables it only for 1 to 100 characters.
        chatSendButton.isEnabled = false
        chatSendButton.setOnClickListener(chatSendButtonListener)

        chatInputArea = findViewById(R.id.lobi_live_thread_chat_input)
        chatInputArea.setOnTextChangedListener(chatInputAreaOnTextChangeListener)
        chatInputArea.setOnKeyListener(chatInputAreaOnKeyListener)
        chatInputArea.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) KeyboardUtil.showSoftKeyboard(this, view)
        }

        liveChatAdapter = LiveChatAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.lobi_live_thread_chat_list)
        recyclerView.setHasFixedSize(true)
        // reverseLayout true puts adapter position 0 at the bottom of the list; the streaming
        // handler uses position 0 to decide whether to scroll.
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        recyclerView.adapter = liveChatAdapter
        // The scroll listener loads older pages, and ScrollBottomCallback adds each page to the
        // list.
        liveCommentScrollListener = LiveCommentScrollListener(this, recyclerView,
            ScrollBottomCallback(this))
        recyclerView.addOnScrollListener(liveCommentScrollListener)

        this.liveCommentRecyclerView = recyclerView

        chatInputButton = findViewById(R.id.lobi_live_thread_chat_input_btn)
        // Swaps the collapsed button for the real editor and focuses it; the focus listener then
        // shows the keyboard.
        chatInputButton.setOnClickListener {
            showChatEditor()
            chatInputArea.requestFocus()
        }

        findViewById<View>(R.id.lobi_live_thread_back)
            .setOnClickListener { finish() }

        val voiceStampFrame = findViewById<VoiceStampFrame>(R.id.voiceStampFrame)
        val voiceStampButtons = findViewById<ScrollView>(R.id.voiceStampButtons)
        val voiceStampToggle = findViewById<ImageView>(R.id.voiceStampToggle)
        voiceStampFrame.init(voiceStampButtons, voiceStampToggle)

        // The pref decides the state: a click stores the opposite of the button's selected state,
        // and updateVoiceStampButtonsVisibility reads the pref back to set both the selection and
        // the list.
        findViewById<ImageView>(R.id.voiceStampToggle).setOnClickListener {
            val button = findViewById<ImageView>(R.id.voiceStampToggle)

            val toOpened = !button.isSelected
            LivePrefManager.setVoiceStampListOpened(this, toOpened)
            updateVoiceStampButtonsVisibility()
        }

        // Each button is tagged with its kind code so onVoiceStampReceived can find the matching
        // button with findViewWithTag.
        for (kind in LiveVoiceStamps.kinds) {
            findViewById<LinearLayout>(R.id.voiceStampButtonsContainer).addView(
                ImageView(this).apply {
                    tag = kind.code
                    setImageResource(kind.buttonRes)
                    contentDescription = kind.text
                    setOnClickListener(VoiceStampClickListener(kind, this@LiveThreadBaseActivity))
                }
            )
        }

        initializeStatusBar()

        // Keyboard visibility changes arrive in onVisibilityChanged.
        LayoutUtils.initializeKeyboardListener(this, this)

        requestChatWindowLayout()
    }

    /**
     * Refreshes the join cover from the cache, then fetches the group with sub leaders but without
     * members or chats. GroupDetailCallback stores the result and refreshes the cover again.
     */
    @CallSuper
    override fun onResume() {
        super.onResume()
        onUpdateGroupDetail()
        API.getGroupV2(
            GetGroupV2ParamsBuilder.of(groupUid, currentUser)
                .includeSubLeader()
                .excludeMember()
                .excludeChat()
                .build(),
            GroupDetailCallback(
                this,
                this, false
            )
        )
    }

    /**
     * Hiding the keyboard collapses the editor; showing the keyboard changes nothing here.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (!visible) {
            hideChatEditor()
        }
    }

    /**
     * Disabled before sending, so further clicks send nothing until SendCommentCallback enables it
     * again.
     */
    private val chatSendButtonListener = View.OnClickListener {
        chatSendButton.isEnabled = false
        sendComment()
    }

    private val chatInputAreaOnTextChangeListener: UIEditText.OnTextChangedListener =
        object : UIEditText.OnTextChangedListener {
            override fun onTextChanged(sequence: CharSequence) {
                // The length is read from the field itself, not from the callback's sequence. For
                // example, 0 or 101 characters disable sending, and 1 to 100 enable it.
                val len = chatInputArea.text?.length ?: 0
                // comments are limited to 100 characters
                chatSendButton.isEnabled = len > 0 && len <= 100
            }
        }

    /**
     * Enter on key up is always consumed. Enter on key down sends and is consumed when the send
     * button is enabled; otherwise it falls through to default handling.
     */
    private val chatInputAreaOnKeyListener = View.OnKeyListener { v, keyCode, event ->
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            return@OnKeyListener true
        }
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            if ((v is UIEditText) && chatSendButton.isEnabled) {
                chatSendButton.isEnabled = false
                sendComment()
                return@OnKeyListener true
            }
        }
        return@OnKeyListener false
    }

    /**
     * Runs once, one ping interval after the start call, and switches the shown count from the
     * estimate to the adapter's exact count.
     */
    private val acquireTimingOfGuaranteeReceivingMessageFromAllAudienceRunnable = object : Runnable {
        override fun run() {
            isReceivedMessageFromAllAudience = true
            showAudienceNum()
        }
    }

    /**
     * A sweep that reschedules itself: it removes expired audience, subtracts the number removed
     * from the estimate, redraws the count and posts itself again. With interval 10 it runs every
     * 10000 ms until it is stopped or the activity is destroyed.
     */
    private val removeDeadAudienceRunnable = object : Runnable {
        override fun run() {
            if (isDestroyed) return
            val audienceDiffNumber = liveAudienceAdapter.removeExpiredAudience()
            // Keeps the estimate in step with the list; for example, an estimate of 7 with 2
            // removed gives 5.
            audiencePredictedNum -= audienceDiffNumber
            showAudienceNum()
            handler.postDelayed(this, removeDeadAudienceInterval * 1000)
        }
    }

    /**
     * Both assignments go through setters: the first refreshes voice stamp visibility, the second
     * the count label.
     */
    @CallSuper
    protected fun onLiveInformationReceived(user: LiveAudienceValue, liveInformation: LiveInformation) {
        isVoiceStampAllowed = liveInformation.voiceStampAllowed
        sumVoiceStamps = liveInformation.numVoiceStamps
    }

    @CallSuper
    protected fun onVoiceStampReceived(user: LiveAudienceValue, voiceStamp: VoiceStamp) {
        // Stamps are ignored when either the user pref or remote config turns them off.
        if (!LivePrefManager.isVoiceStampAllowed(this)) return
        if (!RemoteConfig.isLiveVoiceStampEnabled()) return
        // The total counts every stamp, including those from blocked users; for blocked users only
        // the animation below is skipped.
        sumVoiceStamps++
        if (blockedUserIds.value?.contains(user.uid) == true) return
        // Can be null when no button carries that code, which the nullable type allows.
        val view = findViewById<LinearLayout>(R.id.voiceStampButtonsContainer)
            .findViewWithTag<View?>(voiceStamp.code)
        val isMine = currentUser.uid == user.uid
        findViewById<VoiceStampFrame>(R.id.voiceStampFrame).show(voiceStamp, view, isMine)
    }

    /**
     * By default this closes the screen; overrides must still call super because of CallSuper.
     */
    @CallSuper
    internal open fun onParentChatDeleted() {
        finish()
    }

    /**
     * Writes the new total into the count label.
     */
    private fun onSumVoiceStampChanged(newValue: Int, oldValue: Int) {
        val view = findViewById<TextView>(R.id.voiceStampCount)

        view.text = newValue.toString()
    }

    /**
     * Requests the first LOAD_COMMENT_COUNT (50) comments with no cursor. LoadCommentsCallback
     * then sets the parent chat, fills the list and lets streaming start.
     */
    protected fun loadComments() {
        LiveCommentUtil.loadComments(groupUid, chatId, LOAD_COMMENT_COUNT, null,
            LoadCommentsCallback(this, this, false))
    }

    /**
     * JOIN raises the estimate and redraws only when addAudience returns true. STAY passes true as
     * the extra argument and changes neither the estimate nor the label. Messages with a null type
     * are ignored.
     */
    protected fun updateAudienceList(message: LiveSignalingMessageValue) {
        when (message.type ?: return) {
            LiveSignalingHandler.EventType.JOIN -> {
                if (liveAudienceAdapter.addAudience(message)) {
                    audiencePredictedNum++
                    showAudienceNum()
                }
            }
            LiveSignalingHandler.EventType.STAY -> {
                liveAudienceAdapter.addAudience(message, true)
            }
            else -> {
                // Nop
            }
        }
    }

    /**
     * Clears the completeness flag and posts the runnable one ping interval later; 30 s becomes
     * 30000 ms.
     */
    protected fun startAcquireTimingOfGuaranteeReceivingMessageFromAllAudience() {
        isReceivedMessageFromAllAudience = false
        handler.postDelayed(acquireTimingOfGuaranteeReceivingMessageFromAllAudienceRunnable,
            notifyMySurvivalToOtherPingInterval * 1000)
    }

    /**
     * Cancels a pending switch, so the count stays an estimate.
     */
    protected fun stopAcquireTimingOfGuaranteeReceivingMessageFromAllAudience() {
        handler.removeCallbacks(acquireTimingOfGuaranteeReceivingMessageFromAllAudienceRunnable)
    }


    /**
     * The first sweep runs as soon as the handler reaches it; each later sweep is posted by the
     * one before.
     */
    protected fun startPeriodicRemoveDeadAudience() {
        handler.post(removeDeadAudienceRunnable)
    }

    /**
     * Removes the pending next sweep, which ends the loop.
     */
    protected fun stopPeriodicRemoveDeadAudience() {
        handler.removeCallbacks(removeDeadAudienceRunnable)
    }

    /**
     * The translucent flag is cleared and system bar backgrounds are turned on because
     * statusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
     * FLAG_TRANSLUCENT_STATUS cleared.
     */
    private fun initializeStatusBar() {
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@LiveThreadBaseActivity,
                R.color.lobi_background_dark)
        }
    }

    fun showOnAirLiveStatus() {
        liveStatus.setTextColor(ContextCompat.getColor(this, R.color.lobi_white_light))
        liveStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.lobi_red_deep))
    }

    fun showOffLiveStatus() {
        liveStatus.setTextColor(ContextCompat.getColor(this, R.color.lobi_white_transparent_50))
        liveStatus.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Until the list is known to be complete, the larger of the estimate and the list size is
     * shown (estimate 5 with 3 listed shows 5); after that only the list size is shown (3).
     */
    protected fun showAudienceNum() {
        if (isReceivedMessageFromAllAudience) {
            audienceNumText.text = liveAudienceAdapter.itemCount.toString()
        } else {
            audienceNumText.text = max(audiencePredictedNum, liveAudienceAdapter.itemCount).toString()
        }
    }

    /**
     * Expanding the editor also shows the spacer under the voice stamp toggle and applies stamp
     * visibility again.
     */
    open fun showChatEditor() {
        chatInputArea.visibility = View.VISIBLE
        chatInputButton.visibility = View.GONE
        chatSendButton.visibility = View.VISIBLE
        findViewById<Space>(R.id.voiceStampToggleBottomMargin).visibility = View.VISIBLE
        updateVoiceStampButtonsVisibility()
    }

    /**
     * Collapsing copies the draft into the button text so it stays visible. The send button
     * becomes INVISIBLE and keeps its space, while the editor becomes GONE.
     */
    open fun hideChatEditor() {
        chatInputArea.visibility = View.GONE
        chatInputButton.visibility = View.VISIBLE
        chatInputButton.text = chatInputArea.text
        chatSendButton.visibility = View.INVISIBLE
        findViewById<Space>(R.id.voiceStampToggleBottomMargin).visibility = View.GONE
        updateVoiceStampButtonsVisibility()
    }

    /**
     * The label, count and frame are shown only when the live allows stamps and remote config
     * enables them; the buttons use the same test plus the open-list pref.
     */
    private fun updateVoiceStampVisibility() {
        val visibility = ViewUtils.visibleOrGone(isVoiceStampAllowed &&
            RemoteConfig.isLiveVoiceStampEnabled())
        findViewById<ImageView>(R.id.voiceStampLabel).visibility = visibility
        findViewById<TextView>(R.id.voiceStampCount).visibility = visibility
        findViewById<VoiceStampFrame>(R.id.voiceStampFrame).visibility = visibility
        updateVoiceStampButtonsVisibility()
    }

    private fun updateVoiceStampButtonsVisibility() {
        if (isVoiceStampAllowed && RemoteConfig.isLiveVoiceStampEnabled()) {
            val isVoiceStampListOpened = LivePrefManager.isVoiceStampListOpened(this)
            findViewById<ImageView>(R.id.voiceStampToggle).apply {
                visibility = View.VISIBLE
                isSelected = isVoiceStampListOpened
            }
            findViewById<ScrollView>(R.id.voiceStampButtons).apply {
                visibility = ViewUtils.visibleOrGone(isVoiceStampListOpened)
            }
        } else {
            findViewById<ImageView>(R.id.voiceStampToggle).visibility = View.GONE
            findViewById<ScrollView>(R.id.voiceStampButtons).visibility = View.GONE
        }
    }

    /**
     * Chooses the drawable by the orientation at the time of the call.
     */
    @CallSuper
    protected open fun showOnAirBackground() {
        background.visibility = View.VISIBLE
        val resources = resources
        background.setImageDrawable(ContextCompat.getDrawable(this,
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                R.drawable.live_on_air_background_landscape
            else
                R.drawable.live_on_air_background_portrait))
    }

    @CallSuper
    protected fun showOffAirBackground() {
        background.visibility = View.VISIBLE
        val resources = resources
        background.setImageDrawable(ContextCompat.getDrawable(this,
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                R.drawable.live_off_air_background_landscape
            else
                R.drawable.live_off_air_background_portrait))
    }

    /**
     * Sizes the chat window from the display size: 40% wide and 65% tall in landscape, 65% wide
     * and 50% tall in portrait. For example, a 1080 by 1920 portrait display gives 702 by 960.
     */
    protected fun requestChatWindowLayout() {
        val view = findViewById<View>(R.id.lobi_live_thread_chat_window)
        val layoutParams = view.layoutParams
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        val resources = resources
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = (width * 0.4).toInt()
            layoutParams.height = (height * 0.65).toInt()
        } else {
            layoutParams.width = (width * 0.65).toInt()
            layoutParams.height = (height * 0.5).toInt()
        }

        view.requestLayout()
    }

    companion object {
        const val EXTRA_GROUP_UID = "groupUid"
        const val EXTRA_CHAT_ID = "chatId"

        const val KEYBOARD_VISIBLE_JUDGEMENT_SIZE = 200

        const val LOAD_COMMENT_COUNT = 50

        /**
         * Launch entry used when all three ids are known. It logs and returns if any id is null,
         * stops builds below the minimum version, and then opens the host screen when the current
         * user owns the chat and the audience screen otherwise.
         */
        @JvmStatic
        fun startActivity(context: Context, groupUid: String?, chatId: String?, chatUserId: String?) {
            if (groupUid == null || chatId == null || chatUserId == null) {
                Timber.w(NakamapException.Error("Insufficient parameters. groupUid: $groupUid, chatId: $chatId, chatUserId: $chatUserId"))
                return
            }
            // A value of 0 or less turns the check off. For example, a minimum of 420 stops this
            // build, while 410 lets it through.
            val lowestSupportVersion =
                FirebaseRemoteConfig.getInstance().getLong("liveChatLowestSupportVersion")
            // 417 is the version code of this build
            if (lowestSupportVersion > 0 && 417 < lowestSupportVersion) {
                // The update dialog needs a FragmentActivity that is not one of the scheme handler
                // activities; every other context gets a long toast instead.
                if (context is FragmentActivity && context !is SchemeHandlerActivity && context !is HttpSchemeHandlerActivity) {
                    ConfirmDialogFragment.build(context as FragmentActivity)
                        .setMessage(R.string.lobi_promote_app_updates)
                        .setPositive(R.string.lobi_ok)
                        .setNegative(R.string.lobi_cancel)
                        .setListener(MarketRedirectListener(context))
                        .showOnce()
                } else {
                    // Exceptions thrown while showing the toast are logged, not rethrown.
                    try {
                        Toast.makeText(context, R.string.lobi_promote_app_updates,
                            Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
                return
            }

            if (AccountDatastore.getCurrentUserUid() == chatUserId) {
                LiveThreadHostActivity.startActivity(context, chatId, groupUid)
            } else {
                LiveThreadAudienceActivity.startActivity(context, chatId, groupUid)
            }
        }

        /**
         * Variant for when only the group and chat ids are known: it fetches the live chat, and
         * LiveChatStartCallback then calls the four-argument overload with the live's channel id
         * and owner uid.
         */
        @JvmStatic
        fun startActivity(context: Context, groupUid: String, chatId: String) {
            val params = DefaultRequestParamsBuilder
                .of(AccountDatastore.getCurrentUser())
                .build()
            params["group_uid"] = groupUid
            params["chat_id"] = chatId

            API.getLiveChat(params,
                LiveChatStartCallback(context, groupUid, context))
        }
    }
}
