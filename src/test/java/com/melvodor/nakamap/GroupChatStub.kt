/*
 * Test helper that starts a stub server and drives the app's API against it. signUp,
 * newPublicGroup and post create data through real API calls, and call turns each of them into a
 * blocking call. open stores a user and group in the datastores as the chat screen does. Building
 * an instance starts the server and points the API and datastores at it, so the object must exist
 * before any request is made, and stop must run after each test. waitUntil pumps the Robolectric
 * main looper until a condition holds, so callbacks posted from the API thread can reach LiveData
 * and views.
 */
package com.melvodor.nakamap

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
import com.melvodor.nakamap.model.ApiNoopCallback
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The group tests' side of the stub server: users, groups and chats made through the app's own
 * API calls, and waiting for the app's answers.
 */
class GroupChatStub {
    /**
     * Each instance starts its own server. Because JUnit 4 builds a new test-class instance per
     * test method, a field of this type gives every test a fresh server.
     */
    val server: StubServer = StubServer.start()

    init {
        // Endpoint setting 3 is the one the tests use to reach the stub server. Both datastores
        // get the application context before any API result is stored in them.
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Blocks the test thread until onResponse fires and returns what it received. If the request
     * fails without calling onResponse, the 10-second await fails the assertion instead of
     * hanging. The `!!` holds because onResponse has set result by the time the latch opens.
     */
    fun <T> call(request: (API.APICallback<T>) -> Unit): T {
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

    fun signUp(name: String): UserValue = call<APIRes.PostSignup> {
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-$name").build().apply { put("name", name) }, it)
    }.user

    /**
     * The approval flag goes to the server as "1" or "0". The group's uid from the response is
     * what the other helpers take.
     */
    fun newPublicGroup(owner: UserValue, approval: Boolean = false): String = call<APIRes.PostPublicGroups> {
        API.postPublicGroups(DefaultRequestParamsBuilder.of(owner).build().apply {
            put("name", "guild")
            put("approval", if (approval) "1" else "0")
        }, it)
    }.uid

    /**
     * The response type is inferred from the declared return type, so call needs no type argument
     * here.
     */
    fun post(user: UserValue, groupUid: String, message: String): APIRes.PostGroupChat = call {
        API.postGroupChat(DefaultRequestParamsBuilder.of(user).build().apply {
            put("uid", groupUid)
            put("message", message)
        }, it)
    }

    /** Makes [user] the signed-in user and stores the group as the chat screen does. */
    fun open(user: UserValue, groupUid: String) {
        AccountDatastore.setUsers(listOf(user))
        AccountDatastore.setCurrentUser(user.uid)
        TransactionDatastore.setGroup(call<APIRes.GetGroupV2> {
            API.getGroupV2(GetGroupV2ParamsBuilder.of(groupUid, user).build(), it)
        }.group)
    }

    /**
     * Checks the condition before the first idle, so a condition that is already true returns at
     * once. Otherwise each round idles the main looper and sleeps 20 ms, and the assertion fails
     * once 10 seconds have passed.
     */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun stop() = server.stop()
}
