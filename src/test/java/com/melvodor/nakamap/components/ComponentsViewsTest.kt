/*
 * Robolectric tests of the small custom views. They cover the input count-down, the edit text with
 * preset and length limit, the switch that can be set silently, the two-segment button, the tag
 * container's fixed pool, the image URL size suffixes, and the paging list's load trigger. Each
 * test drives one view directly on the application context, without an activity.
 */
package com.melvodor.nakamap.components

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.ArrayAdapter
import com.melvodor.nakamap.components.group.TagContainer
import com.melvodor.nakamap.net.PagerLoader
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentsViewsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun countDownShowsTheRestAndWarnsPastTheLimit() {
        val view = InputCountDownTextView(context)
        val normal = view.currentTextColor
        // The view shows the remainder, max length minus input length. For "abc" that is 5 - 3 =
        // 2. For "abcdefg" it is 5 - 7 = -2, and at that point the text colour changes.
        view.setMaxLength(5)
        assertEquals("5", view.text.toString())
        view.updateInputCountDown("abc")
        assertEquals("2", view.text.toString())
        assertEquals(normal, view.currentTextColor)
        view.updateInputCountDown("abcdefg")
        assertEquals("-2", view.text.toString())
        assertTrue(normal != view.currentTextColor)
    }

    @Test
    fun editTextReportsChangesPresetAndLength() {
        val edit = UIEditText(context)
        val seen = mutableListOf<String>()
        // The preset is set before the listener, so only the append is reported. "hi!!" has 4
        // characters against a limit of 3, so the field is over its limit. "abc" has exactly 3
        // characters and is not over.
        edit.setPresetText("hi")
        edit.setOnTextChangedListener { seen.add(it.toString()) }
        assertEquals("hi", edit.presetText)
        edit.setMaxLength(3)
        edit.append("!!")
        assertEquals(listOf("hi!!"), seen)
        assertTrue(edit.isOverMaxLength)
        edit.setText("abc")
        assertFalse(edit.isOverMaxLength)
    }

    @Test
    fun switchSetByCodeWithoutCallbackTellsNoOne() {
        val switch = LobiSwitchCompat(context)
        var own = 0
        // The switch's own listener type does not fire on `setCheckedWithoutCallback` but does
        // fire on `toggle`.
        switch.setOnCheckedChangeListener(LobiSwitchCompat.OnCheckedChangeListener { _, _ -> own++ })
        switch.setCheckedWithoutCallback(true)
        assertEquals(0, own)
        switch.toggle()
        assertEquals(1, own)
        var plain = 0
        // Once a plain `CompoundButton` listener is set, only a normal `isChecked` change reaches
        // it. The silent setter still reports nothing, and the earlier own listener is no longer
        // called.
        switch.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, _ -> plain++ })
        switch.setCheckedWithoutCallback(true)
        switch.isChecked = false
        assertEquals(1, plain)
        assertEquals(1, own)
    }

    @Test
    fun twoSegmentButtonReportsOnlyAChange() {
        val button = TwoSegmentButton(context)
        val changes = mutableListOf<Int>()
        button.setOnChangeListener { changes.add(it) }
        // The first click on child 0 reports nothing, so that segment starts selected. The
        // listener gets 2 for child 1 and 1 for child 0, and repeated clicks on the selected
        // segment are ignored.
        button.getChildAt(0).performClick()
        button.getChildAt(1).performClick()
        button.getChildAt(1).performClick()
        button.getChildAt(0).performClick()
        assertEquals(listOf(2, 1), changes)
    }

    @Test
    fun tagContainerShowsAtMostItsPoolOf24() {
        val tags = TagContainer(context)
        val empty = View(context)
        tags.emptyView = empty
        fun shown() = (0 until tags.childCount).map { tags.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        // Of 30 tags only t0 to t23 are visible. A shorter list hides the leftover children, and
        // the empty view is shown only when there are no tags at all.
        tags.setTags(List(30) { "t$it" })
        assertEquals(List(24) { "t$it" }, shown())
        assertEquals(View.GONE, empty.visibility)
        tags.setTags(listOf("a", "b"))
        assertEquals(listOf("a", "b"), shown())
        tags.setTags(emptyList())
        assertEquals(emptyList<String>(), shown())
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun imageUrlsSwapOnlyTheSizeSuffix() {
        // Only the last `_<suffix>` before the extension is swapped, so "a_b_100" becomes
        // "a_b_200", and "_raw" is swapped like a size. A URL without such a suffix comes back
        // unchanged from `getRawUrl`.
        assertEquals("http://h/a_b_200.jpg", ImageLoaderView.getImageUrl("http://h/a_b_100.jpg", 200))
        assertEquals("http://h/a_raw.png", ImageLoaderView.getRawUrl("http://h/a_100.png"))
        assertEquals("http://h/a_100.png", ImageLoaderView.getImageUrl("http://h/a_raw.png", 100))
        assertEquals("http://h/icon.png", ImageLoaderView.getRawUrl("http://h/icon.png"))
    }

    /**
     * Counts `load` calls. `answer` feeds the cursor "next" back through `apiCallback` as if a
     * page had arrived, and `more` decides `shouldLoadNext`.
     */
    private class CountingLoader(var more: Boolean = true) : PagerLoader<String>() {
        var loads = 0
        override fun load() { loads++ }
        override fun shouldLoadNext() = more
        override fun getNextCursor(response: String) = response
        fun answer() = apiCallback.onResponse("next")
    }

    @Test
    fun loadableListAsksForAPageOnlyWhenItsEndIsInSight() {
        val list = VerticalLoadableListView(context)
        val items = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mutableListOf())
        list.adapter = items
        val loader = CountingLoader()
        list.setPagerLoader(loader)
        // Measures and lays out the list at exactly 100 by 200, which is when the list checks
        // whether its end is in view.
        fun layout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 100, 200)
        }
        layout()
        // The empty list's end is in view, so one page is requested. A second layout does not ask
        // again while that request has no answer.
        assertEquals(1, loader.loads)
        layout()
        assertEquals(1, loader.loads)
        loader.answer()
        items.addAll(List(40) { "row$it" })
        // With 40 rows the top rows fill the view and the end is out of sight, so nothing loads
        // until row 39 is selected.
        layout()
        list.updateFooterViewState()
        assertEquals(1, loader.loads)
        list.setSelection(39)
        layout()
        assertEquals(2, loader.loads)
        loader.answer()
        // Once `shouldLoadNext` is false, bringing the end into view again starts no load.
        loader.more = false
        list.setSelection(0)
        layout()
        list.setSelection(39)
        layout()
        assertEquals(2, loader.loads)
    }
}
