package com.melvodor.nakamap.components

import android.widget.CompoundButton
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
        switch.setOnCheckedChangeListener(LobiSwitchCompat.OnCheckedChangeListener { _, _ -> own++ })
        switch.setCheckedWithoutCallback(true)
        assertEquals(0, own)
        switch.toggle()
        assertEquals(1, own)
        var plain = 0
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
        button.getChildAt(0).performClick()
        button.getChildAt(1).performClick()
        button.getChildAt(1).performClick()
        button.getChildAt(0).performClick()
        assertEquals(listOf(2, 1), changes)
    }
}
