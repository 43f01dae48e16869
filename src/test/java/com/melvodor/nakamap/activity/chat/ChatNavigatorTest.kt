/*
 * Builds the four jump icons in a bare FrameLayout and a ListView backed by a hand-made adapter,
 * then checks which icons ChatNavigator shows and which position a click reports. Rows sit newest
 * first: position 0 holds row "5" and position 4 holds row "1". The second half changes the rows
 * and calls notifyDataSetChanged without calling update again, and still sees the icons change.
 */
package com.melvodor.nakamap.activity.chat

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.chat.viewholder.ChatListItemData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatNavigatorTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Chat rows newest first, as the chat list keeps them. */
    private class Rows(val items: MutableList<ChatListItemData>) : BaseAdapter(), ChatListDataSource {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) = View(parent.context)
    }

    /**
     * Builds a chat row whose ChatValue carries the given live and voice flags. Its second id is
     * the first with "b" appended.
     */
    private fun row(id: String, live: Boolean = false, voice: Boolean = false) = ChatListItemData(
        id, id + "b", "TYPE_CHAT", ChatValue.builder().id(id).isLiveChatActive(live).isVoiceChatActive(voice).build(),
        null, "me", "g", false, true, 0, false)

    @Test
    fun jumpIconsLeadToTheNearestActiveThreadBeyondTheVisibleRows() {
        val root = FrameLayout(context)
        // The navigator finds each icon by id under root, so these ids must be the ones it looks
        // up.
        val icons = listOf(R.id.closestNewLiveChatIcon, R.id.closestOldLiveChatIcon,
            R.id.closestNewVoiceChatIcon, R.id.closestOldVoiceChatIcon).associateWith {
            EmojiAppCompatTextView(context).apply { id = it; root.addView(this) }
        }
        // Positions 0 to 4 hold rows 5, 4, 3, 2 and 1. The live rows sit at positions 1 and 3, and
        // the voice row at position 4.
        val rows = Rows(mutableListOf(row("5"), row("4", live = true), row("3"), row("2", live = true), row("1", voice = true)))
        val listView = ListView(context)
        listView.adapter = rows
        val navigator = ChatNavigator(root, listView, rows)
        var jumpedTo = -1
        // Records the position a jump goes to; the listener's second argument is ignored.
        navigator.onNavigateListener = { position, _ -> jumpedTo = position }

        // Nothing is laid out, so every row lies below the visible range: the older icons show the
        // nearest live thread (row 1) and the voice thread; nothing is newer.
        navigator.update()
        assertEquals(View.VISIBLE, icons.getValue(R.id.closestOldLiveChatIcon).visibility)
        assertEquals(View.VISIBLE, icons.getValue(R.id.closestOldVoiceChatIcon).visibility)
        assertEquals(View.GONE, icons.getValue(R.id.closestNewLiveChatIcon).visibility)
        icons.getValue(R.id.closestOldLiveChatIcon).performClick()
        // Of the live rows at positions 1 and 3, the nearest is position 1, which holds row "4".
        assertEquals(1, jumpedTo)

        // A list change is seen at once: the live threads end, the voice icon stays.
        rows.items[1] = row("4")
        rows.items[3] = row("2")
        // No update() call follows, so the icon change below must come from the navigator
        // observing the adapter.
        rows.notifyDataSetChanged()
        assertEquals(View.GONE, icons.getValue(R.id.closestOldLiveChatIcon).visibility)
        assertEquals(View.VISIBLE, icons.getValue(R.id.closestOldVoiceChatIcon).visibility)
    }
}
