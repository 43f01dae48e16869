package com.melvodor.nakamap.utils.schemes.intent

import android.content.Context
import android.net.Uri
import com.melvodor.nakamap.activity.chat.ChatActivity
import com.melvodor.nakamap.activity.chat.ChatReplyActivity

/**
 * A group link: lobi://group/{groupUid}, or lobi://group/{groupUid}/chat/{chatId} for one chat.
 */
class GroupIntentScheme : IntentScheme {
    private val groupUid: String?
    private val chatId: String?

    constructor(uri: Uri?, groupUid: String?, chatId: String?) : super(uri) {
        this.groupUid = groupUid
        this.chatId = chatId
    }

    constructor() : this(null, null, null)

    override fun parse(uri: Uri?): GroupIntentScheme? {
        if (uri == null) return null
        if (!super.checkCommonValidation(uri)) {
            return null
        }
        if ("group" != uri.host) {
            return null
        }
        val segments = uri.pathSegments
        return when {
            segments.size == 1 && segments[0].isNotEmpty() -> GroupIntentScheme(uri, segments[0], null)
            segments.size == 3 && segments[1] == "chat" && segments[2].isNotEmpty() ->
                GroupIntentScheme(uri, segments[0], segments[2])
            else -> null
        }
    }

    override fun doAction(context: Context, useOtherThanIntent: Boolean) {
        // A parser instance has no group id, so nothing is opened.
        val gid = groupUid ?: return
        ChatActivity.startChatWithLoadFromServer(context, gid, true)
    }

    /**
     * A link to one chat opens its reply thread; a group link opens the group chat.
     */
    fun doActionWithCheckReplyScheme(context: Context) {
        val gid = groupUid ?: return
        if (chatId != null) {
            ChatReplyActivity.startReplyActivityNotViaChat(context, gid, chatId, null, false)
        } else {
            doAction(context, true)
        }
    }
}
