/*
 * Stores groups through GroupProvider, reads them back as LiveData from the realm group model, and
 * checks that InputAreaMaskModel maps each group's approval flag and type to a mask. An empty
 * observer is attached to each result so its value is filled, and idle runs the main looper so
 * realm changes reach the masks before they are read.
 */
package com.melvodor.nakamap.model.chat

import android.os.Looper
import com.melvodor.libnakamap.realmregister.transaction.GroupProvider
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.nakamap.model.chat.InputAreaMaskModel.InputAreaMask
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.groupModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputAreaMaskModelTest {

    /**
     * Runs queued main-thread tasks, which deliver realm change updates to the observed LiveData.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun storeGroup(uid: String, approval: Boolean) {
        // Both groups are stored as not_joined for the user "me", so only the approval flag
        // differs.
        GroupProvider().setGroup(GroupValue(JSONObject(
            """{"uid":"$uid","name":"G","type":"not_joined","info":{"public":true,"approval":$approval}}""")), "me")
    }

    @Test
    fun maskFollowsApprovalAndApplication() {
        storeGroup("open", approval = false)
        storeGroup("closed", approval = true)
        val realm = RealmDatabase.getInstance()

        val open = InputAreaMaskModel.getMask(realm.groupModel().getGroup("open", "me"))
        // An observer must be attached before value is read.
        open.observeForever {}
        assertEquals(InputAreaMask.Join, open.value)

        val closed = InputAreaMaskModel.getMask(realm.groupModel().getGroup("closed", "me"))
        closed.observeForever {}
        assertEquals(InputAreaMask.SendApplication, closed.value)

        // Applying turns the approval group's mask into cancel; cancelling turns it back.
        realm.groupModel().updateGroup("closed", "me") { it.type("applying") }
        idle()
        // A group whose type is applying shows cancel instead of send.
        assertEquals(InputAreaMask.CancelApplication, closed.value)
        realm.groupModel().updateGroup("closed", "me") { it.type("not_joined") }
        idle()
        assertEquals(InputAreaMask.SendApplication, closed.value)

        // A group not stored yet has no mask.
        val unknown = InputAreaMaskModel.getMask(realm.groupModel().getGroup("none", "me"))
        unknown.observeForever {}
        // A group with no stored row yields a null value, not a mask.
        assertNull(unknown.value)
        realm.close()
    }
}
