/*
 * Shows one of several native ad slots at a time and rotates between them as a position changes.
 * The slots come from the layout's direct children, each paired with the AdxNativeContainer inside
 * it. loadAd resets the state, shows the first slot and loads every slot. Later calls to
 * showPublisherAdView with a new position hide and reload the visible slot, then reveal the next
 * one.
 */
package com.melvodor.nakamap.adx

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.melvodor.nakamap.R

/**
 * AdxNativeContainerを載せるためのFrameLayout
 * AdxNativeContainerを複数持ち、順番に表示している
 */
class AdxCachedContainer @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Order follows child order, which the modulo rotation below relies on.
     */
    private val adxContainerList = mutableListOf<Pair<View, AdxNativeContainer>>()

    private var lastShowPosition = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.adx_cached_container, this, true)

        val childSize = childCount
        for (i in 0 until childSize) {
            val container = getChildAt(i)
            adxContainerList.add(Pair(container, container.findViewById(R.id.adx_native_container)))
        }
    }

    fun loadAd() {
        lastShowPosition = -1
        adxContainerList.forEach { it.first.visibility = View.INVISIBLE }
        // Assumes the layout yields at least one child; with none, index 0 throws.
        adxContainerList[0].first.visibility = View.VISIBLE
        adxContainerList.forEach {
            it.second.loadAd()
        }
    }

    /**
     * When the position changes, hide the visible adx native, reload it and show the next one.
     * @param position position that requests the switch
     */
    fun showPublisherAdView(position: Int) {
        // The first call after loadAd only records the position, so the first slot stays up.
        if (lastShowPosition < 0) {
            lastShowPosition = position
            return
        }

        if (lastShowPosition == position) {
            return
        }

        lastShowPosition = position

        adxContainerList.forEachIndexed { index, pair ->
            if (pair.first.visibility == View.VISIBLE) {
                pair.first.visibility = View.INVISIBLE

                pair.second.loadAd()
                // With three slots and slot 2 visible, (2 + 1) % 3 = 0 wraps back to the first.
                adxContainerList[(index + 1) % adxContainerList.size]
                    .first
                    .visibility = View.VISIBLE
                // Returning keeps it to one rotation per call; otherwise the slot just made
                // visible would be found later in the loop and rotated again.
                return
            }
        }
    }

}
