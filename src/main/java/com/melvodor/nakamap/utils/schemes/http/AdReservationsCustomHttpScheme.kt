/*
 * Recognizes in-app links to the reservation list or one reservation and opens the pre-order
 * screen. parseUri keeps the last path segment as the ad id only for detail URLs. doAction passes
 * both the original URI and that id, which is null for the list, to AdPreOrderActivity.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri

import com.melvodor.nakamap.activity.benefit.AdPreOrderActivity
import com.melvodor.nakamap.utils.net.URLUtils

import kotlin.jvm.JvmStatic

/**
 * 予約の一覧/詳細コンテンツを表すURLスキーマ.
 * スキームは `https://lobi.co/inapp/ad/reservations` or `https://lobi.co/inapp/ad/reservation/{adId}`
 * パスの後に指定されるものはすべてIgnore.
 */
class AdReservationsCustomHttpScheme(uri: Uri, private val adId: String?) : CustomHttpScheme(uri) {

    companion object : HttpSchemeParser {
        const val PATH_INAPP_AD_RESERVATIONS_LIST = "/inapp/ad/reservations"
        const val PATH_INAPP_AD_RESERVATION_DETAIL = "/inapp/ad/reservation"

        @JvmStatic
        override fun parseUri(uri: Uri): AdReservationsCustomHttpScheme? {
            if (!URLUtils.isLobiCoUrl(uri.toString())) {
                return null
            }
            uri.path?.let {
                val isListPath = it.startsWith(PATH_INAPP_AD_RESERVATIONS_LIST)
                // The !isListPath guard is needed because /inapp/ad/reservations begins with
                // /inapp/ad/reservation. For example, /inapp/ad/reservation/7 yields id "7", while
                // /inapp/ad/reservations yields null.
                val isDetailPath = !isListPath && it.startsWith(PATH_INAPP_AD_RESERVATION_DETAIL)
                if(!(isListPath || isDetailPath)){
                    return null
                }
                return AdReservationsCustomHttpScheme(uri, if (isDetailPath) uri.lastPathSegment else null)
            }
            return null
        }
    }

    override fun doAction(context: Context): Boolean {
        AdPreOrderActivity.startAdPreOrder(originUri, adId)
        return true
    }
}
