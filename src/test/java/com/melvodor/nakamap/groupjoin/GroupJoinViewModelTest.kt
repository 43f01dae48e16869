package com.melvodor.nakamap.groupjoin

import android.os.Looper
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.groupjoin.GroupJoinViewModel.PositiveButton
import com.melvodor.nakamap.model.ApiNoopCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GroupJoinViewModelTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    /** Calls the API and waits for its answer. */
    private fun <T> call(request: (API.APICallback<T>) -> Unit): T {
        val done = CountDownLatch(1)
        var result: T? = null
        request(object : ApiNoopCallback<T>() {
            override fun onResponse(res: T) {
                result = res
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result!!
    }

    private fun signUp(name: String): UserValue = call<APIRes.PostSignup> {
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-$name").build().apply { put("name", name) }, it)
    }.user

    private fun newGroup(owner: UserValue, approval: Boolean): String = call<APIRes.PostPublicGroups> {
        API.postPublicGroups(DefaultRequestParamsBuilder.of(owner).build().apply {
            put("name", "guild")
            put("approval", if (approval) "1" else "0")
        }, it)
    }.uid

    /** The user opens the group: it is fetched and stored, as the chat screen does. */
    private fun open(user: UserValue, groupUid: String) {
        AccountDatastore.setUsers(listOf(user))
        AccountDatastore.setCurrentUser(user.uid)
        TransactionDatastore.setGroup(call<APIRes.GetGroupV2> { API.getGroupV2(GetGroupV2ParamsBuilder.of(groupUid, user).build(), it) }.group)
    }

    private fun applicants(owner: UserValue, groupUid: String): List<String> = call<APIRes.GetJoinApplications> {
        API.getJoinApplications(DefaultRequestParamsBuilder.of(owner).build().apply { put("group_uid", groupUid) }, it)
    }.applications.map { it.user.uid }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun viewModel(groupUid: String) = GroupJoinViewModel.GroupJoinViewModelFactory(
        RuntimeEnvironment.getApplication(), groupUid, null).create(GroupJoinViewModel::class.java)

    @Test
    fun approvalGroupTakesAnApplicationAndItsCancel() {
        val owner = signUp("owner")
        val groupUid = newGroup(owner, approval = true)
        val fan = signUp("fan")
        open(fan, groupUid)

        val vm = viewModel(groupUid)
        vm.positiveButton.observeForever {}
        vm.apiStatus.observeForever {}
        assertEquals(PositiveButton.SendApplication, vm.positiveButton.value)

        vm.sendApplication()
        waitUntil { vm.positiveButton.value == PositiveButton.CancelApplication }
        assertEquals(listOf(fan.uid), applicants(owner, groupUid))

        vm.cancelApplication()
        waitUntil { vm.positiveButton.value == PositiveButton.SendApplication }
        assertTrue(applicants(owner, groupUid).isEmpty())
    }

    @Test
    fun openGroupIsJoinedAtOnce() {
        val owner = signUp("owner")
        val groupUid = newGroup(owner, approval = false)
        val fan = signUp("fan")
        open(fan, groupUid)

        val vm = viewModel(groupUid)
        vm.positiveButton.observeForever {}
        vm.joinedGroupDetailValue.observeForever {}
        assertEquals(PositiveButton.Join, vm.positiveButton.value)

        vm.join()
        waitUntil { vm.joinedGroupDetailValue.value != null }
        assertNotNull(TransactionDatastore.getGroupDetail(groupUid)?.takeIf { it.isJoined })
    }
}
