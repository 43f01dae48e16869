/*
 * Uses VoiceLiveTestHelper to start a StubServer and create two accounts, signs in as me, then
 * toggles following through AddFriendUtil and reads the result back from the server. setFollow
 * waits on the main looper until the result callback fires.
 */
package com.melvodor.nakamap.utils

import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.awaitMain
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.call
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.params
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.signIn
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.signUp
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.startServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/**
 * Following: the follow button's state, the user as I see them, whom I follow and who follows
 * them change together, and back on unfollow.
 */
@RunWith(RobolectricTestRunner::class)
class AddFriendUtilTest {
    private lateinit var server: StubServer
    private lateinit var me: UserValue
    private lateinit var friend: UserValue

    @Before
    fun setUp() {
        server = startServer()
        me = signUp("me")
        friend = signUp("friend")
        // Only me is signed in; friend is used for its uid and for the reverse lookup of following
        // counts.
        signIn(me)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Fetches friend with my credentials, so the follow flag is the one as seen from my account.
     */
    private fun friendAsSeen() = call<APIRes.GetUser> { API.getUser(params(me, "uid" to friend.uid), it) }.user

    private fun setFollow(follow: Boolean) {
        // A plain View serves as the button, since only its selected state is checked.
        val button = android.view.View(RuntimeEnvironment.getApplication())
        var heard: Boolean? = null
        AddFriendUtil.postUpdateFollowState(follow, RuntimeEnvironment.getApplication(), friend.uid, button,
                { heard = it }, false)
        awaitMain { heard != null }
        assertEquals(follow, heard)
        assertEquals(follow, button.isSelected)
    }

    @Test
    fun followAndUnfollow() {
        assertFalse(AccountUtils.isFollowing(friendAsSeen()))
        setFollow(true)
        assertTrue(AccountUtils.isFollowing(friendAsSeen()))
        assertEquals(listOf(friend.uid),
                call<APIRes.GetUserContacts> { API.getUserContacts(params(me, "uid" to me.uid), it) }.users.map { it.uid })
        assertEquals(listOf(me.uid),
                call<APIRes.GetUserFollowers> { API.getUserFollowers(params(me, "uid" to friend.uid), it) }.users.map { it.uid })
        // Asked with friend's credentials about me: following one user gives followingCount 1.
        assertEquals(1, call<APIRes.GetUser> { API.getUser(params(friend, "uid" to me.uid), it) }.user.followingCount)

        setFollow(false)
        assertFalse(AccountUtils.isFollowing(friendAsSeen()))
        // After unfollowing, the follower list is empty, not merely missing me.
        assertTrue(call<APIRes.GetUserFollowers> { API.getUserFollowers(params(me, "uid" to friend.uid), it) }.users.isEmpty())
    }
}
