/*
 * Shows up to four jump icons over a chat ListView, each pointing to the nearest row outside the
 * visible range whose chat has an active live or voice chat. update() searches the data source
 * from one row before the first visible item (direction FIRST) and from one row after the last
 * visible item (direction LAST), then shows or hides each icon. It also records the visible range
 * so updateOnScroll can skip the work when the range has not moved. update also reruns on each
 * data change through the observer registered in init. Tapping an icon hands the found item's
 * ListView position, header rows included, to onNavigateListener.
 */
package com.melvodor.nakamap.activity.chat

import android.content.Context
import android.database.DataSetObserver
import android.view.View
import android.widget.ListView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.melvodor.nakamap.R
import com.melvodor.nakamap.chat.viewholder.ChatListItemData

typealias OnNavigateListener = (position: Int, itemData: ChatListItemData) -> Unit

/**
 * チャットリストの見えない部分へアクセスするためのナビゲータ
 */
class ChatNavigator(
    rootView: View,
    private val listView: ListView,
    private val chatListData: ChatListDataSource
) {

    private val closestNewLiveChatIcon: EmojiAppCompatTextView =
        rootView.findViewById(R.id.closestNewLiveChatIcon)
    private val closestOldLiveChatIcon: EmojiAppCompatTextView =
        rootView.findViewById(R.id.closestOldLiveChatIcon)
    private val closestNewVoiceChatIcon: EmojiAppCompatTextView =
        rootView.findViewById(R.id.closestNewVoiceChatIcon)
    private val closestOldVoiceChatIcon: EmojiAppCompatTextView =
        rootView.findViewById(R.id.closestOldVoiceChatIcon)

    /**
     * Set only at the end of update(); compared in updateOnScroll to detect a changed visible
     * range.
     */
    private var firstVisiblePosition: Int = -1
    private var lastVisiblePosition: Int = -1

    var onNavigateListener: OnNavigateListener? = null

    init {
        @Suppress("LeakingThis")
        chatListData.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                update()
            }
        })

        initNavigationIcons()
    }

    /**
     * Java-friendly setter that wraps the interface in a lambda, replacing any listener already
     * set.
     */
    fun setOnNavigateListener(onNavigate: OnNavigateListenerForJava) {
        onNavigateListener = { position: Int, itemData: ChatListItemData ->
            onNavigate.onNavigate(position, itemData)
        }
    }

    /**
     * リストをスクロールしたときに、表示範囲が変わっていればアイコン表示状態を更新する。
     */
    fun updateOnScroll() {
        if (firstVisiblePosition != listView.firstVisiblePosition ||
            lastVisiblePosition != listView.lastVisiblePosition
        ) {
            update()
        }
    }

    fun update() {
        val headerViewsCount = listView.headerViewsCount
        // Header rows are subtracted to turn ListView positions into data indexes. Example: with 1
        // header and first visible position 5, the data index is 4 and the search starts at 3.
        val firstFinder = ChatItemFinder(chatListData)
            .startFrom(listView.firstVisiblePosition - headerViewsCount - 1)
            .direction(ChatItemFinder.Direction.FIRST)
        val lastFinder = ChatItemFinder(chatListData)
            .startFrom(listView.lastVisiblePosition - headerViewsCount + 1)
            .direction(ChatItemFinder.Direction.LAST)

        // Each firstOrNull result is the found data index paired with its item, or null when there
        // is no match, which hides that icon.
        bindIcon(
            closestNewLiveChatIcon,
            firstFinder.firstOrNull(this::isActiveLiveChat)
        )
        bindIcon(
            closestOldLiveChatIcon,
            lastFinder.firstOrNull(this::isActiveLiveChat)
        )
        bindIcon(
            closestNewVoiceChatIcon,
            firstFinder.firstOrNull(this::isActiveVoiceChat)
        )
        bindIcon(
            closestOldVoiceChatIcon,
            lastFinder.firstOrNull(this::isActiveVoiceChat)
        )

        // Recorded after binding so the next updateOnScroll compares against the range the icons
        // were built for.
        firstVisiblePosition = listView.firstVisiblePosition
        lastVisiblePosition = listView.lastVisiblePosition
    }

    private fun initNavigationIcons() {
        val context: Context = listView.getContext()
        val live: String = context.getString(R.string.lobi_chat_navigation_live)
        val voice: String = context.getString(R.string.lobi_chat_navigation_voice)

        closestNewLiveChatIcon.text = "\uD83D\uDC46$live"
        closestOldLiveChatIcon.text = "\uD83D\uDC47$live"
        closestNewVoiceChatIcon.text = "\uD83D\uDC46$voice"
        closestOldVoiceChatIcon.text = "\uD83D\uDC47$voice"
    }

    private fun bindIcon(view: EmojiAppCompatTextView, data: Pair<Int, ChatListItemData>?) {
        if (data == null) {
            view.visibility = View.GONE
        } else {
            val index: Int = data.first
            val itemData: ChatListItemData = data.second
            // Adds the headers back, so the listener gets a ListView position. Example: with 1
            // header, data index 2 becomes position 3.
            val viewIndex = index + listView.headerViewsCount
            view.setOnClickListener {
                // The listener is read at click time, so one set after binding still gets the
                // click.
                onNavigateListener?.invoke(viewIndex, itemData)
            }
            view.visibility = View.VISIBLE
        }
    }

    private fun isActiveLiveChat(itemData: ChatListItemData): Boolean {
        // A row with no chatValue counts as inactive.
        return itemData.chatValue?.isLiveChatActive ?: false
    }

    private fun isActiveVoiceChat(itemData: ChatListItemData): Boolean {
        return itemData.chatValue?.isVoiceChatActive ?: false
    }
}
