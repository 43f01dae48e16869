/*
 * Runs the register fragment on a Robolectric activity against a local stub server, first with no
 * user and then after signing a device user up through the API. The sign-up callback stores the
 * new user in AccountDatastore, and the second run reads that user. The test then compares the
 * Firebase instance token with the one kept in FCMPrefManager and the one the server holds for
 * that user's uid.
 */
package com.melvodor.nakamap.fcm

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.nakamap.model.ApiNoopCallback
import com.melvodor.nakamap.pref.FCMPrefManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The root screen's register fragment hands the device's push token to the server for the
 * signed-in user and remembers it; without a sign-in nothing is sent and nothing remembered.
 */
@RunWith(RobolectricTestRunner::class)
class FCMRegisterTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(app)
        TransactionDatastore.init(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each call builds a fresh activity, so the fragment runs again with whatever user is signed
     * in at that moment.
     */
    private fun showRoot() {
        val activity = Robolectric.setupActivity(FragmentActivity::class.java)
        FCMHelper.addFCMRegisterFragment(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // Registration runs on its own thread.
        repeat(30) {
            // Thirty rounds of 100 ms give the background work about three seconds. The main
            // looper is idled after each round so posted callbacks run, and there is no early
            // exit.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun tokenIsRegisteredForTheSignedInUserOnly() {
        showRoot()
        assertNull(FCMPrefManager.getRegistrationId(app))

        // postSignup answers asynchronously. The latch lets the test wait up to 10 seconds and
        // fail rather than hang if no answer comes.
        val done = CountDownLatch(1)
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-fcm").build(), object : ApiNoopCallback<APIRes.PostSignup>() {
            override fun onResponse(res: APIRes.PostSignup) {
                AccountDatastore.setUsers(listOf(res.user))
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        showRoot()

        // The token comes from the instance-id task's result, and !! fails the test when there is
        // no result.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        assertEquals(token, FCMPrefManager.getRegistrationId(app))
        assertEquals(token, server.getRegistrationId(AccountDatastore.getDefaultUser().uid))
    }
}
