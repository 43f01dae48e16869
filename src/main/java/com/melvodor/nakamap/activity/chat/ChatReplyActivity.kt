/*
 * Shows one chat with its replies and lets a group member reply. onCreate binds the reply field
 * and the join mask to ChatReplyViewModel's live data and then loads the group through
 * ChatReplyRepository. The ChatListAdapter is built and the thread fetched only after the group
 * arrives, so adapter stays null until then. Each fetch clears the list and puts the parent chat
 * first, followed by its replies. A posted reply empties the field, hides the keyboard and fetches
 * the thread again. The two starters differ in the path they route to and in which chat id they
 * pass.
 */
package com.melvodor.nakamap.activity.chat

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.chat.PublicGroupInterface
import com.melvodor.nakamap.components.InputAreaMaskView
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.groupjoin.GroupJoinDialogFragment
import com.melvodor.nakamap.model.chat.ChatReplyRepository
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.AnalyticsUtil
import com.melvodor.nakamap.utils.ChatEditUtils
import com.melvodor.nakamap.utils.ChatListUtil
import com.melvodor.nakamap.utils.KeyboardUtil

/**
 * One chat and its replies, with a field to reply. A user outside the group sees the join mask
 * instead of the field.
 */
class ChatReplyActivity : PathRoutedActivity(), PublicGroupInterface,
    GroupJoinDialogFragment.GroupJoinDialogFragmentListener {

    private lateinit var groupUid: String
    private lateinit var chatId: String
    private lateinit var viewModel: ChatReplyViewModel
    /**
     * Null until the group has loaded; a thread response that comes while it is null is dropped.
     */
    private var adapter: ChatListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_chat_reply_activity)
        // `run { finish(); return }` leaves onCreate, so the lateinit fields and the view model
        // are set up only when both ids are present.
        groupUid = intent.getStringExtra(EXTRA_GROUP_UID) ?: run { finish(); return }
        chatId = intent.getStringExtra(EXTRA_CHAT_ID) ?: run { finish(); return }
        // The factory hands the group uid to the view model, which ViewModelProvider keeps across
        // configuration changes.
        viewModel = ViewModelProvider(this, ChatReplyViewModel.Factory(groupUid)).get(ChatReplyViewModel::class.java)

        val mask = findViewById<InputAreaMaskView>(R.id.lobi_chat_reply_join_frame)
        mask.setOnJoinButtonClickListener { showJoinDialog(null) }
        viewModel.inputAreaMask.observe(this, Observer { mask.setMask(it) })
        // The field and the mask take turns: a canChat of true shows the field, while false or
        // null shows the mask.
        viewModel.canChat.observe(this, Observer { canChat ->
            findViewById<View>(R.id.lobi_chat_reply_edit_frame).visibility = if (canChat == true) View.VISIBLE else View.GONE
            mask.visibility = if (canChat == true) View.GONE else View.VISIBLE
        })
        // The view model decides which dialog opens: Join opens the join dialog with the group uid
        // and callback it carries, and Archived shows the archived alert instead.
        viewModel.navigateToJoinDialog.observe(this, Observer { navigate ->
            when (navigate) {
                is ChatReplyViewModel.NavigateToJoinDialog.Join ->
                    GroupJoinDialogFragment.showOnce(this, navigate.groupUid, navigate.callback)
                ChatReplyViewModel.NavigateToJoinDialog.Archived -> ChatListUtil.showArchivedAlertDialog(this)
            }
        })
        findViewById<View>(R.id.lobi_chat_reply_send).setOnClickListener { postReply() }

        // The group is handed to onGetGroup on the UI thread, where the list view is set up.
        ChatReplyRepository.getGroup(this, groupUid) { group ->
            runOnUiThread { onGetGroup(group) }
        }
    }

    override fun initActionBar() {
        super.initActionBar()
        supportActionBarWithAssertNotNull.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(R.string.lobi_reply)
    }

    private fun onGetGroup(group: GroupDetailValue) {
        val adapter = ChatListAdapter(this, group)
        this.adapter = adapter
        findViewById<ListView>(R.id.lobi_chat_reply_list).adapter = adapter
        // Replies are fetched only after the adapter exists, because the response handler fills
        // it.
        loadReplies()
    }

    /**
     * Shows the chat and all its replies again.
     */
    private fun loadReplies() {
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = groupUid
        // The thread is requested by the parent chat's id, sent under "to".
        params["to"] = chatId
        API.getGroupChatReplies(params, object : LobiAPICallback<APIRes.GetGroupChatReplies>(this) {
            override fun onResponse(response: APIRes.GetGroupChatReplies) {
                super.onResponse(response)
                postToHandler {
                    val adapter = adapter ?: return@postToHandler
                    // When ChatListUtil reports the parent chat as deleted, a toast shows and the
                    // screen closes instead of listing the replies.
                    if (ChatListUtil.isUserOrLeaderDeletedChat(response.to)) {
                        Toast.makeText(this@ChatReplyActivity, R.string.lobi_the_original, Toast.LENGTH_SHORT).show()
                        finish()
                        return@postToHandler
                    }
                    // Clearing first keeps a reload from doubling the rows; the parent goes on
                    // top, and the replies follow in the order the server sent them.
                    adapter.clear()
                    adapter.addChats(listOf(response.to) + response.chats)
                }
            }
        })
    }

    /**
     * An empty reply is not sent.
     */
    private fun postReply() {
        val editText = findViewById<EditText>(R.id.lobi_chat_reply_edit_text)
        val message = editText.text.toString()
        // Text of only whitespace counts as empty too: "   " trims to "" and nothing is sent, and
        // the field keeps its text.
        if (message.trim().isEmpty()) {
            return
        }
        // The untrimmed message is sent, so any leading or trailing spaces stay in the post.
        ChatEditUtils.postChat(object : LobiAPICallback<APIRes.PostGroupChat>(this) {
            override fun onResponse(response: APIRes.PostGroupChat) {
                super.onResponse(response)
                postToHandler {
                    editText.setText("")
                    KeyboardUtil.hideSoftKeyboard(this@ChatReplyActivity, editText)
                    loadReplies()
                }
            }
        }, message, groupUid, chatId, false)
    }

    override fun showJoinDialog(callback: GroupJoinDialogFragment.OnGroupJoinCallback?) {
        // The view model decides between the join dialog and the archived alert and answers
        // through navigateToJoinDialog.
        viewModel.showJoinDialog(callback)
    }

    override fun onJoinSuccess(groupDetailValue: GroupDetailValue?) {
        // After a join, the adapter refreshes its group detail; before the group has loaded there
        // is no adapter and nothing happens.
        adapter?.refreshGroupDetailValue()
    }

    /**
     * Both dialog buttons only close the dialog on this screen.
     */
    override fun onClickBackButton(dialog: android.app.Dialog) {
        dialog.dismiss()
    }

    override fun onCheckChatButton(dialog: android.app.Dialog) {
        dialog.dismiss()
    }

    companion object {
        private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
        private const val EXTRA_CHAT_ID = "EXTRA_CHAT_ID"

        /**
         * From a chat list: the reply screen stacks on the chat screen.
         */
        @JvmStatic
        fun startReplyActivityViaChat(chatId: String, groupDetail: GroupDetailValue, trackingLabel: String?, doSendAnalytics: Boolean) {
            // The event carries the caller's tracking label and is sent before routing.
            if (doSendAnalytics) {
                AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COMMUNICATION, AnalyticsUtil.GALabel.TEXT, trackingLabel)
            }
            PathRouter.startPath(Bundle().apply {
                // This path differs from the "/reply" used by the other starter; both carry the
                // same two extras.
                putString("path", "/chat/reply")
                putString(EXTRA_GROUP_UID, groupDetail.uid)
                putString(EXTRA_CHAT_ID, chatId)
            })
        }

        /**
         * From a link or a notification. With [replyTo] the thread of that chat opens, else the
         * thread of [chatId].
         */
        @JvmStatic
        fun startReplyActivityNotViaChat(context: Context, groupUid: String, chatId: String, replyTo: String?, doSendAnalytics: Boolean) {
            // Unlike the other starter, this event never carries a tracking label.
            if (doSendAnalytics) {
                AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COMMUNICATION, AnalyticsUtil.GALabel.TEXT, null)
            }
            PathRouter.startPath(Bundle().apply {
                putString("path", "/reply")
                putString(EXTRA_GROUP_UID, groupUid)
                // Only one id is passed on: with replyTo "12" and chatId "34" the screen loads the
                // thread of "12", and "34" is not kept.
                putString(EXTRA_CHAT_ID, replyTo ?: chatId)
            })
        }
    }
}
