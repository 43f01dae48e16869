/*
 * Shows one zoomable photo that can be dragged up or down to dismiss it, and reports the drag to a
 * Callback. Touches reach a ViewDragHelper through onInterceptTouchEvent and onTouchEvent. The
 * inner callback lets only the PhotoView move, only vertically and only while it is not zoomed,
 * and it adds resistance as the photo nears verticalSwipeLimit. Each new position goes to the
 * listener. On release, a fast flick or a long drag tells the listener to close; otherwise the
 * photo slides back to the top, animated by computeScroll. The constructor casts its context to
 * Activity, so it must be created with one.
 */
package com.melvodor.nakamap.components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.customview.widget.ViewDragHelper
import com.github.chrisbanes.photoview.OnScaleChangedListener
import com.github.chrisbanes.photoview.OnViewTapListener
import com.github.chrisbanes.photoview.PhotoView
import com.melvodor.libnakamap.utils.DeviceUtil
import com.melvodor.nakamap.R
import com.melvodor.nakamap.utils.GlideUtils
import com.melvodor.nakamap.utils.schemes.LayoutUtils
import java.io.File
import kotlin.math.abs

class CustomDragPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * A sensitivity of 1.0 keeps the helper's default touch slop. The callback is an inner class,
     * so its checks read this view's current state.
     */
    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1.0f, ViewDragHelperCallback())

    private val photoView: PhotoView

    private val progressBar: View

    /**
     * Product of every scale step that PhotoView reports, so it tracks total zoom relative to the
     * loaded size. isScaling compares it with 1.0.
     */
    private var accumulativeScaleFactor = 1.0f

    /**
     * The photo can be dragged at most this far in either direction. The close threshold is 0.8 of
     * it, so with a 400 px limit a release beyond 320 px closes.
     */
    private val verticalSwipeLimit: Float
    private val verticalSwipeCloseThreshold: Float

    private var imageUrl: String? = null

    var listener: Callback? = null

    init {
        // One fifth of the display height plus dp2Pixel of 10. A 2000 px tall display gives 400
        // plus that amount.
        verticalSwipeLimit = (LayoutUtils.getDisplaySize(context as Activity).y.toFloat() / 5) + DeviceUtil.dp2Pixel(context, 10)
        LayoutInflater.from(context).inflate(R.layout.custom_drag_photo_view, this, true)

        verticalSwipeCloseThreshold = verticalSwipeLimit * VERTICAL_SWIPE_RATIO_LIMIT_AND_THRESHOLD

        photoView = findViewById(R.id.photo_view)
        photoView.setOnScaleChangeListener(object : OnScaleChangedListener {
            override fun onScaleChange(scaleFactor: Float, focusX: Float, focusY: Float) {
                accumulativeScaleFactor *= scaleFactor
            }
        })
        // With no listener set, the long click is still reported as handled.
        photoView.setOnLongClickListener {
            listener?.onCustomPhotoViewLongClick(imageUrl) ?: true
        }

        photoView.setOnViewTapListener { view, x, y ->
            listener?.onCustomPhotoViewTap()
        }

        progressBar = findViewById(R.id.progress_bar)
    }

    /**
     * imageUrl is stored only after this load succeeds. A long click before that, or after a load
     * by file, passes whatever value was stored before, possibly null.
     */
    fun loadImage(imageUrl: String) {
        GlideUtils.loadImage(context, photoView, imageUrl, object : GlideUtils.RequestGlideListener {
            override fun onLoadFailed() {
                hideProgressBar()
                Toast.makeText(context, R.string.lobi_album_load_error, Toast.LENGTH_SHORT).show()
            }

            override fun onResourceReady() {
                hideProgressBar()
                this@CustomDragPhotoView.imageUrl = imageUrl
            }
        })

    }

    fun loadImage(file: File, width: Int, height: Int) {
        GlideUtils.loadImage(context, photoView, file, width, height, object : GlideUtils.RequestGlideListener {
            override fun onLoadFailed() {
                hideProgressBar()
                Toast.makeText(context, R.string.lobi_album_load_error, Toast.LENGTH_SHORT).show()
            }

            override fun onResourceReady() {
                hideProgressBar()
            }
        })
    }

    /**
     * Consumes every event so that the drag helper keeps receiving the rest of any gesture it has
     * captured.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        return true
    }

    /**
     * Advances the slide started in onViewReleased one frame at a time and keeps redrawing until
     * the slide ends.
     */
    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            invalidate()
        }
    }

    /**
     * Lifting or cancelling resets the helper. Any touch with more than one pointer is left to the
     * PhotoView, so a pinch zoom is not taken over as a drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                dragHelper.cancel()
                return false
            }
        }

        if (ev.pointerCount > 1) {
            return false
        }

        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    /**
     * Treats the photo as zoomed when total scale differs from 1.0 by 0.01 or more. Zooming to 2x
     * and then by 0.5 gives 1.0, so dragging is allowed again.
     */
    private fun isScaling(): Boolean = abs(1.0f - this@CustomDragPhotoView.accumulativeScaleFactor) >= SCALE_ERROR_MARGIN

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    interface Callback {
        fun onCustomPhotoViewLongClick(imageUrl: String?): Boolean

        fun onCustomPhotoViewTap()

        /**
         * @param top top of the view position
         */
        fun onCustomPhotoViewPositionChanged(top: Int)

        fun onCustomPhotoViewReleasedOverLimit(top: Int)
    }

    companion object {

        const val VERTICAL_SWIPE_RATIO_LIMIT_AND_THRESHOLD = 0.8f

        const val SCALE_ERROR_MARGIN = 0.01f

        const val FLICK_THRESHOLD_PIXEL = 2000
    }

    inner class ViewDragHelperCallback : ViewDragHelper.Callback() {

        override fun getViewHorizontalDragRange(child: View): Int {
            // Only allows vertical drag
            return 0
        }

        /**
         * A non-zero range lets ViewDragHelper count vertical movement past the touch slop as a
         * drag. Beyond being non-zero, the value has no effect here.
         */
        override fun getViewVerticalDragRange(child: View): Int = 1

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return !isScaling() && child == photoView
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            return 0
        }

        /**
         * Adds resistance by taking back part of the latest step dy. With a 400 px limit and dy
         * 20: top 350 (0.875) gives 336, top 200 (0.5) gives 190, top 100 (0.25) stays 100, and
         * top 450 is capped at 400.
         */
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            val normalizedDistance = if (abs(top) >= verticalSwipeLimit) {
                1f
            } else {
                abs(top / verticalSwipeLimit)
            }

            return when {
                normalizedDistance >= 1 -> {
                    if (top > 0) {
                        verticalSwipeLimit.toInt()
                    } else {
                        -verticalSwipeLimit.toInt()
                    }
                }

                normalizedDistance >= VERTICAL_SWIPE_RATIO_LIMIT_AND_THRESHOLD -> {
                    top - (dy * 0.7).toInt()
                }

                normalizedDistance >= 0.4f -> {

                    top - (dy * 0.5).toInt()
                }

                else -> {
                    top
                }
            }
        }

        /**
         * Reports every new top to the listener, both during the drag and during the slide back to
         * 0.
         */
        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            super.onViewPositionChanged(changedView, left, top, dx, dy)

            listener?.onCustomPhotoViewPositionChanged(top)
        }

        /**
         * A fast flick or a release past the close threshold hands the decision to the listener
         * and leaves the photo where it is. Anything else slides it back to the origin, and
         * computeScroll animates that slide.
         */
        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            super.onViewReleased(releasedChild, xvel, yvel)
            if (abs(yvel) > DeviceUtil.dp2Pixel(context, FLICK_THRESHOLD_PIXEL) ||
                abs(releasedChild.top) > verticalSwipeCloseThreshold
            ) {
                listener?.onCustomPhotoViewReleasedOverLimit(releasedChild.top)
            } else {
                dragHelper.smoothSlideViewTo(releasedChild, 0, 0)
                invalidate()
            }
        }
    }
}
