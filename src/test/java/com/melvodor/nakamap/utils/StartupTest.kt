/*
 * Each test runs GetStartup through a Startup callback. The callback records whether
 * StartupUtil.onStartup launched and whether onPostError fired, and it releases a latch on any of
 * the three endings. run sends the request, waits up to ten seconds and then idles the main
 * looper, so queued work such as broadcasts has run before the asserts. Every test gets a fresh
 * StubServer and newly initialised datastores.
 */
package com.melvodor.nakamap.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.utils.NakamapBroadcastManager
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.net.LobiAPICallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * The rules the splash screen's startup rests on: the startup answer stores the account, a
 * refused token is broadcast to the alert instead of being an error, and an unreachable server
 * falls back to the stored account only when there is one.
 */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    /** As the splash screen's callback: onStartup on an answer, the cache after an error. */
    private inner class Startup : LobiAPICallback<APIRes.GetStartup>(app, false) {
        // Released once by whichever of onResponse, onInvalidTokenError or onPostError runs.
        val done = CountDownLatch(1)
        var launched = false
        var postError = false

        override fun onResponse(response: APIRes.GetStartup) {
            // The base class handles the answer first; then onStartup runs with a null first
            // argument, and its boolean becomes launched.
            super.onResponse(response)
            launched = StartupUtil.onStartup(null, response)
            done.countDown()
        }

        override fun onInvalidTokenError(responseBody: String?) {
            // Keeps the base class handling, which the refused-token test shows sends the
            // invalid-token broadcast.
            super.onInvalidTokenError(responseBody)
            done.countDown()
        }

        // Overridden without calling super, so only the flag is set and the latch released.
        override fun onPostError() {
            postError = true
            done.countDown()
        }

        fun run(user: UserValue): Startup {
            API.getStartup(DefaultRequestParamsBuilder.of(user).build(), this)
            assertTrue(done.await(10, TimeUnit.SECONDS))
            // Idling after the latch lets main-looper work queued by the callbacks, such as the
            // local broadcast, reach the receivers.
            shadowOf(Looper.getMainLooper()).idle()
            return this
        }
    }

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(app)
        TransactionDatastore.init(app)
    }

    @After
    fun tearDown() = server.stop()

    private fun signUp(): UserValue {
        val done = CountDownLatch(1)
        var user: UserValue? = null
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-1").build(), object : LobiAPICallback<APIRes.PostSignup>(app, false) {
            override fun onResponse(response: APIRes.PostSignup) {
                user = response.user
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return user!!
    }

    @Test
    fun tokenGivesTheStoredSignedInUser() {
        val user = signUp()
        // A fresh sign-up stores no default token; the startup answer is what stores it.
        assertFalse(AccountDatastore.hasDefaultToken())

        assertTrue(Startup().run(user).launched)
        assertTrue(AccountDatastore.hasDefaultToken())
        assertEquals(user.uid, AccountDatastore.getDefaultUser().uid)
        // isCallStartup reads true once a startup answer has been handled.
        assertTrue(StartupUtil.isCallStartup())
    }

    @Test
    fun refusedTokenGoesToTheAlertNotToTheErrorPath() {
        var alerted: String? = null
        NakamapBroadcastManager.registerLocalReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                alerted = intent.getStringExtra(API.DefaultAPICallback.EXTRAS_INVALID_TOKEN_ERROR_MSG)
            }
        }, API.DefaultAPICallback.ACTION_INVALID_TOKEN_ERROR)

        // A user built with the token "bad", which this fresh server never issued, so startup is
        // refused.
        val startup = Startup().run(UserValue.builder().uid("u").token("bad").build())
        assertTrue(alerted!!.contains("invalid token"))
        // A refused token counts as neither a launch nor a post error, and it stores no account.
        assertFalse(startup.postError || startup.launched)
        assertFalse(AccountDatastore.hasDefaultToken())
    }

    @Test
    fun unreachableServerFallsBackToTheCacheOnlyWhenOneIsStored() {
        val user = signUp()
        // With the server stopped, the startup request cannot connect and takes the onPostError
        // path.
        server.stop()

        assertTrue(Startup().run(user).postError)
        assertFalse(StartupUtil.restoreFromCache())

        // Storing the signed-up user is what makes the same restore succeed.
        AccountDatastore.setUsers(listOf(user))
        assertTrue(StartupUtil.restoreFromCache())
    }
}
