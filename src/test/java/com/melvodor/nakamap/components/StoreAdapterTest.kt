/*
 * Robolectric test of the stamp store adapters. It reads the label view of the row each adapter
 * builds. In the new-stamps adapter the label is shown or hidden, and the ranking adapter writes
 * the rank into it.
 */
package com.melvodor.nakamap.components

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.value.StampStoreValue
import com.melvodor.nakamap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreAdapterTest {

    /**
     * Builds a store stamp with only uid, name and publish time. The name defaults to the uid.
     */
    private fun stamp(uid: String, publishedAt: Long, name: String = uid) =
        StampStoreValue.builder().uid(uid).name(name).publishedAt(publishedAt).build()

    @Test
    fun newMarksLastUntilTheStoreIsSeenAgain() {
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val parent = FrameLayout(activity)
        fun label(adapter: StoreAdapter, i: Int) = adapter.getView(i, null, parent).findViewById<TextView>(R.id.lobi_stamp_store_item_label)

        val news = StoreNewAdapter(activity)
        // The stamp published at 20 shows its label. An index past the two items returns null.
        news.setStore(listOf(stamp("a", 10), stamp("b", 20)))
        assertEquals(View.VISIBLE, label(news, 1).visibility)
        assertNull(news.getItem(2))
        // After `reloadUnseen` the label is hidden. A stamp added later with publish time 30 shows
        // it again.
        news.reloadUnseen()
        assertEquals(View.GONE, label(news, 1).visibility)
        news.addItems(listOf(stamp("c", 30)))
        assertEquals(View.VISIBLE, label(news, 2).visibility)
        // `updateItem` replaces the row with uid "a", so the new name appears at position 0.
        news.updateItem(stamp("a", 10, "renamed"))
        assertEquals("renamed", news.getItem(0)!!.name)

        val ranking = StoreRankingAdapter(activity)
        ranking.setStore(listOf(stamp("x", 1), stamp("y", 2)))
        // In the ranking adapter the label of position 1 reads "2", a rank that counts from one.
        assertEquals("2", label(ranking, 1).text.toString())
    }
}
