/*
 * Keeps the chat screen's rows in one list, items, which every add, replace and remove goes
 * through and which ListView reads via getCount, getItem and getView. createItem turns each chat
 * into a row, capturing the current group detail and blocked-user snapshot. The row then either
 * replaces the one holding the same chat id or goes in through insertSorted, while a reply instead
 * updates its parent's preview. Voice-room participants sit in rooms, keyed by chat id, and are
 * read only when a chat row binds. Some mutators notify observers and others leave that to the
 * caller.
 */
package com.melvodor.nakamap.activity.chat

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.type.AssetType
import com.melvodor.libnakamap.type.ChatType
import com.melvodor.libnakamap.utils.JSONUtil
import com.melvodor.libnakamap.value.AssetValue
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.InlineAdValue
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.benefit.AdPreOrderActivity
import com.melvodor.nakamap.activity.video.VideoDetailWebViewActivity
import com.melvodor.nakamap.chat.OnBooActionListener
import com.melvodor.nakamap.chat.OnDeleteChatActionListener
import com.melvodor.nakamap.chat.OnGroupBookmarkActionListener
import com.melvodor.nakamap.chat.OnLikeActionListener
import com.melvodor.nakamap.chat.OnMeBookmarkActionListener
import com.melvodor.nakamap.chat.VideoThumbnailOnClickListener
import com.melvodor.nakamap.chat.viewholder.ChatListItemData
import com.melvodor.nakamap.components.ChatDateTextView
import com.melvodor.nakamap.components.ChatImageView
import com.melvodor.nakamap.components.ChatListItemFooterLayout
import com.melvodor.nakamap.components.ChatOptionPopupWindow
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.LobiTextView
import com.melvodor.nakamap.components.UserIconView
import com.melvodor.nakamap.utils.AccountUtils
import com.melvodor.nakamap.utils.AdUtil
import com.melvodor.nakamap.utils.ChatListUtil
import com.melvodor.nakamap.utils.IntentUtils
import com.melvodor.nakamap.voice.VoiceChatHandler
import org.json.JSONObject

/**
 * The group chat list, newest first: chat rows, muted rows of blocked users, and the rows others
 * put in [data] (inline ads). Replies are not rows; they update their parent's reply preview.
 * A voice thread's row names who is in its room.
 */
