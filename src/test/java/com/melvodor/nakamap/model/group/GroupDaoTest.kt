/*
 * Runs three tests. The first checks that a group written through GroupProvider can be read and
 * changed through the realm group DAO, and that the change is seen again through the provider. The
 * second checks that pinned group lists keep their insertion order without duplicates. The third
 * checks that stamp history keeps only the newest thirty uses.
 */
package com.melvodor.nakamap.model.group

import com.melvodor.libnakamap.realmregister.transaction.GroupProvider
import com.melvodor.libnakamap.realmregister.transaction.StampProvider
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.libnakamap.value.StampValue
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.groupModel
import com.melvodor.nakamap.model.realm.pinnedGroupModel
import io.realm.RealmResults
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class GroupDaoTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun groupWrittenThroughProviderIsReadAndUpdatedThroughDao() {
        val group = GroupValue(JSONObject("""{"uid":"g1","name":"Guild","type":"not_joined","member_count":3,
            "info":{"public":true,"approval":true,"description":"d"}}"""))
        // Rows are stored per user, so the same group read for u2 comes back empty.
        GroupProvider().setGroup(group, "u1")

        val realm = RealmDatabase.getInstance()
        val live = realm.groupModel().getGroup("g1", "u1")
        var seen: RealmResults<*>? = null
        // seen keeps the last list delivered, so the update can be checked as having reached the
        // observer.
        live.observeForever { seen = it }
        val entity = live.value!!.first()
        assertEquals("Guild", entity.name)
        // The flags come from info's public and approval values, while the type not_joined means
        // neither applying nor joined.
        assertTrue(entity.isPublic && entity.isApproval && !entity.isApplying && !entity.isJoined)
        assertEquals(3, entity.memberCount)
        assertTrue(realm.groupModel().getGroup("g1", "u2").apply { observeForever {} }.value!!.isEmpty())

        // Cleared so that the next assert proves a new delivery.
        seen = null
        realm.groupModel().updateGroup("g1", "u1") { it.type("applying") }
        idle()
        assertEquals(live.value, seen)
        assertTrue(live.value!!.first().isApplying)

        // The detail form, read back through the provider, follows the change and keeps the info.
        val detail = GroupProvider().getGroupDetail("g1", "u1")
        assertEquals("applying", detail.type)
        assertEquals("d", detail.description)
        // Applying does not count as joined.
        assertFalse(detail.isJoined)

        realm.groupModel().updateGroup("g1", "u1") { it.type("invited") }
        // In the detail form, invited counts as joined.
        assertTrue(GroupProvider().getGroupDetail("g1", "u1").isJoined)

        // A group that is not cached stays so.
        realm.groupModel().updateGroup("g9", "u1") { it.type("invited") }
        assertEquals(null, GroupProvider().getGroup("g9", "u1"))
        realm.close()
    }

    @Test
    fun pinnedGroupsKeepTheirOrderWithoutRepeats() {
        val realm = RealmDatabase.getInstance()
        val dao = realm.pinnedGroupModel()
        // "a" is added twice and stays once in its first place, "p2" keeps its own list, and
        // removing "x", which is absent, changes nothing.
        dao.addPinnedGroup("p1", "a")
        dao.addPinnedGroup("p1", "b")
        dao.addPinnedGroup("p1", "a")
        dao.addPinnedGroup("p2", "c")
        dao.removePinnedGroup("p1", "x")
        val live = dao.getGroupList("p1").apply { observeForever {} }
        // Each key holds exactly one list row, as single() requires.
        assertEquals(listOf("a", "b"), live.value!!.single().groupUidList)
        dao.removePinnedGroup("p1", "a")
        assertEquals(listOf("b"), live.value!!.single().groupUidList)
        realm.close()
    }

    @Test
    fun stampHistoryKeepsTheNewestThirtyNewestFirst() {
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        // Builds one stamp set holding 32 items, s1 to s32.
        val items = (1..32).joinToString(",") { """{"uid":"s$it"}""" }
        val provider = StampProvider()
        provider.setStampList(listOf(StampValue(JSONObject("""{"uid":"set","items":[$items]}"""))))
        assertEquals(listOf("set"), provider.stampList.map { it.uid })

        for (i in 1..32) {
            provider.setStampHistory("s$i")
            // Spaces the uses apart in time so that newest-first order is well defined.
            Thread.sleep(2)
        }
        val history = provider.stampHistoryList.map { it.uid }
        // Of the 32 uses only 30 are kept: s32 down to s3, with s1 and s2 dropped as the oldest.
        assertEquals((32 downTo 3).map { "s$it" }, history)
    }
}
