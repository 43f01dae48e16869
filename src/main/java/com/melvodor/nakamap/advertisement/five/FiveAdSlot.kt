/*
 * Lists the Five ad slots the app shows. Each slot pairs a Five slot id with an ad name and with
 * an SSP to fall back to, which defaults to Ssp.default. Building a container binds a
 * FiveAdContainer to the enum constant and, when a passback slot is given, adds a factory that
 * creates the passback container lazily.
 */
package com.melvodor.nakamap.advertisement.five

import android.content.Context
import com.melvodor.nakamap.advertisement.AdContainer
import com.melvodor.nakamap.advertisement.AdSlot
import com.melvodor.nakamap.model.repository.ad.Ssp

/**
 * Five の広告枠。id は Five のスロット ID。読み込みに失敗したときは passbackSsp の枠にパスバックする。
 */
enum class FiveAdSlot(override val id: String, override val adName: String, override val passbackSsp: Ssp = Ssp.default) : AdSlot {
    ACTIVITY("YOUR_FIVE_SLOT_ID_ACTIVITY", "アク_下_n"),
    PUBLIC_GROUP_INLINE_FIRST("YOUR_FIVE_SLOT_ID_PUBLIC_GROUP_INLINE_FIRST", "公チャ_first_n"),
    PUBLIC_GROUP_INLINE_SECOND("YOUR_FIVE_SLOT_ID_PUBLIC_GROUP_INLINE_SECOND", "公チャ_second_n"),
    PUBLIC_GROUP_INLINE_THIRD("YOUR_FIVE_SLOT_ID_PUBLIC_GROUP_INLINE_THIRD", "公チャ_third_n"),
    PUBLIC_GROUP_REPLY("YOUR_FIVE_SLOT_ID_PUBLIC_GROUP_REPLY", "公返_下_r"),
    PRIVATE_GROUP_REPLY("YOUR_FIVE_SLOT_ID_PRIVATE_GROUP_REPLY", "プラ返_下_r"),
    SEARCH_TOP_INLINE("YOUR_FIVE_SLOT_ID_SEARCH_TOP_INLINE", "探_中_r"),
    SEARCH_TOP_FOOTER("YOUR_FIVE_SLOT_ID_SEARCH_TOP_FOOTER", "探_下_r"),
    HOME_BANNER("YOUR_FIVE_SLOT_ID_HOME_BANNER", "家_上_m_a"),
    /**
     * The four WIFI entries share one slot id and one ad name, and differ only as enum constants.
     */
    PUBLIC_GROUP_REPLY_WIFI("YOUR_FIVE_SLOT_ID_WIFI", "W動_r"),
    PRIVATE_GROUP_REPLY_WIFI("YOUR_FIVE_SLOT_ID_WIFI", "W動_r"),
    SEARCH_TOP_INLINE_WIFI("YOUR_FIVE_SLOT_ID_WIFI", "W動_r"),
    SEARCH_TOP_FOOTER_WIFI("YOUR_FIVE_SLOT_ID_WIFI", "W動_r");

    override fun createContainer(context: Context, passback: AdSlot?): AdContainer {
        return FiveAdContainer(context).apply {
            init(this@FiveAdSlot)
            // The passback container is requested with a null passback of its own, so this adds at
            // most one fallback level. With no passback slot, the factory stays null.
            passbackFactory = passback?.let { { it.createContainer(context, null) } }
        }
    }
}
