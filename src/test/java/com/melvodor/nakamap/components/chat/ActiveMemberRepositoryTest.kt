/*
 * Robolectric test of `ActiveMemberRepository`: adding a member again refreshes its row, and
 * `removeExpiredItems` drops rows according to the constructor's argument.
 */
package com.melvodor.nakamap.components.chat

import com.melvodor.libnakamap.value.ActiveMemberValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActiveMemberRepositoryTest {

    @Test
    fun aPingRefreshesItsMembersRowAndOldRowsExpire() {
        val live = ActiveMemberRepository(40)
        live.add(ActiveMemberValue(1, "u1", "Ann", "a.png"))
        live.add(ActiveMemberValue(2, "u2", "Bob", "b.png"))
        // Member 1 is added a second time. Only its new icon is left, so there are two rows in
        // all, not three.
        live.add(ActiveMemberValue(1, "u1", "Ann", "anon.png"))
        live.removeExpiredItems()
        assertEquals(listOf("anon.png", "b.png"), live.items.map { it.icon })

        // With -1, every row expires, including one put straight into `items` without `add`.
        val expired = ActiveMemberRepository(-1)
        expired.add(ActiveMemberValue(1, "u1", "Ann", "a.png"))
        expired.items.add(ActiveMemberValue(3, "u3", "Cy", "c.png"))
        expired.removeExpiredItems()
        assertEquals(emptyList<ActiveMemberValue>(), expired.items)
    }
}
