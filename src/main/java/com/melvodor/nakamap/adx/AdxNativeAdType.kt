/*
 * Lists three inline native ad slots, each with an ad unit id and a display name. It maps the
 * integer values of a styleable attribute onto those slots.
 */
package com.melvodor.nakamap.adx

import com.melvodor.libnakamap.exception.NakamapException
import timber.log.Timber

enum class AdxNativeAdType(val adUnitID: String, val adName: String) {
    PUBLIC_GROUP_INLINE_FIRST("YOUR_AD_UNIT_ID_FIRST", "公開グループ＿インライン_first"),
    PUBLIC_GROUP_INLINE_SECOND("YOUR_AD_UNIT_ID_SECOND", "公開グループ＿インライン_second"),
    PUBLIC_GROUP_INLINE_THIRD("YOUR_AD_UNIT_ID_THIRD", "公開グループ＿インライン_third");

    companion object {
        @JvmStatic
        fun convertStyleableEnumToType(styleableEnum: Int): AdxNativeAdType {
            // For example, 2 gives PUBLIC_GROUP_INLINE_SECOND, while 0 or 4 logs an error and
            // falls back to the first slot.
            return when (styleableEnum) {
                1 -> PUBLIC_GROUP_INLINE_FIRST
                2 -> PUBLIC_GROUP_INLINE_SECOND
                3 -> PUBLIC_GROUP_INLINE_THIRD
                else -> {
                    // ありえない
                    Timber.e(NakamapException.Error("invalid Adx Native ad type"))
                    AdxNativeAdType.PUBLIC_GROUP_INLINE_FIRST
                }
            }
        }
    }
}
