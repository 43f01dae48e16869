/*
 * Rotates through the ad views inflated from a layout, keeping one visible at a time once loadAd
 * has run. The constructor pairs each child view with the AdxNativeContainer found inside it.
 * loadAd resets the rotation, shows the first child and loads every ad. Each later show at a new
 * position hides the visible child, reloads its ad and reveals the next child, wrapping at the
 * end, and destroy releases the ads and empties the list.
 */
package com.melvodor.nakamap.advertisement.adx

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.melvodor.nakamap.R
import com.melvodor.nakamap.advertisement.AdCachedContainer

/**
 * Lorlevik の広告を複数キャッシュしておき、順番に切り替えて表示するコンテナ。<br>
 * show が実行されると、表示中のコンテナを隠して再ロードし、次のコンテナを表示する。
 */
class AdxCachedContainer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AdCachedContainer {

    /**
     * The list follows the order of the children in the layout, and that order is the order of
     * rotation.
     */
    private val adxContainerList = mutableListOf<Pair<View, AdxNativeContainer>>()
    /**
     * A value of -1 means no show has been recorded since the last loadAd.
     */
    private var lastShowPosition = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.adx_cached_container, this, true)

        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val adxNativeAdContainer = child.findViewById<AdxNativeContainer>(R.id.adx_native_container)
            adxContainerList.add(Pair(child, adxNativeAdContainer))
        }
    }

    override fun loadAd() {
        lastShowPosition = -1

        // The layout needs at least one child, and loadAd must not follow destroy, because index 0
        // is read from the list that destroy clears.
        val firstAdxNativeContainer = adxContainerList[0]
        // 先頭のコンテナだけは表示しておく
        adxContainerList.forEach { it.first.visibility = View.INVISIBLE }
        firstAdxNativeContainer.first.visibility = View.VISIBLE
        // とりま全部ロードする
        adxContainerList.forEach { it.second.loadAd() }
    }

    /**
     * position が前回の show から変わったときだけ、表示中の広告を隠して再ロードし、
     * 次の広告を表示する。
     */
    override fun show(position: Int) {
        // loadAd sets this to -1, so the first show after each load only records the position. A
        // negative position also leaves the next call treated as the first.
        if (lastShowPosition < 0) {
            // 最初の show は無視する
            lastShowPosition = position
            return
        }

        if (lastShowPosition == position) {
            // 2回目以降の show でも同じ位置だった場合は無視する
            return
        }
        lastShowPosition = position

        // The return below leaves show itself, because forEachIndexed is inline, so only the first
        // visible child is rotated. If no child is visible, nothing changes.
        adxContainerList.forEachIndexed { index, container ->
            val nextIndex = index + 1

            val view = container.first
            val nextContainer = container.second
            if (view.visibility != View.VISIBLE) {
                // 表示されていなければ次へ
                return@forEachIndexed
            }

            // 表示されているコンテナを隠して、そのコンテナを再ロードする
            view.visibility = View.INVISIBLE
            nextContainer.loadAd()

            // 次のコンテナを表示する（末尾の次は先頭）
            val nextWrapIndex = nextIndex % adxContainerList.size
            // With three children, hiding index 2 gives nextIndex 3, and 3 % 3 = 0 wraps back to
            // the first child.
            val nextTargetView = adxContainerList[nextWrapIndex].first
            nextTargetView.visibility = View.VISIBLE
            return
        }
    }

    override fun destroy() {
        adxContainerList.forEach {
            it.second.destroy()
        }
        adxContainerList.clear()
    }
}
