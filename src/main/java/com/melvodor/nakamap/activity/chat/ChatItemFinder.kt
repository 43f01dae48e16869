/*
 * Scans a ChatListDataSource's rows from a start index in one direction and returns the first row
 * a predicate accepts, with its index. The start and direction persist between searches.
 */
package com.melvodor.nakamap.activity.chat

import com.melvodor.nakamap.chat.viewholder.ChatListItemData

/**
 * 指定位置から外側へ向かって行を探す。FIRST は新しい方(index 0)へ、LAST は古い方へ進む。
 */
class ChatItemFinder(private val dataSource: ChatListDataSource) {

    enum class Direction { FIRST, LAST }

    private var start: Int = 0
    private var direction: Direction = Direction.LAST

    fun startFrom(position: Int): ChatItemFinder {
        start = position
        return this
    }

    fun direction(direction: Direction): ChatItemFinder {
        this.direction = direction
        return this
    }

    fun firstOrNull(predicate: (ChatListItemData) -> Boolean): Pair<Int, ChatListItemData>? {
        val count = dataSource.getCount()
        // The start is included and clamped into range. With 5 rows, start 7 going FIRST scans 4
        // down to 0. With no rows both ranges are empty, so the result is null.
        val indices = if (direction == Direction.FIRST) {
            minOf(start, count - 1) downTo 0
        } else {
            maxOf(start, 0) until count
        }
        for (i in indices) {
            val item = dataSource.getItem(i)
            if (predicate(item)) {
                return Pair(i, item)
            }
        }
        return null
    }
}
