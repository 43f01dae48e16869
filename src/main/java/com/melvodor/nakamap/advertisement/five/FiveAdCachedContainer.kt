/*
 * Builds four FiveAdContainer views, one for each FiveAdSlot paired with the AdGenerationAdType of
 * the same position, and hands them to AbsAdCachedContainer as adContainerList. Each container is
 * initialised with its slot and given a factory that creates an AdGenerationContainer of the
 * paired type if Five fails.
 */
package com.melvodor.nakamap.advertisement.five

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.melvodor.nakamap.R
import com.melvodor.nakamap.advertisement.AbsAdCachedContainer
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationAdType
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer

/**
 * [FiveAdSlot] ごとに [FiveAdContainer] を生成してキャッシュするコンテナ。
 * Five の広告の読み込みに失敗したときは、対応する AdGeneration の広告枠にパスバックする。
 */
class FiveAdCachedContainer @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyle: Int = 0
) : AbsAdCachedContainer<FiveAdContainer>(context, attributeSet, defStyle) {

    /**
     * The pairs are mapped in order, so index 0 is the first inline slot and index 3 is the home
     * banner.
     */
    override val adContainerList: MutableList<FiveAdContainer> = listOf(
            FiveAdSlot.PUBLIC_GROUP_INLINE_FIRST to AdGenerationAdType.PUBLIC_GROUP_INLINE_FIRST,
            FiveAdSlot.PUBLIC_GROUP_INLINE_SECOND to AdGenerationAdType.PUBLIC_GROUP_INLINE_SECOND,
            FiveAdSlot.PUBLIC_GROUP_INLINE_THIRD to AdGenerationAdType.PUBLIC_GROUP_INLINE_THIRD,
            FiveAdSlot.HOME_BANNER to AdGenerationAdType.HOME_BANNER
    ).map { (adSlot, adType) ->
        createFiveAdContainer().apply {
            this.init(adSlot)
            // Only the lambda is stored here, and FiveAdContainer invokes it when an error
            // arrives.
            this.passbackFactory = {
                AdGenerationContainer(context).also {
                    it.adType = adType
                }
            }
        }
    }.toMutableList()

    private fun createFiveAdContainer(): FiveAdContainer = LayoutInflater.from(context)
            .inflate(
                    R.layout.lobi_chat_list_five_ad_layout,
                    this,
                    false
            ).run {
                // The root of the inflated layout must be a FiveAdContainer, or this cast throws
                // ClassCastException. Because attachToRoot is false, inflation does not add the
                // view to this container.
                this as FiveAdContainer
            }

    /**
     * Destroys each cached container, including any passback it holds, then empties the list.
     */
    override fun destroy() {
        adContainerList.forEach { it.destroy() }
        adContainerList.clear()
    }
}
