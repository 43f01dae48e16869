/*
 * Starts the broadcasting notes screen the way a calling screen does, taps one of its two buttons,
 * and checks that the screen finishes with the matching result.
 */
package com.melvodor.nakamap.live

import android.app.Activity
import android.view.View
import com.melvodor.nakamap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The broadcasting notes shown before a host's first live: OK lets the live start, cancel does not. */
@RunWith(RobolectricTestRunner::class)
class LiveHostNoteActivityTest {

    private fun openNotes(): LiveHostNoteActivity {
        // A plain Activity acts as the caller, and Robolectric records the start it asks for
        // instead of launching it.
        val hostScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        LiveHostNoteActivity.startLiveHostNoteActivity(hostScreen, 3)
        val started = shadowOf(hostScreen).nextStartedActivityForResult
        // The request code given to the start helper must reach the started activity unchanged.
        assertEquals(3, started.requestCode)
        // The notes screen is built from the recorded intent, so it gets the extras the caller
        // set.
        return Robolectric.buildActivity(LiveHostNoteActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun okStartsTheLiveAndCancelDoesNot() {
        val agreed = openNotes()
        agreed.findViewById<View>(R.id.live_note_display_all_ok).performClick()
        assertTrue(agreed.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(agreed).resultCode)

        // A second screen is opened because the first one is already finishing.
        val cancelled = openNotes()
        cancelled.findViewById<View>(R.id.activity_live_host_note_cancel).performClick()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
