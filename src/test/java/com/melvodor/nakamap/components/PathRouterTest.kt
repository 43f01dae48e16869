/*
 * Robolectric tests of `PathRouter`'s path stack. Each started screen joins the router through a
 * `PathRouterEventReceiver`. Starts are read from the application's started intents and built into
 * real activities. The tests check removal of paths above or at a point, a screen leaving the
 * stack when it finishes, unknown paths, the clear-top extras, replacing the root, and restoring
 * the stack from a saved bundle. `clearPath` in `setUp` resets the router's state before each
 * test.
 */
package com.melvodor.nakamap.components

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PathRouterTest {

    /** A routed screen as PathRoutedActivity joins the receiver; root ones listen for new screens too. */
    open class Routed : Activity() {
        /**
         * The receiver is created in `onCreate` and passed the saved state, so a screen recreated
         * from a bundle can restore the router's stack.
         */
        private var receiver: PathRouterEventReceiver? = null
        open fun createReceiver() = PathRouterEventReceiver(this)
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            receiver = createReceiver()
            receiver!!.onCreate(savedInstanceState)
        }
        override fun finish() {
            super.finish()
            exitAction()
        }
        override fun onDestroy() {
            exitAction()
            super.onDestroy()
        }
        /**
         * Both `finish` and `onDestroy` lead here. The receiver is nulled after the first call, so
         * `onFinish` reaches the router once per screen.
         */
        private fun exitAction() {
            receiver?.onFinish()
            receiver = null
        }
    }

    class Root : Routed() {
        override fun createReceiver() = object : PathRouterEventReceiver(this) {
            override fun addActions(intentfilter: IntentFilter) {
                // `super` is called first so the root keeps the base actions and adds the creation
                // broadcast on top.
                super.addActions(intentfilter)
                intentfilter.addAction(PathRouter.ACTIVITY_ONCREATE)
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // "/" maps to `Root`, both chat paths map to `Routed`, and any other path maps to null,
        // which means there is no screen for it.
        PathRouter.init(app, object : PathRouter.Config {
            override fun updateClassForPath() {}
            override fun getClassForPath(path: String?): Class<out Activity>? = when (path) {
                "/" -> Root::class.java
                "/chat", "/chat/info" -> Routed::class.java
                else -> null
            }
        })
        PathRouter.clearPath()
    }

    private fun launched(): Activity {
        // Takes the next intent started on the application and loads its target class by name.
        // `setup()` runs `onCreate`, so the new screen registers its receiver.
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun start(path: String): Activity {
        PathRouter.startPath(path)
        return launched()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun removingPathsFinishesTheScreensStartedForThem() {
        val root = start("/")
        val chat = start("/chat")
        val info = start("/chat/info")
        assertEquals("/chat/info", PathRouter.getLastPath())

        // "/nowhere" is not on the stack and changes nothing. Removing above "/" finishes both
        // chat screens once the looper delivers the router's work, and it keeps the root.
        PathRouter.removePathsGreaterThan("/nowhere")
        PathRouter.removePathsGreaterThan("/")
        idle()
        assertTrue(chat.isFinishing && info.isFinishing)
        assertFalse(root.isFinishing)
        assertEquals("/", PathRouter.getLastPath())
        assertFalse(PathRouter.hasPath("/chat"))

        val chat2 = start("/chat")
        val info2 = start("/chat/info")
        // The inclusive variant removes "/chat/info" itself but leaves "/chat".
        PathRouter.removePathsGreaterThanOrEqualTo("/chat/info")
        idle()
        assertTrue(info2.isFinishing)
        assertFalse(chat2.isFinishing)

        PathRouter.removeAllThePaths()
        idle()
        assertTrue(root.isFinishing && chat2.isFinishing)
        assertFalse(PathRouter.hasActivePaths())
        assertNull(PathRouter.getLastPath())
    }

    @Test
    fun aScreenClosedByBackLeavesTheStack() {
        start("/")
        val chat = start("/chat")
        val info = start("/chat/info")
        // Finishing the top screen pops its path. Finishing "/chat" while "/chat/info" sits above
        // it removes "/chat" from the middle, and "/chat/info" stays last.
        info.finish()
        assertEquals("/chat", PathRouter.getLastPath())

        PathRouter.startPath("/chat/info")
        launched()
        chat.finish()
        assertFalse(PathRouter.hasPath("/chat"))
        assertEquals("/chat/info", PathRouter.getLastPath())
    }

    @Test
    fun unknownPathStartsNothingAndClearTopDropsSavedState() {
        // A path with no class starts nothing and is not recorded.
        PathRouter.startPath("/unknown")
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(PathRouter.hasActivePaths())

        // With `FLAG_ACTIVITY_CLEAR_TOP` the intent carries `clear_instance_state` set to true,
        // along with the path.
        PathRouter.startPath("/chat", Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("clear_instance_state", false))
        assertEquals("/chat", intent.getStringExtra("path"))
    }

    @Test
    fun clearedStackKeepsScreensUntilANewRootReplacesTheOld() {
        val root = start("/")
        val chat = start("/chat")
        // `clearPath` forgets the paths without finishing the screens.
        PathRouter.clearPath()
        assertFalse(PathRouter.hasActivePaths())

        // The old root finishes after the new root is created. The chat screen, whose path was
        // already cleared, keeps running.
        PathRouter.removeAllPathsAndStartRoot(Bundle())
        val newRoot = launched()
        idle()
        assertTrue(root.isFinishing)
        assertFalse(chat.isFinishing || newRoot.isFinishing)
        assertTrue(PathRouter.hasPath("/"))
    }

    @Test
    fun stackComesBackFromSavedStateAfterProcessDeath() {
        start("/")
        start("/chat")
        val saved = Bundle()
        // The stack is written into the bundle and then cleared. A `Routed` created with that
        // bundle restores "/" and "/chat" through its receiver's `onCreate`.
        PathRouter.saveInstanceState(saved)
        PathRouter.clearPath()

        Robolectric.buildActivity(Routed::class.java).create(saved)
        assertEquals("/chat", PathRouter.getLastPath())
        assertTrue(PathRouter.hasPath("/"))
    }
}
