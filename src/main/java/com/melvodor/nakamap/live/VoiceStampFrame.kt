/*
 * Shows floating voice stamp labels that start at a source view and rise to the top of this frame,
 * drifting sideways and fading out. TextViews are reused through a pool. show takes a view from
 * the pool (or inflates a new one), adds it, and starts three animations. The fade's end action
 * returns the view to the pool and detaches it. init must be called before show, because toggle is
 * lateinit and reading it earlier throws.
 */
package com.melvodor.nakamap.live

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.nakamap.R

import java.util.LinkedList

import kotlin.random.Random

class VoiceStampFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Holds window coordinates; minus turns a window position into one relative to this frame.
     */
    data class Position(val x: Float, val y: Float) {

        operator fun plus(pos: Position): Position {
            return Position(x + pos.x, y + pos.y)
        }

        operator fun minus(pos: Position): Position {
            return Position(x - pos.x, y - pos.y)
        }
    }

    private val inflater = LayoutInflater.from(context)

    private lateinit var buttons: ScrollView
    private lateinit var toggle: View

    /**
     * push and pop both work at the head, so the most recently recycled view is reused first.
     */
    private val voiceStampPool = LinkedList<TextView>()

    private val textSizeDefault: Float
    private val textSizeLarge: Float
    private val textColorDefault: Int
    private val textColorMine: Int

    companion object {
        /**
         * The fade starts at 2000 ms and lasts 1000 ms, so it ends together with the 3000 ms
         * movement.
         */
        private const val ANIMATION_DURATION: Long = 3000
        private const val FADE_OUT_START_DELAY: Long = 2000
        private const val FADE_OUT_DURATION: Long = 1000
    }

    init {
        textSizeDefault = resources.getDimension(R.dimen.voice_stamp_text_size_default)
        textSizeLarge = resources.getDimension(R.dimen.voice_stamp_text_size_large)
        textColorDefault = ContextCompat.getColor(context, R.color.voice_stamp_text_default)
        textColorMine = ContextCompat.getColor(context, R.color.voice_stamp_text_mine)
    }

    fun init(buttonsContainer: ScrollView, toggleButton: View) {
        buttons = buttonsContainer
        toggle = toggleButton
    }

    private fun getStampView(): TextView {
        return if (voiceStampPool.isEmpty()) {
            // Inflated without attaching, because show adds the view itself exactly once.
            inflater.inflate(R.layout.live_thread_voice_stamp, this, false) as TextView
        } else {
            voiceStampPool.pop()
        }
    }

    private fun recycleStampView(stampView: TextView) {
        voiceStampPool.push(stampView)
    }

    fun show(voiceStamp: VoiceStamp, button: View?, isMyStamp: Boolean) {
        val stampView = getStampView()
        addView(stampView)

        stampView.let {
            // The stamp starts at the given button only when the toggle is selected and a button
            // is passed; in every other case it starts at the toggle.
            val targetView = if (toggle.isSelected && button != null) button else toggle
            // Example: a target at window position (300, 1200) and this frame at (0, 200) give a
            // start point of (300, 1000) inside the frame.
            val position = getPosition(targetView) - getPosition(this)
            it.x = position.x
            it.y = position.y
            // Pooled views come back with alpha 0 from the fade, so alpha is reset here.
            it.alpha = 1f
            it.text = voiceStamp.text
            it.setTextColor(if (isMyStamp) textColorMine else textColorDefault)
            // Only the w stamp's code gets the large size.
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (LiveVoiceStamps.w.code == voiceStamp.code) textSizeLarge else textSizeDefault)

            // Moves to the top of the frame with acceleration.
            ViewCompat.animate(stampView).y(0f).setInterpolator(AccelerateInterpolator()).setStartDelay(0).setDuration(ANIMATION_DURATION).start()
            // Ends at a random x in [0, width), using the frame width at the time of the call.
            ViewCompat.animate(stampView).x(width * Random.nextFloat()).setInterpolator(DecelerateInterpolator()).setStartDelay(0).setDuration(ANIMATION_DURATION).start()
            // Removal and pooling happen only after the fade finishes, so each view is reused only
            // after it has left the frame.
            ViewCompat.animate(stampView).alpha(0f).setStartDelay(FADE_OUT_START_DELAY).setDuration(FADE_OUT_DURATION).withEndAction {
                recycleStampView(stampView)
                removeView(stampView)
            }.start()
        }
    }

    private fun getPosition(view: View): Position {
        val loc = IntArray(2)
        // Fills loc with the view's x and y in window coordinates.
        view.getLocationInWindow(loc)
        return Position(loc[0].toFloat(), loc[1].toFloat())
    }
}
