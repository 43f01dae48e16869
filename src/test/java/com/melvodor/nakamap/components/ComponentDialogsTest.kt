/*
 * Robolectric test of `MultilineSingleSelectDialogFragment` hosted in an activity that implements
 * both listener interfaces. The dialog reports row clicks and button clicks back to the activity,
 * and each report carries the tag given to `show`. The helpers idle the main looper so the
 * fragment's dialog is built, then search its window for the list. Dialogs with and without a
 * positive button are checked.
 */
package com.melvodor.nakamap.components

import android.os.Looper
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import org.apache.commons.lang3.tuple.Pair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentDialogsTest {

    /**
     * The dialog calls back into its hosting activity, so the host records each call as "item
     * <position> <tag>" or "button <index> <tag>".
     */
    class Host : FragmentActivity(), MultilineDialogFragment.OnMultilineDialogItemClickListener,
        MultilineSingleSelectDialogFragment.OnMultilineDialogButtonClickListener {
        val events = mutableListOf<String>()
        override fun onMultilineItemClick(parent: AdapterView<*>, position: Int, tag: String) {
            events.add("item $position $tag")
            @Suppress("UNCHECKED_CAST")
            val items = (parent.adapter as CustomDialog.MultiLineWithCheckboxAdapter).items
            // Replaces every pair so that only the clicked row is marked checked. This keeps the
            // adapter's checked row in step with the click, which the OK button then reports.
            for (i in items.indices) items[i] = Pair.of(items[i].left, i == position)
        }
        override fun onMultilineDialogButtonClick(index: Int, tag: String) { events.add("button $index $tag") }
    }

    /**
     * Idling lets the fragment transaction run and the dialog build its views. The list's parent
     * holds the list as child 0 and, when one is set, the button as child 1.
     */
    private fun content(dialog: MultilineSingleSelectDialogFragment): LinearLayout {
        shadowOf(Looper.getMainLooper()).idle()
        return findList(dialog).parent as LinearLayout
    }

    private fun findList(dialog: MultilineSingleSelectDialogFragment): ListView {
        // Depth-first search that returns the first `ListView` below the given view.
        fun find(v: android.view.View): ListView? = when (v) {
            is ListView -> v
            is android.view.ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        return find(dialog.dialog!!.window!!.decorView)!!
    }

    @Test
    fun singleSelectReportsRowsAndTheCheckedOneOnOk() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val items = listOf(Pair.of("a", true), Pair.of("b", false), Pair.of("c", false))

        // With a positive button, a row click does not close the dialog. OK then reports index 2,
        // the row clicked last, with the tag "sound".
        val withOk = MultilineSingleSelectDialogFragment.Builder(host, items).setTitle("t").setPositiveButton("OK").show("sound")
        val list = content(withOk).getChildAt(0) as ListView
        list.performItemClick(null, 2, 2)
        assertTrue(withOk.dialog!!.isShowing)
        (content(withOk).getChildAt(1) as Button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("item 2 sound", "button 2 sound"), host.events)

        host.events.clear()
        // Without a positive button, one row click reports itself and dismisses the fragment, so
        // `isAdded` turns false.
        val plain = MultilineSingleSelectDialogFragment.Builder(host, items).show("server")
        (content(plain).getChildAt(0) as ListView).performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("item 1 server"), host.events)
        assertFalse(plain.isAdded)
    }
}
