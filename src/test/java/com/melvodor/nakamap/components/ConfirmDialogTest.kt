/*
 * Robolectric test that `ConfirmDialogFragment.showOnce` adds at most one dialog per fragment tag.
 * The dialog keeps the builder's cancelable flag, and its positive button passes the builder's id
 * to the listener and removes the fragment.
 */
package com.melvodor.nakamap.components

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfirmDialogTest {

    @Test
    fun showOnceShowsOneDialogWhoseButtonReachesTheListener() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val clicked = mutableListOf<Int>()
        val listener = object : ConfirmDialogFragment.OnClickListener {
            override fun onPositiveClick(dialog: DialogInterface?, id: Int, bundle: Bundle?) { clicked.add(id) }
            override fun onNegativeClick(dialog: DialogInterface?, id: Int, bundle: Bundle?) {}
            override fun onNeutralClick(dialog: DialogInterface?, id: Int, bundle: Bundle?) {}
        }
        // The main looper is idled after each `showOnce` so the fragment transaction commits. The
        // second call then finds the "TAG" fragment already present, and only one fragment exists.
        repeat(2) {
            ConfirmDialogFragment.build(activity)
                    .setId(22)
                    .setFragmentTag("TAG")
                    .setMessage("Could not connect")
                    .setPositive("OK")
                    .setCancelable(false)
                    .setListener(listener)
                    .showOnce()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, activity.supportFragmentManager.fragments.size)

        val fragment = activity.supportFragmentManager.findFragmentByTag("TAG") as ConfirmDialogFragment
        assertFalse(fragment.isCancelable)
        (fragment.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(22), clicked)
        assertEquals(0, activity.supportFragmentManager.fragments.size)
    }
}
