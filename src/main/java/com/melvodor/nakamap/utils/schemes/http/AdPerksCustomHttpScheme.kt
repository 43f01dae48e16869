/*
 * Recognizes in-app links to the perk list or a single perk and opens the perk screen through
 * AdBaseActivity. parseUri keeps the perk id from the last path segment for detail URLs. doAction
 * copies the URL's query parameters into a bundle, adds that id, and routes to "/ad_perk".
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri

import com.melvodor.nakamap.activity.benefit.AdBaseActivity
import com.melvodor.nakamap.utils.net.URLUtils

import kotlin.jvm.JvmStatic

/**
 * Perksの一覧/詳細コンテンツを表すURLスキーマ.
 * スキームは `https://lobi.co/inapp/ad/perks` or `https://lobi.co/inapp/ad/perk/{adId}`
 * パスの後に指定されるものはすべてIgnore.
 */
class AdPerksCustomHttpScheme(uri: Uri, private val perkId: String?) : CustomHttpScheme(uri) {

    companion object : HttpSchemeParser {
        const val PATH_INAPP_AD_PERK_LIST = "/inapp/ad/perks"
        const val PATH_INAPP_AD_PERK_DETAIL = "/inapp/ad/perk"

        @JvmStatic
        override fun parseUri(uri: Uri): AdPerksCustomHttpScheme? {
            if (!URLUtils.isLobiCoUrl(uri.toString())) {
                return null
            }
            uri.path?.let {
                val isListPath = it.startsWith(PATH_INAPP_AD_PERK_LIST)
                // The list path /inapp/ad/perks itself starts with /inapp/ad/perk. Without the
                // !isListPath guard, a list URL would also count as a detail one, and its last
                // segment "perks" would become the perk id.
                val isDetailPath = !isListPath && it.startsWith(PATH_INAPP_AD_PERK_DETAIL)
                if(!(isListPath || isDetailPath)){
                    return null
                }
                return AdPerksCustomHttpScheme(uri, if (isDetailPath) uri.lastPathSegment else null)
            }
            return null
        }
    }

    override fun doAction(context: Context): Boolean {
        val bundle = URLUtils.parseQuery(originUri)
        bundle.putString("EXTRAS_AD_ID", perkId)
        AdBaseActivity.startFromMenu("/ad_perk", bundle)
        return true
    }
}
