/*
 * Signs up two users on a fresh stub server and opens AccusationActivity as the first user against
 * the second user's chat. It then chooses a category in the dialog, types a reason and posts,
 * checking the post menu item's enabled state after each step. Looper idles and settle let
 * API-thread answers and main-thread posts finish before each assertion, and the final checks read
 * the report the server recorded.
 */
package com.melvodor.nakamap.activity.accusations

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder
import com.melvodor.libnakamap.net.endpoint.EndpointDef
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.UIEditText
import com.melvodor.nakamap.model.ApiNoopCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * Reporting a chat: the server's categories are offered, sending waits for a category and a
 * reason, and the report reaches the server against the chat's poster.
 */
@RunWith(RobolectricTestRunner::class)
class AccusationTest {
    /**
     * Assigned in setUp and stopped in tearDown, so each test gets its own server.
     */
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Blocks until the sign-up answer arrives. The latch fails the test after 10 seconds instead
     * of letting user stay null.
     */
    private fun signUp(name: String): UserValue {
        val done = CountDownLatch(1)
        var user: UserValue? = null
        API.postSignup(PostSignUpParamsBuilder.of(0, "device-$name").build(), object : ApiNoopCallback<APIRes.PostSignup>() {
            override fun onResponse(res: APIRes.PostSignup) {
                user = res.user
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return user!!
    }

    /**
     * Five rounds of a 100 ms sleep followed by an idle, about 500 ms in all. Each sleep gives the
     * API thread time to answer, and each idle runs whatever it posted to the main thread.
     */
    private fun settle() = repeat(5) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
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

    @Test
    fun reportNeedsACategoryAndAReasonThenReachesTheServer() {
        // Ann is the signed-in reporter, and Bob's uid is the report's target.
        val ann = signUp("Ann")
        val bob = signUp("Bob")
        AccountDatastore.setUsers(listOf(ann))
        AccountDatastore.setCurrentUser(ann)

        val intent = Intent(app, AccusationActivity::class.java)
                .putExtra("EXT_TARGET_TYPE", AccusationActivity.TYPE_CHAT).putExtra("EXT_TARGET_ID", bob.uid)
        val activity = Robolectric.buildActivity(AccusationActivity::class.java, intent).setup().get()
        settle()
        // Invalidating the menu each time makes the activity prepare it again, so isEnabled
        // reflects the category and reason as they stand at that point.
        fun postItem() = shadowOf(activity).optionsMenu.findItem(R.id.lobi_post).also { activity.invalidateOptionsMenu() }
        assertFalse(postItem().isEnabled)

        activity.findViewById<View>(R.id.lobi_accusation_category_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The category dialog is looked up by the tag "AccusationDialog", and its list is found by
        // walking the dialog window's view tree.
        val dialog = activity.supportFragmentManager.findFragmentByTag("AccusationDialog") as DialogFragment
        val list = findList(dialog.dialog!!.window!!.decorView)
        // Four categories come back from the stub server.
        assertEquals(4, list.adapter.count)
        // Picks list position 1. The server later records category "2", so the value sent is not
        // the raw list index.
        list.performItemClick(list.getChildAt(1), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // A category alone does not enable posting; a reason is still missing.
        assertFalse(postItem().isEnabled)

        activity.findViewById<UIEditText>(R.id.lobi_accusation_edit).setText("spam links")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(postItem().isEnabled)

        activity.onOptionsItemSelected(postItem())
        settle()
        // single() fails if no report, or more than one, reached the server.
        val report = server.accusations.single()
        assertEquals(ann.uid, report.getString("from"))
        assertEquals(bob.uid, report.getString("user"))
        assertEquals("2", report.getString("category"))
        assertEquals("spam links", report.getString("reason"))
        assertEquals(app.getString(R.string.lobi_accusation_post_message), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    /**
     * Searches depth-first. runCatching swallows the NoSuchElementException from a branch with no
     * ListView and moves on to the next child. The exception only escapes when no branch holds a
     * list.
     */
    private fun findList(view: View): ListView {
        if (view is ListView) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                runCatching { return findList(view.getChildAt(i)) }
            }
        }
        throw NoSuchElementException()
    }
}
