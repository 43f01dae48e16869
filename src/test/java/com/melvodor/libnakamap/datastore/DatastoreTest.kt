/*
 * Checks that values written through TransactionDatastore and AccountDatastore can be read back
 * after `init` runs a second time on the same Robolectric application. The first test covers the
 * category-and-key values, a plain list value and the reading of several keys at once. The second
 * covers the account list, the current user, sign-out and `deleteAll`. The third stores a group
 * category for the current user and reads it back by `GroupCategoryType` and each of its groups by
 * uid.
 */
package com.melvodor.libnakamap.datastore

import com.melvodor.libnakamap.type.GroupCategoryType
import com.melvodor.libnakamap.value.CategoryValue
import com.melvodor.libnakamap.value.UserValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatastoreTest {

    /**
     * The getter runs on every use and returns the application Robolectric set up for the running
     * test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a UserValue from a JSON object with the keys `uid`, `token` and `default`;
     * `isDefault` is false unless given.
     */
    private fun user(uid: String, token: String?, isDefault: Boolean = false) =
        UserValue(JSONObject(mapOf("uid" to uid, "token" to token, "default" to isDefault)))

    @Test
    fun kkValuesOutliveAProcessRestartWithTheirTypes() {
        TransactionDatastore.init(context)
        TransactionDatastore.setKKValue("AD_VERSION", "LAST_FETCHED_AT", 42L)
        TransactionDatastore.setKKValue("LAST_CHAT_AT", "u:g2", 7L)
        TransactionDatastore.setKKValue("NOTIFICATION", "SHOUT_SELECT_CURSOR", 3)
        // A second write to the same category and key replaces the first, so the read below
        // expects 4, not 3.
        TransactionDatastore.setKKValue("NOTIFICATION", "SHOUT_SELECT_CURSOR", 4)
        TransactionDatastore.setKKValue("X", "gone", true)
        // After null is written over `true`, the read below expects its default `false`, so a null
        // write leaves nothing stored under that key.
        TransactionDatastore.setKKValue("X", "gone", null)
        TransactionDatastore.setValue("STATUS", arrayListOf("a", "b"))

        // Calling `init` again stands for a restart: the assertions below pass only if the writes
        // above are read back after it.
        TransactionDatastore.init(context)
        // `assertEquals` compares boxed values, so this passes only if the value comes back as a
        // Long 42, not an Int.
        assertEquals(42L, TransactionDatastore.getKKValue("AD_VERSION", "LAST_FETCHED_AT", 0L))
        // With an Int default, the stored 4 must come back as an Int.
        assertEquals(4, TransactionDatastore.getKKValue("NOTIFICATION", "SHOUT_SELECT_CURSOR", 0))
        assertEquals(false, TransactionDatastore.getKKValue("X", "gone", false))
        assertEquals(listOf("a", "b"), TransactionDatastore.getValue("STATUS"))
        // Keys in the given order, each with the default when nothing is stored.
        val values = TransactionDatastore.getKKValues("LAST_CHAT_AT", listOf("u:g1", "u:g2"), 5L)
        // `getKKValues` returns pairs read through `left` and `right`; `u:g1` was never written,
        // so it gets the default 5L.
        assertEquals(listOf("u:g1" to 5L, "u:g2" to 7L), values.map { it.left to it.right })
        // The account store is another file: its categories are its own.
        AccountDatastore.init(context)
        assertEquals(-1, AccountDatastore.getKKValue("AD_VERSION", "LAST_FETCHED_AT", -1))
    }

    @Test
    fun accountsAndCurrentUserOutliveARestartUntilSignOut() {
        AccountDatastore.init(context)
        // The test starts with an empty account store: there is no default token and no current
        // user.
        assertFalse(AccountDatastore.hasDefaultToken())
        assertNull(AccountDatastore.getCurrentUser())

        AccountDatastore.setUsers(listOf(user("main", "t1", true), user("sub", "t2")))
        // When no current user was set, `setUsers` makes the user marked default the current one.
        assertEquals("main", AccountDatastore.getCurrentUserUid())
        // Picks the current user by uid, not by value.
        AccountDatastore.setCurrentUser("sub")
        AccountDatastore.setKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", 2)

        AccountDatastore.init(context)
        assertTrue(AccountDatastore.hasDefaultToken())
        assertEquals("t1", AccountDatastore.getDefaultUserToken())
        // After the reload, the current user is still `sub`, and its token is `t2`.
        assertEquals("t2", AccountDatastore.getCurrentUser().token)
        // Both users come back in the order given to `setUsers`.
        assertEquals(listOf("main", "sub"), AccountDatastore.getDefaultUsers().map { it.uid })

        // A refreshed list without the current user falls back to the default user.
        AccountDatastore.setUsers(listOf(user("main", "t1", true)))
        assertEquals("main", AccountDatastore.getCurrentUserUid())

        AccountDatastore.signOut(RemoveLevel.SWITCH_ACCOUNT)
        assertFalse(AccountDatastore.hasDefaultToken())
        // Sign-out at SWITCH_ACCOUNT drops the default token but leaves this category-and-key
        // value in place.
        assertEquals(2, AccountDatastore.getKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", -1))
        AccountDatastore.deleteAll()
        // `deleteAll` removes that value, so the default -1 comes back.
        assertEquals(-1, AccountDatastore.getKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", -1))
    }

    @Test
    fun myGroupsCategoryIsCachedPerTypeWithEachGroupReadableByUid() {
        AccountDatastore.init(context)
        TransactionDatastore.init(context)
        // A current user is set before the category is written and read.
        AccountDatastore.setCurrentUser(user("me", "t"))
        TransactionDatastore.setCategory(CategoryValue(JSONObject("""{"type":"private","title":"Mine",
            "group_details":[{"uid":"c1","name":"One","joined":true},{"uid":"c2","name":"Two","joined":true}]}""")))

        val category = TransactionDatastore.getCategory(GroupCategoryType.PRIVATE)
        assertEquals(listOf("One", "Two"), category.groupDetails.map { it.name })
        // Only the private category was written, so the public one reads as null.
        assertNull(TransactionDatastore.getCategory(GroupCategoryType.PUBLIC))
        assertTrue(TransactionDatastore.getGroupDetail("c2").isJoined)
        // The same group can be read by uid as a group detail and as a group.
        assertEquals("Two", TransactionDatastore.getGroup("c2").name)

        TransactionDatastore.deleteCategory(GroupCategoryType.PRIVATE)
        assertNull(TransactionDatastore.getCategory(GroupCategoryType.PRIVATE))
    }
}
