/*
 * Robolectric test of the `AppStateFacade` gates for a free and a premium account. Switching the
 * current user in `AccountDatastore` switches the answers.
 */
package com.melvodor.nakamap.components.purchase

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.value.UserValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateFacadeTest {

    @Test
    fun premiumRemovesAdsAndOpensPrivateSearchAndMemberFilter() {
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
        // "free" is the default user. "gold" has `premium_rank` 1.
        AccountDatastore.setUsers(listOf(
            UserValue(JSONObject(mapOf("uid" to "free", "token" to "t1", "default" to true))),
            UserValue(JSONObject(mapOf("uid" to "gold", "token" to "t2", "premium_rank" to 1)))))
        // The gates in order are ads, private search, filtering others' chat, the premium lead at
        // 0, and the search box.
        fun gates() = listOf(AppStateFacade.isAllowAd(), AppStateFacade.isAllowPrivateSearch(),
            AppStateFacade.isAllowFilterOthersChat(), AppStateFacade.isShowLeadPremium(0), AppStateFacade.isShowSearchBox())

        AccountDatastore.setCurrentUser("free")
        assertEquals(listOf(true, false, false, true, true), gates())
        AccountDatastore.setCurrentUser("gold")
        // For the premium user the first four answers flip, and the search box stays on.
        assertEquals(listOf(false, true, true, false, true), gates())
    }
}
