/*
 * Lists three native ad slots for the public chat inline positions, each giving AdSlot a unit id
 * and an ad name. convertStyleableEnumToType maps an integer taken from a styleable attribute onto
 * one of these slots.
 */
package com.melvodor.nakamap.advertisement.adx

import android.content.Context
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.advertisement.AdContainer
import com.melvodor.nakamap.advertisement.AdSlot
import timber.log.Timber

/**
 * Adx のネイティブ広告枠。createContainer によるコンテナ生成は未実装。
 */
enum class AdxNativeAdType(
        override val id: String,
        override val adName: String
) : AdSlot {

    // 公チャのネイティブ広告枠
    PUBLIC_GROUP_INLINE_FIRST(
            "YOUR_ADX_NATIVE_AD_UNIT_ID_FIRST",
            "公チャ_first_n"
    ),
    PUBLIC_GROUP_INLINE_SECOND(
            "YOUR_ADX_NATIVE_AD_UNIT_ID_SECOND",
            "公チャ_second_n"
    ),
    PUBLIC_GROUP_INLINE_THIRD(
            "YOUR_ADX_NATIVE_AD_UNIT_ID_THIRD",
            "公チャ_third_n"
    ),
    ;

    override fun createContainer(context: Context, passback: AdSlot?): AdContainer {
        TODO("まだ実装できていません。必要に応じて実装してください。")
    }

    companion object {
        /**
         * Values 1, 2 and 3 select the first, second and third inline slots in that order.
         */
        @JvmStatic
        fun convertStyleableEnumToType(styleableEnum: Int): AdxNativeAdType {
            return when (styleableEnum) {
                1 -> PUBLIC_GROUP_INLINE_FIRST
                2 -> PUBLIC_GROUP_INLINE_SECOND
                3 -> PUBLIC_GROUP_INLINE_THIRD
                else -> {
                    // Any other value, such as 0 or 4, is logged as an error and falls back to the
                    // first slot rather than throwing.
                    Timber.e(NakamapException.Error("invalid Adx Native ad type"))
                    PUBLIC_GROUP_INLINE_FIRST
                }
            }
        }
    }
}
