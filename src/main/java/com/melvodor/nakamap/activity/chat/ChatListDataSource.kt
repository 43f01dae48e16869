/*
 * Read access to list rows by position, plus change observation; ChatItemFinder scans through it.
 */
package com.melvodor.nakamap.activity.chat

import android.database.DataSetObserver
import com.melvodor.nakamap.chat.viewholder.ChatListItemData

/**
 * チャットリストの行を読むためのビュー.
 */
interface ChatListDataSource {
    fun registerDataSetObserver(observer: DataSetObserver)

    fun getCount(): Int

    fun getItem(position: Int): ChatListItemData
}
