/*
 * Turns group chat URLs, including voice chat and live room forms, into a scheme that opens the
 * matching screen. parseUri takes the group id from a regex run over the whole URL. The chat id
 * comes from that regex or, for voice and live layouts, from a fixed path segment. doAction opens
 * the group chat when there is no chat id and the live thread for live URLs. Otherwise it looks up
 * the message's reply target on a background thread and opens a reply or voice chat screen on the
 * main thread, with an optional progress dialog passed along.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import com.crashlytics.android.Crashlytics
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.APISync
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatActivity
import com.melvodor.nakamap.activity.chat.ChatReplyActivity
import com.melvodor.nakamap.components.CustomProgressDialog
import com.melvodor.nakamap.live.LiveThreadBaseActivity
import com.melvodor.nakamap.utils.net.URLUtils
import com.melvodor.nakamap.voice.VoiceChatActivity

import java.util.HashMap
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

/**
 * チャットのURLスキーマ
 */
class ChatCustomHttpScheme(uri: Uri, val groupUid: String, val chatId: String?, val isVoiceChat: Boolean, val isLive: Boolean)
    : CustomHttpScheme(uri) {

    companion object : HttpSchemeParser {
        @JvmStatic
        override fun parseUri(uri: Uri): ChatCustomHttpScheme? {
            if (!URLUtils.isLobiUrl(uri.toString())) {
                return null
            }
            val pattern = Pattern.compile(REGEX_PATH_CHAT)
            val matcher = pattern.matcher(uri.toString())
            if (!matcher.find()) {
                return null
            }
            val groupUid = matcher.group(1)
            if (TextUtils.isEmpty(groupUid)) {
                return null
            }
            var chatUid: String? = matcher.group(3)
            val isVoiceChat: Boolean = isVoiceChatUri(uri)
            if (isVoiceChat) {
                // A voice chat URL has the form group/{groupUid}/chat_voice/{chatId}, and
                // isVoiceChatUri confirms it has exactly four segments, so index 3 exists.
                chatUid = uri.pathSegments[3]
            }
            val isLive = isLiveUri(uri)
            if(isLive){
                // Four segments mean group/{groupUid}/live/{id}, and six mean
                // game/{game}/group/{groupUid}/live/{id}. isLiveUri admits only these two sizes,
                // so the id is always the last segment.
                chatUid = uri.pathSegments[if(uri.pathSegments.size == 4) 3 else 5]
            }
            return ChatCustomHttpScheme(uri, groupUid, chatUid, isVoiceChat, isLive)
        }

        /**
         * 既存のVoiceChatのURLを判定するロジック
         */
        fun isVoiceChatUri(uri: Uri): Boolean {
            if (!URLUtils.isLobiUrl(uri.toString())) {
                return false
            }
            val list = uri.pathSegments
            // Any count other than four is rejected before indexing, so list[2] cannot go out of
            // range.
            return if (list.size != 4) false else "group" == list[0] && "chat_voice" == list[2]
        }

        /**
         * Liveルームへのスキームか判定するロジック
         */
        fun isLiveUri(uri: Uri):Boolean{
            if (!URLUtils.isLobiUrl(uri.toString())) {
                return false
            }
            // Matching on the size first ensures that each indexed segment exists.
            return uri.pathSegments.let { list ->
                when (list.size) {
                    4 -> TextUtils.equals(list[0], "group") && TextUtils.equals(list[2], "live")
                    6 -> TextUtils.equals(list[0], "game") && TextUtils.equals(list[2], "group") && TextUtils.equals(list[4], "live")
                    else -> false
                }
            }
        }



        /**
         * The trailing (/chat/(\w+))* group may repeat or be absent, and only its last repetition
         * is kept in group 3. The \w class limits ids to letters, digits and underscore.
         */
        private const val REGEX_PATH_CHAT = ".+\\.lobi\\.co/.*/?group/(\\w+)(/chat/(\\w+))*"
    }


    override fun doAction(context: Context): Boolean {
        // A null or empty chat id means the URL addresses the group itself, which the else branch
        // handles by opening the group chat.
        if (!TextUtils.isEmpty(chatId)) {
            if(isLive){
                LiveThreadBaseActivity.startActivity(context,groupUid,chatId!!)
                return true
            }
            // The dialog is shown only when the context is a FragmentActivity. Otherwise null is
            // passed on, and each later dismiss is skipped by the safe call.
            val customProgressDialog = let {
                if (context is FragmentActivity) {
                    return@let CustomProgressDialog(context).apply {
                        setMessage(context.getString(R.string.lobi_loading_loading))
                        show()
                    }
                } else {
                    return@let null
                }
            }
            // Android refuses network access on the main thread, so the synchronous reply lookup
            // runs on a new thread. Screens are opened back on the main thread through
            // startReplyActivity.
            Thread(Runnable {

                //返信先が取得できなければ、chatIdのメッセージを起点に返信画面を開く
                if (openReplyToChat(context, customProgressDialog)) return@Runnable

                val uid = chatId!!
                val replyTo: String? = null
                // This is the fallback when no reply target was found or the lookup failed: the
                // reply screen opens rooted at chatId with no message to reply to.
                startReplyActivity(context, customProgressDialog, uid, replyTo)
            }).start()
        } else {
            ChatActivity.startChat(context, AccountDatastore.getCurrentUser(), groupUid, true)
        }
        return true
    }

    /**
     * Asks the server which message chatId replies to. If one is reported, the reply screen opens
     * rooted at that parent with chatId as the reply target, and true is returned. An empty
     * reply-to, or an APISyncException (which is logged to Crashlytics), yields false so the
     * caller falls back.
     */
    private fun openReplyToChat(context: Context, customProgressDialog: CustomProgressDialog?): Boolean {
        val paramMap = HashMap<String, String>()
        paramMap["uid"] = groupUid
        paramMap["to"] = chatId!!
        APIUtil.setUserToken(paramMap, AccountDatastore.getCurrentUser())
        try {
            val chat = APISync.getGroupChatReplies(paramMap).to
            val replyTo = chat.replyTo
            if (!TextUtils.isEmpty(replyTo)) {
                val uid = replyTo
                startReplyActivity(context, customProgressDialog, uid, chatId)
                return true
            }
        } catch (e: APISync.APISyncException) {
            Crashlytics.logException(e)
        }

        return false
    }

    /**
     * Runs its work on the main thread, because it dismisses the dialog and starts an activity
     * after being called from the worker thread. Voice chats open VoiceChatActivity with uid and
     * ignore replyTo, while other chats open the reply screen with both.
     */
    private fun startReplyActivity(context: Context, customProgressDialog: CustomProgressDialog?, uid: String, replyTo: String?) {
        runOnMainThread(Runnable {
            customProgressDialog?.dismiss()
            if (isVoiceChat) {
                VoiceChatActivity.startActivity(context, groupUid, uid)
            } else {
                ChatReplyActivity.startReplyActivityNotViaChat(context, groupUid, uid, replyTo, false)
            }
        })
    }

    private fun runOnMainThread(runnable: Runnable) {
        // A new Handler bound to the main Looper is created on each call, so this works from any
        // thread.
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
