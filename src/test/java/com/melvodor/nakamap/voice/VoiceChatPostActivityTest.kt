/*
 * Starts a StubServer, signs Ann up with a group and signs her in, then drives
 * VoiceChatPostActivity from the Intent that startVoiceChatPostActivity produces. The test types
 * the message, checks the shout switch and clicks the post view. Once the activity is finishing,
 * it fetches the group's chats back from the server.
 */
package com.melvodor.nakamap.voice

import android.app.Activity
import android.view.View
import android.widget.Switch
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.UIEditText
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.awaitMain
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.call
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.params
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Creating a voice chat thread: its text and the shout toggle reach the server. */
@RunWith(RobolectricTestRunner::class)
class VoiceChatPostActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = VoiceLiveTestHelper.startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun postsAShoutedVoiceThreadAndCloses() {
        val ann = VoiceLiveTestHelper.signUp("Ann")
        val groupUid = VoiceLiveTestHelper.group(ann)
        VoiceLiveTestHelper.signIn(ann)
        // The group's chat screen opens it.
        val chatScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        VoiceChatPostActivity.startVoiceChatPostActivity(chatScreen, groupUid)
        // Robolectric records the Intent the launcher started, and building the activity from it
        // gives the screen the same extras.
        val intent = shadowOf(chatScreen).nextStartedActivity
        val activity = Robolectric.buildActivity(VoiceChatPostActivity::class.java, intent).setup().get()

        activity.findViewById<UIEditText>(R.id.activity_simple_chat_post_message).setText("Anyone up for a call?")
        activity.findViewById<Switch>(R.id.activity_simple_chat_post_shout_toggle).isChecked = true
        activity.findViewById<View>(R.id.activity_simple_chat_post_post_chat).performClick()
        // awaitMain keeps running the main looper until the activity has finished after its post.
        awaitMain { activity.isFinishing }

        // single() fails unless the post created exactly one chat in the group.
        val thread = call<APIRes.GetGroupChatV2> { API.getGroupChatV2(params(ann, "uid" to groupUid), it) }.chats.single()
        assertEquals("Anyone up for a call?", thread.message)
        assertEquals("shout", thread.type)
        // A non-empty channelId shows the server attached a voice channel to the thread.
        assertFalse(thread.voice.channelId.isEmpty())
    }
}
