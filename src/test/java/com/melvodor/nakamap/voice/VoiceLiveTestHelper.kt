package com.melvodor.nakamap.voice

import android.os.Looper
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.UserValue
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The stub server, accounts and blocking API calls that the voice and live tests share.
 */
object VoiceLiveTestHelper {
    fun startServer(): StubServer {
        val server = StubServer.start()
        // A fresh process: no signaling client left from an earlier test's application.
        com.melvodor.libnakamap.SignalingHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Dev01: the server choice whose address the stub server publishes.
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
        return server
    }

    /** Calls the API and waits for its answer; any error fails the test. */
    fun <T> call(request: (API.APICallback<T>) -> Unit): T {
        val done = CountDownLatch(1)
        var result: T? = null
        var error: String? = null
        request(object : API.APICallback<T> {
            override fun onRequest() {}
            override fun onResponse(response: T) { result = response; done.countDown() }
            override fun onError(statusCode: Int, responseBody: String?) { error = "$statusCode $responseBody"; done.countDown() }
            override fun onError(e: Throwable?) { error = e.toString(); done.countDown() }
            override fun onInvalidTokenError(responseBody: String?) { error = "401 $responseBody"; done.countDown() }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        error?.let { fail(it) }
        return result!!
    }

    fun params(user: UserValue, vararg pairs: Pair<String, String>): MutableMap<String, String> =
            DefaultRequestParamsBuilder.of(user).build().apply { putAll(pairs) }

    fun signUp(name: String): UserValue {
        val params = PostSignUpParamsBuilder.of(0, "device-$name").build()
        params["name"] = name
        return call<APIRes.PostSignup> { API.postSignup(params, it) }.user
    }

    /** A private group of the leader with the others as members. */
    fun group(leader: UserValue, vararg members: UserValue): String =
            call<APIRes.PostGroups> { API.postGroups(params(leader, "name" to "Team", "users" to members.joinToString(",") { it.uid }), it) }.uid

    /** Makes the user the app's signed-in account. */
    fun signIn(user: UserValue, vararg others: UserValue) {
        AccountDatastore.setUsers(listOf(user) + others)
        AccountDatastore.setCurrentUser(user.uid)
    }

    /** Runs the main looper until the condition holds (API answers arrive on other threads). */
    fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }
}
