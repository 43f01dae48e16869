/*
 * Robolectric test that feeds the applicant hint view model a series of group fetches and megamenu
 * open and close changes, and records every value that `hintViewId` emits. With the current user
 * set to "lead", the hint appears only for a group that "lead" owns, that has pending applications
 * and that requires approval. It shows in the action bar first. After a touch and a looper idle it
 * moves to the megamenu, and once the megamenu closes and reopens it stays gone, even after later
 * fetches.
 */
package com.melvodor.nakamap.components

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatNewApplicantHintViewModelTest {

    /**
     * Builds a group from JSON with only the three inputs the hint depends on: the owner's uid,
     * `join_applications_count` and `info.approval`.
     */
    private fun group(owner: String, applications: Int, approval: Boolean) = GroupValue(JSONObject(
        """{"uid":"g","owner":{"uid":"$owner"},"join_applications_count":$applications,"info":{"approval":$approval}}"""))

    @Test
    fun hintGoesFromActionBarToMegamenuOnceForALeaderWithApplications() {
        // Both datastores are initialised before any users are set, and "lead" becomes the current
        // user, so only groups owned by "lead" count as led by the signed-in account.
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
        AccountDatastore.setUsers(listOf(UserValue(JSONObject(mapOf("uid" to "lead", "token" to "t", "default" to true)))))
        AccountDatastore.setCurrentUser("lead")
        val megamenu = MutableLiveData(false)
        val vm = ChatNewApplicantHintViewModel(megamenu)
        val ids = mutableListOf<Int?>()
        vm.hintViewId.observeForever { ids.add(it) }
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        // Each of these three fetches misses one condition: no applications, another owner, or
        // approval turned off. None of them emits a value.
        vm.onGroupFetch(group("lead", 0, true))
        vm.onGroupFetch(group("other", 2, true))
        vm.onGroupFetch(group("lead", 2, false))
        assertEquals(emptyList<Int?>(), ids)

        vm.onGroupFetch(group("lead", 2, true))
        // Opening and closing the megamenu before any touch leaves the hint in the action bar.
        megamenu.value = true
        megamenu.value = false
        assertEquals(R.id.hintInActionBar, vm.hintViewId.value)
        vm.onTouch()
        // The effect of `onTouch` is only visible after the main looper has run its posted work.
        idle()
        assertNull(vm.hintViewId.value)
        megamenu.value = true
        assertEquals(R.id.hintInMegamenu, vm.hintViewId.value)
        // Closing and reopening the megamenu clears the hint. A later fetch with more applications
        // does not bring it back.
        megamenu.value = false
        megamenu.value = true
        assertNull(vm.hintViewId.value)
        vm.onGroupFetch(group("lead", 3, true))
        assertNull(vm.hintViewId.value)
    }
}
