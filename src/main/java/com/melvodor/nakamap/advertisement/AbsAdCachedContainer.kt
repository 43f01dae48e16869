/*
 * Stacks a fixed list of ad views in one FrameLayout, preloads all of them and keeps one visible.
 * After loadAd, each show with a new position hides and reloads the visible view and reveals the
 * next one.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * アドネットワークごとの差異を抽象化する。
 * 継承元となる抽象クラスを作成することで共通処理を [AbsAdCachedContainer] に静的な形で記述することを目的とする。
 */
abstract class AbsAdCachedContainer<C> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AdCachedContainer
    where C : View, C : AdContainer {

    protected abstract val adContainerList: List<C>

    private var lastShowPosition = -1

    override fun loadAd() {
        lastShowPosition = -1

        removeAllViews()
        adContainerList.forEach {
            addView(it)
            it.visibility = View.GONE
            it.loadAd()
        }

        // first() throws on an empty list, so adContainerList must hold at least one container.
        adContainerList.first().visibility = View.VISIBLE
    }

    override fun show(position: Int) {
        // The first show after loadAd only records the position, so the first-loaded ad stays up.
        if (lastShowPosition < 0) {
            lastShowPosition = position
            return
        }

        if (lastShowPosition == position) return

        lastShowPosition = position
        adContainerList.forEachIndexed { index, adContainer ->
            if (adContainer.visibility == View.VISIBLE) {
                adContainer.visibility = View.GONE
                adContainer.loadAd()

                // Wraps around, so with 3 containers, hiding index 2 shows index 0.
                val nextIndex = ((index + 1) % adContainerList.size)
                adContainerList[nextIndex].visibility = View.VISIBLE
                return
            }
        }
    }
}
