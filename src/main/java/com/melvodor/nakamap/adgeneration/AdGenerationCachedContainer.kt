/*
 * Rotates through a set of ad containers taken from an inflated layout, showing one at a time.
 * loadAd resets the rotation, shows the first container and reloads all of them. Each later change
 * of position hides the visible container, reloads it so it has fresh content when its turn
 * returns, and shows the next one, wrapping around at the end. The visible flag on the children
 * and lastShowPosition are the only rotation state.
 */
package com.melvodor.nakamap.adgeneration

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.melvodor.nakamap.R

class AdGenerationCachedContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Filled once in init and never changed afterwards. Every child must be an
     * AdGenerationContainer, or the cast fails during construction.
     */
    private val adGenerationContainerList = ArrayList<AdGenerationContainer>()

    /**
     * A value of -1 means no position has been seen since the last loadAd, so the next call only
     * records its position.
     */
    private var lastShowPosition = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.ad_generation_cached_container, this, true)

        val childCount = childCount
        // Walks the direct children of this view after inflation, in layout order.
        for (i in 0..childCount - 1) {
            adGenerationContainerList.add(getChildAt(i) as AdGenerationContainer)
        }
    }

    fun setCallback(callback: AdGenerationContainer.Callback) {
        for (container: AdGenerationContainer in adGenerationContainerList) {
            container.setCallback(callback)
        }
    }

    fun loadAd() {
        lastShowPosition = -1
        adGenerationContainerList.forEach { it.visibility = View.GONE }
        // Requires at least one child. It makes index 0 the single visible container that
        // showAdGenerationAd rotates from.
        adGenerationContainerList[0].visibility = View.VISIBLE
        for (container: AdGenerationContainer in adGenerationContainerList) {
            container.reload()
        }
    }

    /**
     * Example with three containers: positions 3, 3, 5 first record 3, then ignore the repeat,
     * then hide the visible container i, reload it and show container (i+1) % 3. After index 2
     * this wraps to index 0. If no container is visible, only the position is updated.
     */
    fun showAdGenerationAd(position: Int) {
        if (lastShowPosition < 0) {
            lastShowPosition = position
            return
        }
        if (lastShowPosition == position) {
            return
        }
        lastShowPosition = position
        for ((i: Int, container: AdGenerationContainer) in adGenerationContainerList.withIndex()) {
            if (container.visibility == View.VISIBLE) {
                container.visibility = View.GONE
                container.reload()
                adGenerationContainerList[(i + 1) % adGenerationContainerList.size].visibility = View.VISIBLE
                return
            }
        }
    }
}
