/*
 * Runs GroupJoinViewModel against a GroupChatStub server. An owner makes a public group, a second
 * user opens it, and the view model built for that group decides which positive button to show.
 * Its actions are asynchronous, so each test polls with waitUntil until the button or the joined
 * detail changes. It then checks the outcome on the server or in TransactionDatastore.
 */
package com.melvodor.nakamap.groupjoin

import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.GroupChatStub
import com.melvodor.nakamap.groupjoin.GroupJoinViewModel.PositiveButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GroupJoinViewModelTest {

    private val stub = GroupChatStub()

    @After
    fun tearDown() = stub.stop()

    /**
     * Reads the applicant uids as the owner sees them, by calling getJoinApplications with the
     * group uid added to the owner's default params.
     */
    private fun applicants(owner: UserValue, groupUid: String): List<String> = stub.call<APIRes.GetJoinApplications> {
        API.getJoinApplications(DefaultRequestParamsBuilder.of(owner).build().apply { put("group_uid", groupUid) }, it)
    }.applications.map { it.user.uid }

    private fun viewModel(groupUid: String) = GroupJoinViewModel.GroupJoinViewModelFactory(
        RuntimeEnvironment.getApplication(), groupUid, null).create(GroupJoinViewModel::class.java)

    @Test
    fun approvalGroupTakesAnApplicationAndItsCancel() {
        val owner = stub.signUp("owner")
        val groupUid = stub.newPublicGroup(owner, approval = true)
        val fan = stub.signUp("fan")
        stub.open(fan, groupUid)

        val vm = viewModel(groupUid)
        // Empty observers keep these LiveData active. A LiveData derived from other sources
        // produces no value while nothing observes it.
        vm.positiveButton.observeForever {}
        vm.apiStatus.observeForever {}
        assertEquals(PositiveButton.SendApplication, vm.positiveButton.value)

        vm.sendApplication()
        stub.waitUntil { vm.positiveButton.value == PositiveButton.CancelApplication }
        // The fan's application has reached the server, and the owner sees exactly one applicant.
        assertEquals(listOf(fan.uid), applicants(owner, groupUid))

        vm.cancelApplication()
        stub.waitUntil { vm.positiveButton.value == PositiveButton.SendApplication }
        assertTrue(applicants(owner, groupUid).isEmpty())
    }

    @Test
    fun openGroupIsJoinedAtOnce() {
        val owner = stub.signUp("owner")
        val groupUid = stub.newPublicGroup(owner)
        val fan = stub.signUp("fan")
        stub.open(fan, groupUid)

        val vm = viewModel(groupUid)
        vm.positiveButton.observeForever {}
        vm.joinedGroupDetailValue.observeForever {}
        assertEquals(PositiveButton.Join, vm.positiveButton.value)

        vm.join()
        stub.waitUntil { vm.joinedGroupDetailValue.value != null }
        // Joining is also recorded locally: the stored group detail must exist and be marked
        // joined.
        assertNotNull(TransactionDatastore.getGroupDetail(groupUid)?.takeIf { it.isJoined })
    }
}
