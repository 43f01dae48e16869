/*
 * Registers LobiActivityLifecycleCallbacks on the application and hands the screen from one
 * activity to a second: the first pauses, the second starts before the first stops, and then the
 * second pauses and stops. The expected events show the app moving to the foreground once, a
 * "front" event for each activity that comes to the front, and moving to the background only after
 * both activities have stopped.
 */
package com.melvodor.nakamap.application

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LobiActivityLifecycleCallbacksTest {

    @Test
    fun foregroundAndBackgroundOnceForTheWholeApp() {
        val events = mutableListOf<String>()
        val callbacks = LobiActivityLifecycleCallbacks()
        callbacks.addOnMoveApplicationListener(object : LobiActivityLifecycleCallbacks.OnMoveApplicationListener {
            override fun foregroundActivity(activity: Activity) { events.add("front") }
            override fun onMoveForeground() { events.add("foreground") }
            override fun onMoveBackground() { events.add("background") }
        })
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks)

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.stop()
        second.pause().stop()

        // Traced: the first setup gives "foreground" then "front". The second setup gives only
        // "front", because the first activity has not stopped yet. Stopping the first gives
        // nothing, since the second is still running. Stopping the second gives "background".
        assertEquals(listOf("foreground", "front", "front", "background"), events)
    }
}