class ChatListAdapter(context: Context, private var groupDetailValue: GroupDetailValue) :
    AbsChatListAdapter(context), ChatListDataSource {

    private val items: MutableList<ChatListItemData> = ArrayList()
    /**
     * Swaps the arguments, so rows come out in the reverse of ChatValueComparator's order. The
     * lambda reads comparator only when it runs, which is after construction.
     */
    private val newestFirst = Comparator<ChatListItemData> { a, b -> comparator.compare(b, a) }
    private val comparator = ChatValueComparator()
    /**
     * A snapshot taken at construction; rows built later are muted against it until
     * updateBlockUserIds reads the repository again.
     */
    private var blockedUserIds: List<String> = AccountRepository.blockingUserIds
    /** Who is in each voice thread's room (by chat id), from the group channel's Join and Leave signals. */
    private val rooms = HashMap<String, MutableList<VoiceChatParticipantValue>>()
    /**
     * The message width limit handed to each row is the screen width minus a fixed margin; for
     * example, 1080 px minus a 120 px dimension gives 960 px.
     */
    private val chatMessageMaxWidth: Int = context.resources.let {
        it.displayMetrics.widthPixels - it.getDimensionPixelSize(R.dimen.lobi_chat_message_extra_room)
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ChatListItemData = items[position]

    /**
     * The id is the position itself, so it follows the slot and not the chat when rows shift.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Rows are not selectable as list items; taps are handled by click listeners the adapter sets
     * on the row views.
     */
    override fun isEnabled(position: Int): Boolean = false

    fun getData(): MutableList<ChatListItemData> = items

    override fun getViewTypeCount(): Int = RowType.values().size

    /**
     * The RowType ordinal is the view type, so ListView only hands back a convertView inflated
     * from the same layout, which keeps the ChatRowHolder cast in getView valid for CHAT rows.
     */
    override fun getItemViewType(position: Int): Int = rowType(getItem(position)).ordinal

    private fun rowType(item: ChatListItemData): RowType {
        // Any row whose type is not TYPE_CHAT is drawn as an ad; chat rows of blocked users get
        // the muted layout.
        if ("TYPE_CHAT" != item.type) {
            return RowType.AD
        }
        return if (item.isMuted) RowType.MUTED else RowType.CHAT
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val type = rowType(item)
        // Only a freshly inflated CHAT view gets a holder; MUTED and AD views have their children
        // looked up on every bind.
        val view = convertView ?: LayoutInflater.from(context).inflate(type.layout, parent, false).also {
            it.tag = if (type == RowType.CHAT) ChatRowHolder(it) else null
        }
        // Drawing a row clears its new flag, so it counts as new only until it is first shown.
        item.setIsNew(false)
        when (type) {
            RowType.CHAT -> (view.tag as ChatRowHolder).bind(item, position)
            RowType.MUTED -> view.findViewById<TextView>(R.id.lobi_chat_item_muted_text).text =
                context.getString(R.string.lobi_chat_muted_user_chat, (item.data as ChatValue).user.name)
            RowType.AD -> bindAd(view, item.data as InlineAdValue.AdValue)
        }
        // The unread mark is toggled for every row type, whichever branch bound the row.
        view.findViewById<View>(R.id.lobi_chat_item_unread_mark).visibility =
            if (item.isUnreadMark) View.VISIBLE else View.GONE
        return view
    }

    // --- list changes ---

    fun clear() {
        // Empties the rows without notifying observers.
        items.clear()
    }

    /**
     * Replaces the rows with [chats]. When every chat of a non-empty page was a deleted one, no row
     * is shown and the oldest chat's id is returned so the caller loads the next older page at
     * once; else null.
     */
    fun setChats(chats: List<ChatValue>): String? {
        items.clear()
        addChats(chats)
        // The rows are empty after a non-empty page only when addChatInternal dropped every chat,
        // which covers chats with no user as well as deleted ones. The returned id is the page's
        // last element; for example, three dropped chats return chats[2].id.
        return if (items.isEmpty() && chats.isNotEmpty()) chats[chats.size - 1].id else null
    }

    fun addChats(chats: List<ChatValue>) {
        // Each chat is inserted or replaces its existing row, and observers are notified once for
        // the whole batch.
        chats.forEach { addChatInternal(it) }
        notifyDataSetChanged()
    }

    override fun addChat(chatValue: ChatValue) {
        // Same placement as addChats but without notifying observers.
        addChatInternal(chatValue)
    }

    /**
     * A reply goes into its parent's reply preview; any other chat becomes a row.
     */
    fun addChatOrReply(chatValue: ChatValue) {
        val replyTo = chatValue.replyTo
        // A null or empty replyTo means a normal chat.
        if (TextUtils.isEmpty(replyTo)) {
            addChatInternal(chatValue)
            return
        }
        val index = indexOfChat(replyTo)
        // A reply whose parent has no row in the list is dropped, and no observer is notified
        // either way.
        if (index >= 0) {
            ChatListUtil.addReply(items[index].data as ChatValue, chatValue)
        }
    }

    /**
     * Removes the chat row with [chatId] and returns its index, or -1 when no row has it.
     */
    fun removeChat(chatId: String): Int {
        val index = indexOfChat(chatId)
        if (index >= 0) {
            items.removeAt(index)
            // Observers hear about it only when a row was actually removed.
            notifyDataSetChanged()
        }
        return index
    }

    fun updateLiveStatus(chatId: String, status: String) {
        val index = indexOfChat(chatId)
        if (index < 0) {
            return
        }
        val chat = items[index].data as ChatValue
        // Only the status ON_AIR marks the chat live; any other value clears it. The row is
        // rebuilt by createItem and observers are not notified.
        replaceChat(index, chat.toBuilder().isLiveChatActive(status == "ON_AIR").build())
    }

    /**
     * Builds rows for addChatListItemData without placing them and without the deleted-chat and
     * missing-user check that addChatInternal applies.
     */
    fun convertToChatListItemData(chats: List<ChatValue>): List<ChatListItemData> =
        chats.map { createItem(it) }

    /**
     * Adds rows that are already built (chats and ads) in the order given, after the current ones.
     */
    fun addChatListItemData(data: List<ChatListItemData>) {
        // Appended as is, with no sorting and no check for rows already present.
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun setChatListItemData(setItem: ChatListItemData): Int {
        // Matched by row id rather than by chat id. Returns the replaced index, or -1 with the
        // list unchanged, and notifies nobody.
        val index = indexOfId(setItem.id)
        if (index >= 0) {
            items[index] = setItem
        }
        return index
    }

    override fun addOrReplaceChatListItemData(targetItem: ChatListItemData) {
        if (setChatListItemData(targetItem) < 0) {
            // Only a row with no matching id is placed by insertSorted.
            insertSorted(targetItem)
        }
    }

    /**
     * Re-reads the blocked users and marks their rows muted, after a block just stored has been
     * posted to AccountRepository on the main thread.
     */
    fun updateBlockUserIds() {
        // Posting runs the update on the main thread after anything already queued there. Only the
        // muted flag changes, which switches rows between the CHAT and MUTED layouts on the
        // redraw.
        mainHandler.post {
            blockedUserIds = AccountRepository.blockingUserIds
            for (item in items) {
                val chat = item.chatValue ?: continue
                item.setIsMuted(blockedUserIds.contains(chat.user.uid))
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Takes the stored group detail (after a join or a refetch), so rows see the current state.
     */
    fun refreshGroupDetailValue() {
        // When the datastore has nothing for the group, the old detail is kept.
        TransactionDatastore.getGroupDetail(groupDetailValue.uid)?.let { groupDetailValue = it }
        for (i in items.indices) {
            val chat = items[i].chatValue ?: continue
            // Every chat row is rebuilt so it captures the new detail, its public flag and the
            // current mute state; ad rows are left as they are.
            items[i] = createItem(chat)
        }
        notifyDataSetChanged()
    }

    /** A participant joined the room of the voice thread chat_id (once, by uid, as on the voice screen). */
    fun addParticipantInfo(participantInfo: JSONObject) {
        // A room list is made the first time a chat id is seen and stays in rooms, possibly empty,
        // until destroy.
        val room = rooms.getOrPut(JSONUtil.getString(participantInfo, "chat_id", "")) { ArrayList() }
        val participant = VoiceChatParticipantValue(JSONUtil.getJSONObject(participantInfo, "participant"))
        // Duplicates are detected with the participant value's equals.
        if (!room.contains(participant)) room.add(participant)
        notifyDataSetChanged()
    }

    /** A participant left a room, or the group's channel and so every room. */
    fun removeParticipantInfo(participantInfo: JSONObject) {
        val participant = VoiceChatParticipantValue(JSONUtil.getJSONObject(participantInfo, "participant"))
        // The participant is taken out of every room, without reading a chat id from the message.
        rooms.values.forEach { it.remove(participant) }
        notifyDataSetChanged()
    }

    fun destroy() {
        // Drops the rows, the rooms and the outer listeners without notifying observers.
        items.clear()
        rooms.clear()
        onLikeActionListener = null
        onMeBookmarkActionListener = null
        onStampClickListener = null
        onChatListReplyButtonClickListener = null
    }

    private fun createItem(chat: ChatValue): ChatListItemData {
        // Dispensable: a bind hides the row's picture, so a later bind must draw it again.
        val item = ChatListItemData(
            chat.id, chat.id + ChatListUtil.SUFFIX_CHAT, "TYPE_CHAT", chat,
            groupDetailValue, AccountUtils.getUserUid(currentUser), groupDetailValue.uid,
            true, groupDetailValue.isPublic, chatMessageMaxWidth, true
        )
        // The mute flag comes from the blockedUserIds held at this moment, as the group detail and
        // current user passed above do. A change to any of them needs the row rebuilt.
        item.setIsMuted(blockedUserIds.contains(chat.user.uid))
        return item
    }

    private fun addChatInternal(chat: ChatValue) {
        // Deleted chats and chats without a user never become rows.
        if (ChatListUtil.isUserOrLeaderDeletedChat(chat) || chat.user == null) {
            return
        }
        val item = createItem(chat)
        val index = indexOfChat(chat.id)
        // A chat already shown keeps its slot and only its contents are replaced, even if its
        // ordering would now differ.
        if (index >= 0) {
            items[index] = item
        } else {
            insertSorted(item)
        }
    }

    /**
     * Chat rows stay newest first. Rows that are not chats (ads) keep their place: the new row goes
     * before the first chat row that is older than it.
     */
    private fun insertSorted(item: ChatListItemData) {
        // Appends at the end when no chat row ranks after the new one.
        var position = items.size
        for (i in items.indices) {
            // Example: with rows [A, ad, C] and a new B ranking between A and C, the loop passes
            // A, skips the ad and stops at C (i = 2), giving [A, ad, B, C]. An equal rank does not
            // stop the loop, so ties go after existing rows.
            if (items[i].chatValue != null && newestFirst.compare(item, items[i]) < 0) {
                position = i
                break
            }
        }
        items.add(position, item)
    }

    private fun indexOfChat(chatId: String?): Int =
        items.indexOfFirst { it.chatValue != null && it.chatValue!!.id == chatId }

    private fun indexOfId(id: String?): Int = items.indexOfFirst { it.id == id }

    private fun replaceChat(index: Int, chat: ChatValue) {
        // Rebuilding through createItem refreshes the mute state and group detail along with the
        // chat.
        items[index] = createItem(chat)
    }

    /**
     * Puts the chat a like, boo or bookmark returned into its row, on the main thread.
     */
    private fun onChatChanged(chat: ChatValue) {
        // Posted to the main looper so items changes on the main thread; a row removed in the
        // meantime is simply not found.
        mainHandler.post {
            val index = indexOfChat(chat.id)
            if (index >= 0) {
                replaceChat(index, chat)
                notifyDataSetChanged()
            }
        }
    }

    /** An inline ad: its banner and name; a tap opens its link (a reservation's pre-order, else its app's store page) and reports the click. */
    private fun bindAd(view: View, ad: InlineAdValue.AdValue) {
        view.findViewById<ImageLoaderView>(R.id.lobi_chat_item_ad_banner).loadImage(ad.banner)
        view.findViewById<TextView>(R.id.lobi_chat_item_ad_title).text = ad.title
        view.setOnClickListener {
            when {
                // The empty-link check comes first, so a reservation without a link also goes to
                // the store page.
                TextUtils.isEmpty(ad.link) -> IntentUtils.showInMarket(context, ad.packageName)
                ad.type == "reservation" -> AdPreOrderActivity.startAdPreOrder(Uri.parse(ad.link), ad.id)
                else -> IntentUtils.startActivitySafely(context, ad.link)
            }
            // Each tap is counted, whichever target it opened.
            AdUtil.countUpClick(ad.id, "inline")
        }
    }

    /**
     * Ordinals 0 to 2 are the view types reported to ListView, and layout is what getView inflates
     * for each one.
     */
    private enum class RowType(val layout: Int) {
        CHAT(R.layout.lobi_chat_list_item),
        MUTED(R.layout.lobi_chat_list_item_muted),
        AD(R.layout.lobi_chat_list_item_inline_ad)
    }

    /**
     * Finds each child view once per inflated CHAT row; bind refills them for whatever item the
     * recycled view now shows.
     */
    private inner class ChatRowHolder(view: View) {
        private val icon: UserIconView = view.findViewById(R.id.lobi_chat_item_user_icon)
        private val userName: TextView = view.findViewById(R.id.lobi_chat_item_user_name)
        private val time: ChatDateTextView = view.findViewById(R.id.lobi_chat_item_time)
        private val body: LinearLayout = view.findViewById(R.id.lobi_chat_item_body)
        private val shout: ImageView = view.findViewById(R.id.lobi_chat_item_shout)
        private val message: LobiTextView = view.findViewById(R.id.lobi_chat_item_message)
        private val pictureFrame: View = view.findViewById(R.id.lobi_chat_item_picture_container)
        private val picture: ChatImageView = view.findViewById(R.id.lobi_chat_item_picture)
        private val pictureDescription: View = view.findViewById(R.id.lobi_chat_item_picture_description)
        private val pictureCount: TextView = view.findViewById(R.id.lobi_chat_item_picture_count)
        private val videoFrame: View = view.findViewById(R.id.lobi_chat_item_video_container)
        private val videoThumbnail: ImageLoaderView = view.findViewById(R.id.lobi_chat_item_video_thumbnail)
        private val videoPlay: ImageView = view.findViewById(R.id.lobi_chat_item_video_play)
        private val option: View = view.findViewById(R.id.lobi_chat_item_option)
        private val voiceRoom: TextView = view.findViewById(R.id.lobi_chat_item_voice_participants)
        private val footer = ChatListItemFooterLayout(view.findViewById(R.id.lobi_chat_item_footer))

        fun bind(item: ChatListItemData, position: Int) {
            val chat = item.data as ChatValue
            ChatListUtil.setupBasicView(context, this@ChatListAdapter, item, icon, userName, time)
            time.tag = item
            ChatListUtil.setupChatBackground(item, body, shout, false, ChatType.SHOUT.isMatch(chat))

            // Both media frames are hidden first because a recycled view may still show the
            // previous item's picture or video.
            pictureFrame.visibility = View.GONE
            videoFrame.visibility = View.GONE
            if (ChatListUtil.isStamp(chat)) {
                ChatListUtil.displayStamp(context, item, message, picture, pictureFrame, pictureDescription)
                picture.setOnClickListener { v -> onStampClickListener?.onItemClick(position, v, item) }
            } else {
                message.visibility = View.VISIBLE
                ChatListUtil.setChatMessage(context, message, item)
                if (AssetType.find(chat) === AssetType.IMAGE) {
                    ChatListUtil.showAttachedImageForImageAsset(item, chat, picture, pictureFrame, pictureDescription, pictureCount)
                } else if (AssetType.find(chat) === AssetType.WEBSITE) {
                    // A video: its picture opens the video's page, the play button plays it.
                    ChatListUtil.showVideoThumbnailForWebsiteAsset(context, chat.assets, videoFrame, videoThumbnail, videoPlay,
                        object : VideoThumbnailOnClickListener {
                            // The picture opens the page of the first asset only.
                            override fun onClickVideoImage() = chat.assets[0].let {
                                VideoDetailWebViewActivity.startVideoDetailByUid(context, it.uid, it.videoTitle)
                            }

                            override fun onClickPlayButton(assetValue: AssetValue) = ChatListUtil.goToVideoPlay(context, assetValue)
                        })
                }
            }

            // Rooms are read only at bind time, so participant changes appear after the notify
            // that addParticipantInfo or removeParticipantInfo sends. Names are joined with a
            // comma and a space.
            val room = rooms[chat.id].orEmpty()
            voiceRoom.visibility = if (room.isEmpty()) View.GONE else View.VISIBLE
            voiceRoom.text = context.getString(R.string.lobi_voice_chat_room_participants, room.joinToString { it.name })

            // Voice and live threads open their screens; other chats open the option menu.
            body.setOnClickListener(when {
                // A voice thread wins over a live one, and each case also requires the hosting
                // context to be of the type it calls. Other chats get a null listener, which
                // clears one left from an earlier bind of this view.
                chat.isVoiceChatActive && context is VoiceChatHandler ->
                    View.OnClickListener { (context as VoiceChatHandler).handleVoiceChat(chat) }
                chat.isLiveChatActive && context is ChatActivity ->
                    View.OnClickListener { (context as ChatActivity).openLiveChat(chat) }
                else -> null
            })
            option.setOnClickListener { v -> showOptionMenu(v, chat) }

            footer.setChatGroupParams(chat, item.groupUid, groupValue?.type)
            footer.setupGooButton(object : OnLikeActionListener {
                override fun onCompletedLikeAction(chatValue: ChatValue, liked: Boolean) {
                    // The bind-time position is stored for a like only, not for an unlike. The row
                    // is then rebuilt from the returned chat, and the outer listener is told.
                    if (liked) likeMotionViewIndex = position
                    onChatChanged(chatValue)
                    onLikeActionListener?.onCompletedLikeAction(chatValue, liked)
                }
            })
            footer.setupBooButton(object : OnBooActionListener {
                override fun onCompletedBooAction(chatValue: ChatValue, booed: Boolean) {
                    // A boo only updates the row and is not passed to any outer listener.
                    onChatChanged(chatValue)
                }
            })
            footer.setupBookmarkButton(object : OnMeBookmarkActionListener {
                override fun onCompletedBookmarkAction(chatValue: ChatValue, meBookmarked: Boolean) {
                    // Same pattern as the like: the position is recorded on bookmarking, the row
                    // is rebuilt, and the outer listener is told.
                    if (meBookmarked) bookmarkMotionViewIndex = position
                    onChatChanged(chatValue)
                    onMeBookmarkActionListener?.onCompletedBookmarkAction(chatValue, meBookmarked)
                }
            })
            footer.setupReplyButton(currentUser) { onChatListReplyButtonClickListener?.onClick(item, chat) }
            footer.relayoutChatOptionButton()
        }

        private fun showOptionMenu(anchor: View, chat: ChatValue) {
            ChatOptionPopupWindow.createChatOptionPopupWindow(context, currentUser, chat, groupValue,
                object : OnDeleteChatActionListener {
                    override fun onCompletedDeleteAction(chatValue: ChatValue) {
                        // Posted, so the removal and its notify happen on the main thread.
                        mainHandler.post { removeChat(chatValue.id) }
                    }

                    override fun onCompleteDeleteByLeaderAction(chatValue: ChatValue) {
                        mainHandler.post { removeChat(chatValue.id) }
                    }
                },
                object : OnGroupBookmarkActionListener {
                    override fun onCompletedBookmarkAction(chatValue: ChatValue, groupBookmarked: Boolean) {
                        onChatChanged(chatValue)
                    }
                }).show(context, anchor)
        }
    }
}
