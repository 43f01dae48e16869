/*
 * Checks under Robolectric that blocked-user lists are kept per account and follow the current
 * user. The test seeds two accounts, sets and edits blocks for each, and switches the current user
 * back and forth. After each change it idles the main looper, so queued work and LiveData delivery
 * run before the assertions.
 */
package com.melvodor.libnakamap.datastore

import android.os.Looper
import com.melvodor.libnakamap.value.UserValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {

    private fun user(uid: String, isDefault: Boolean = false) =
        UserValue(JSONObject(mapOf("uid" to uid, "token" to "t-$uid", "default" to isDefault)))

    @Test
    fun switchingTheCurrentUserSwitchesItsBlockedUsers() {
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
        // main is the default account, which switchUserToDefault returns to at the end.
        AccountDatastore.setUsers(listOf(user("main", true), user("sub")))
        AccountDatastore.setCurrentUser("main")
        val seen = mutableListOf<List<String>?>()
        AccountRepository.blockingUserIdsLiveData.observeForever { seen.add(it) }

        AccountRepository.setBlockingUsers("main", listOf("x", "y"))
        assertTrue(AccountRepository.isBlocking("x")) // read at once, before the main loop runs
        // Blocking z for sub, which is not the current user, must not show up in main's list.
        AccountRepository.putBlockingUser("sub", "z")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("x", "y"), AccountRepository.blockingUserIds)
        assertTrue(AccountRepository.isBlocking("x") && !AccountRepository.isBlocking("z"))
        assertTrue(AccountRepository.getBlockingUserLastUpdatedAt("main") > 0)
        // sub's time is still 0 after putBlockingUser, so only setBlockingUsers is expected to
        // record a time.
        assertEquals(0L, AccountRepository.getBlockingUserLastUpdatedAt("sub"))

        seen.clear()
        AccountRepository.switchUserTo("sub")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("sub", AccountRepository.currentUserUid)
        // After the switch, the observer receives exactly one value: sub's list, which holds only
        // z.
        assertEquals(listOf(listOf("z")), seen)

        AccountRepository.removeBlockingUser("sub", "z")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AccountRepository.isBlocking("z"))

        assertEquals("main", AccountRepository.switchUserToDefault()!!.uid)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("main", AccountRepository.currentUser!!.uid)
        assertEquals(listOf("x", "y"), AccountRepository.blockingUserIds)
    }
}
