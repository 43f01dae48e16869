/*
 * Creates a public group owned by one user and opens it as an outsider. It checks that
 * ChatViewModel refuses chat, shows the join mask and builds a join prompt carrying the group uid
 * and the invitation code "code1". It then joins through the API and stores the group again, and
 * waits until chat is allowed.
 */
package com.melvodor.nakamap.activity.chat

import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder
import com.melvodor.nakamap.GroupChatStub
import com.melvodor.nakamap.model.chat.InputAreaMaskModel.InputAreaMask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {

    /**
     * Built per test instance, so each test has its own stub server, which tearDown stops.
     */
    private val stub = GroupChatStub()

    @After
    fun tearDown() = stub.stop()

    @Test
    fun outsiderOfAPublicGroupGetsTheJoinMaskUntilJoined() {
        val owner = stub.signUp("owner")
        val groupUid = stub.newPublicGroup(owner)
        val fan = stub.signUp("fan")
        stub.open(fan, groupUid)

        val vm = ChatViewModel.ChatViewModelFactory(groupUid, "code1").create(ChatViewModel::class.java)
        // The empty observers keep each LiveData active, so values the view model derives are
        // computed and can be read through .value.
        vm.canChat.observeForever {}
        vm.inputAreaMask.observeForever {}
        vm.navigateToJoinDialog.observeForever {}
        assertFalse(vm.canChat.value!!)
        assertEquals(InputAreaMask.Join, vm.inputAreaMask.value)

        // The join prompt carries the group and the invitation code the screen was opened with.
        vm.showJoinDialog(null)
        // The prompt is set after work the view model does on its own, so the test pumps the main
        // looper until it appears.
        stub.waitUntil { vm.navigateToJoinDialog.value != null }
        assertEquals(ChatViewModel.NavigateToJoinDialog.Join(groupUid, "code1", null), vm.navigateToJoinDialog.value)

        // Once joined and stored again, the input area opens.
        stub.call<APIRes.PostGroupJoinWithGroupUid> {
            API.postGroupJoinWithGroupUidV2(PostGroupJoinWithGroupUidV2ParamsBuilder.of(fan, groupUid).build(), it)
        }
        // Reopening stores the refreshed group, now marked as joined, and canChat follows that
        // stored group.
        stub.open(fan, groupUid)
        stub.waitUntil { vm.canChat.value == true }
        assertTrue(TransactionDatastore.getGroupDetail(groupUid)!!.isJoined)
    }
}
