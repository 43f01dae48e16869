/*
 * Rotates through several ad containers inflated from one layout, showing one at a time. loadAd
 * shows the first container and reloads all of them. show switches to the next container only when
 * the position it is given changes. The failure callback is copied to every child. destroy empties
 * the list, after which loadAd would fail on the empty list.
 */
package com.melvodor.nakamap.advertisement.adgeneration

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.melvodor.nakamap.R
import com.melvodor.nakamap.advertisement.AdCachedContainer
import com.melvodor.nakamap.advertisement.ObservableAdContainer

class AdGenerationCachedContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), AdCachedContainer, ObservableAdContainer {

    private val adGenerationContainerList: MutableList<AdGenerationContainer> = mutableListOf()

    private var lastShowPosition = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.ad_generation_cached_container, this, true)
        repeat(childCount) {
            // Every child of the inflated layout must be an AdGenerationContainer or this cast
            // throws.
            adGenerationContainerList.add(getChildAt(it) as AdGenerationContainer)
        }
    }

    override var onLoadFailed:(() -> Unit)? = null
        set(value) {
            field = value
            adGenerationContainerList.forEach {
                it.onLoadFailed = value
            }
        }

    override fun loadAd() {

        lastShowPosition = -1

        adGenerationContainerList.forEach {
            it.visibility = View.GONE
        }
        adGenerationContainerList[0].visibility = View.VISIBLE
        adGenerationContainerList.forEach {
            it.reload()
        }
    }

    override fun show(position: Int) {

        when {
            // The first call after loadAd only records the position, since the first container is
            // already showing.
            lastShowPosition < 0 -> {
                lastShowPosition = position
                return
            }
            lastShowPosition == position -> return
            else -> lastShowPosition = position
        }

        adGenerationContainerList.forEachIndexed { index, adGenerationContainer ->
            if (adGenerationContainer.visibility == View.VISIBLE) {
                adGenerationContainer.visibility = View.GONE
                adGenerationContainer.reload()
                // With three containers and index 2 visible, (2 + 1) % 3 = 0 wraps back to the
                // first; the hidden one is reloaded for its next turn.
                val nextIndex = (index + 1) % adGenerationContainerList.size
                adGenerationContainerList[nextIndex].visibility = View.VISIBLE
                return
            }
        }
    }

    override fun destroy() {
        adGenerationContainerList.forEach {
            it.destroy()
        }
        adGenerationContainerList.clear()
    }

}
