/*
 * Signs up a user on a fresh stub server and makes them current. The first test opens the
 * per-action push screen, flips switches, and after each change reads the settings back from the
 * server and checks when the warning toast appears. The second test checks that
 * PushNotificationHelper follows the server's "all" switch and moves a shout setting kept on the
 * device to the server. call blocks until an API answer arrives, and settle lets answers the
 * screen requests itself reach the main thread.
 */
package com.melvodor.nakamap.activity.setting

import android.os.Looper
import android.widget.ListView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.builder.PostMeSettingsNotificationsParamsBuilder
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.LobiSwitchCompat
import com.melvodor.nakamap.model.ApiNoopCallback
import com.melvodor.nakamap.utils.PushNotificationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Push settings: the per-action screen shows and changes what the server keeps, warns only when
 * the last action is turned off; the helper reads the global switch and moves a device-kept
 * shout setting to the server once.
 */
@RunWith(RobolectricTestRunner::class)
class PushSettingsTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var user: UserValue

    /**
     * Blocks until onResponse and returns its value. It fails after 10 seconds if no response
     * comes, so result is set whenever it returns.
     */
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

    /** Lets the API thread answer and the main thread run what it posted. */
    private fun settle() {
        repeat(5) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Takes the first settings group and maps each key to its push value. 1 means on and 0 means
     * off, as the map asserted below shows.
     */
    private fun serverSettings(): Map<String, Int> = call<APIRes.GetMeSettingsNotifications> {
        API.getMeSettingsNotifications(DefaultRequestParamsBuilder.of(user).build(), it)
    }.settings[0].settings.associate { it.key to it.push }

    @Before
    fun setUp() {
        server = StubServer.start()
        API.setEndpoint(EndpointDef.get(3))
        AccountDatastore.init(app)
        TransactionDatastore.init(app)
        // A new user for each test, made current so the screen and the helper act for them.
        user = call<APIRes.PostSignup> { API.postSignup(PostSignUpParamsBuilder.of(0, "device-push").build(), it) }.user
        AccountDatastore.setUsers(listOf(user))
        AccountDatastore.setCurrentUser(user)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun actionSwitchesShowAndChangeTheServerSettings() {
        // Poke is turned off on the server before the screen opens, so row 1 starts unchecked
        // while row 0 (shout) starts checked.
        call<APIRes.Success> {
            API.postMeSettingsNotifications(PostMeSettingsNotificationsParamsBuilder.of(user, "chat_poke", false).build(), it)
        }
        val activity = Robolectric.setupActivity(PushNotificationTargetActionSettingsActivity::class.java)
        settle()
        val list = activity.findViewById<ListView>(R.id.push_notification_target_action_settings_list)
        fun switchAt(i: Int) = list.getChildAt(i).findViewById<LobiSwitchCompat>(R.id.push_notification_target_action_settings_list_item_switch)
        // Rows follow the action order: shout, poke, bookmark, reply, invitation.
        assertTrue(switchAt(0).isChecked)
        assertFalse(switchAt(1).isChecked)

        // Turning shout off while other actions stay on raises no warning.
        switchAt(0).performClick()
        settle()
        assertEquals(0, serverSettings()["shout"])
        assertNull(ShadowToast.getTextOfLatestToast())

        // Rows 2 to 4 are bookmark, reply and invitation. Poke was already off, so the last click
        // turns off the last action still on. That is when the warning appears, while "all" stays
        // 1.
        for (i in 2..4) {
            switchAt(i).performClick()
            settle()
        }
        assertEquals(mapOf("all" to 1, "shout" to 0, "chat_poke" to 0, "chat_bookmark" to 0,
                "reply_received" to 0, "group_invitation" to 0), serverSettings())
        assertEquals(app.getString(R.string.lobi_disable_receive_notification), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helperReadsTheGlobalSwitchAndMigratesTheShoutSettingOnce() {
        fun receives(): Boolean {
            val done = CountDownLatch(1)
            var on = true
            // The helper answers through the callback; the initial true is always overwritten
            // before the latch opens.
            PushNotificationHelper.checkIsReceivePushNotification(app, user) { on = it; done.countDown() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
            return on
        }
        // A new user receives pushes until "all" is turned off on the server.
        assertTrue(receives())
        call<APIRes.Success> {
            API.postMeSettingsNotifications(PostMeSettingsNotificationsParamsBuilder.of(user, "all", false).build(), it)
        }
        assertFalse(receives())

        // Stores shout as off on the device, under key "SHOUT_" plus the uid in the
        // PUSH_NOTIFICATION group.
        AccountDatastore.setKKValue("PUSH_NOTIFICATION", "SHOUT_" + user.uid, false)
        PushNotificationHelper.requestMigrateShoutSettingToServer(app, user)
        settle()
        assertEquals(0, serverSettings()["shout"])
        // After moving the value to the server, the helper removes the device copy, so a later
        // call finds nothing left to move.
        assertNull(AccountDatastore.getKKValue<Boolean>("PUSH_NOTIFICATION", "SHOUT_" + user.uid, null))
    }
}
