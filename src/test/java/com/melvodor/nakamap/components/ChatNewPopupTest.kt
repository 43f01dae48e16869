/*
 * Robolectric test of `ChatNewPopup`'s queue, read through its message text view: three chats are
 * shown at once, and each is checked as it becomes current over simulated main-looper time.
 */
package com.melvodor.nakamap.components

import android.os.Looper
import android.widget.TextView
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatNewPopupTest {

    private fun chat(id: String, extra: String) =
        ChatValue(JSONObject("""{"id":"$id","user":{"uid":"u$id","name":"N$id"}$extra}"""))

    @Test
    fun newChatsShowInOrderEachForFiveSecondsAndOlderOnesAreDropped() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val popup = ChatNewPopup(activity)
        activity.setContentView(popup)
        val text = popup.findViewById<TextView>(R.id.lobi_chat_new_message_text)
        // The chat with id "1" arrives after the chat with id "2" and never appears. Chat "3"
        // waits in the queue behind "hello".
        popup.show(chat("2", ""","message":"hello""""))
        popup.show(chat("1", ""","message":"older""""))
        popup.show(chat("3", ""","stamp_uid":"s1""""))
        assertEquals("hello", text.text.toString())

        // After 4000 ms "hello" is still shown. After 6000 ms in total its five-second slot has
        // ended. Chat "3" carries a `stamp_uid` and no message, so the popup shows the
        // `lobi_sent_stamp` string instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals("hello", text.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(popup.context.getString(R.string.lobi_sent_stamp), text.text.toString())
    }
}
