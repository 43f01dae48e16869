/*
 * Signs up a user on a fresh stub server, runs IabHelper's purchase flow on an activity, and
 * checks which stamps the server then reports as owned. Without a paid store bound, both the
 * purchase and the subscription fail at once, and an unsigned purchase is refused by the server.
 * With PaidStore bound as the billing service, the flow waits for an activity result, and the
 * returned purchase is unlocked by StampBillingUtils.postUnlock. awaitMain pumps the main looper
 * so that callbacks delivered on the main thread can set the values the test waits for.
 */
package com.melvodor.nakamap.billing

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import com.android.vending.billing.PaidStore
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.net.LobiAPICallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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

@RunWith(RobolectricTestRunner::class)
class StampPurchaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var user: UserValue
    /**
     * Stamp 102's product id. The unlock check looks for "102" among the stamp categories the
     * server returns.
     */
    private val sku = "com.melvodor.nakamap.stamp.102"

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(app)
        val done = CountDownLatch(1)
        // Blocks on the latch for up to 10 seconds until the sign-up answer sets user.
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-1").build(), object : LobiAPICallback<APIRes.PostSignup>(app, false) {
            override fun onResponse(response: APIRes.PostSignup) {
                user = response.user
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        AccountDatastore.setUsers(listOf(user))
        AccountDatastore.setCurrentUser(user)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Idles the main looper and sleeps 10 ms per round until the value is non-null or 10 seconds
     * pass. On timeout the `!!` throws instead of returning null.
     */
    private fun <T> awaitMain(result: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (result() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result()!!
    }

    /**
     * Returns the category of each stamp the server lists for the user, once the callback has run
     * on the main looper.
     */
    private fun ownedStampIds(): List<String> {
        var ids: List<String>? = null
        API.getStamps(DefaultRequestParamsBuilder.of(user).build(), object : LobiAPICallback<APIRes.GetStamps>(app, false) {
            override fun onResponse(response: APIRes.GetStamps) {
                ids = response.items.map { it.category }
            }
        })
        return awaitMain { ids }
    }

    /**
     * Setup must report success before a purchase can start. Request code 10001 is the one
     * handleActivityResult must later receive. The second value of the returned pair reads the
     * outcome lazily, so it is null while the flow is still waiting.
     */
    private fun boughtWith(activity: Activity): Pair<IabHelper, () -> Pair<IabResult, Purchase?>?> {
        val helper = IabHelper(activity)
        var setup: IabResult? = null
        helper.startSetup { setup = it }
        assertTrue(awaitMain { setup }.isSuccess)
        var outcome: Pair<IabResult, Purchase?>? = null
        helper.launchPurchaseFlow(activity, sku, 10001, { result, purchase -> outcome = result to purchase }, "")
        return helper to { outcome }
    }

    @Test
    fun unpaidStoreEndsThePurchaseAndTheServerUnlocksNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (helper, outcome) = boughtWith(activity)
        // With no paid store bound, the outcome is already set when launchPurchaseFlow returns,
        // and it is a failure with no purchase.
        val (result, purchase) = outcome()!!
        assertTrue(result.isFailure)
        assertNull(purchase)
        // The premium subscription ends unpaid the same way.
        var subscription: Pair<IabResult, Purchase?>? = null
        helper.launchSubscriptionPurchaseFlow(activity, "com.melvodor.nakamap.subscription.premium.monthly240", 10002,
            { r, p -> subscription = r to p }, "subscription")
        assertTrue(subscription!!.first.isFailure)
        assertNull(subscription!!.second)

        // A purchase the store never signed is refused as well.
        var error: String? = null
        // A purchase that carries only the product id and the signature "forged".
        val forged = Purchase(IabHelper.ITEM_TYPE_INAPP, """{"productId":"$sku"}""", "forged")
        // The success callback fails the test, so only the error path may run.
        StampBillingUtils.postUnlock(app, forged, { fail("unlocked $it") }, { error = it })
        awaitMain { error }
        assertFalse("102" in ownedStampIds())
    }

    @Test
    fun paidPurchaseIsUnlockedByTheServer() {
        val store = PaidStore(app)
        // Binding requests for this component are answered by PaidStore, which stands in for the
        // store that takes payment.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.android.vending", "billing"), store)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (helper, outcome) = boughtWith(activity)
        // With a store bound, the flow waits for the activity result, so no outcome exists yet.
        assertNull(outcome())

        // Request code 10001 matches the launch, so the helper takes this result and completes the
        // flow.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, store.paidResult()))
        val (result, purchase) = outcome()!!
        assertTrue(result.isSuccess)
        var unlocked: String? = null
        // Passes on the purchase the paid flow returned. The error callback fails the test, and
        // the success callback reports the unlocked product id.
        StampBillingUtils.postUnlock(app, purchase, { unlocked = it }, { fail(it) })
        assertEquals(sku, awaitMain { unlocked })
        assertTrue("102" in ownedStampIds())
    }
}
