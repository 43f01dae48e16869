/*
 * Recognizes in-app links to the ad community list or a community detail page and opens the
 * prize-group detail screen for them. The companion's parseUri returns an instance only for
 * accepted URLs and keeps the last path segment as the ad id for detail paths; doAction later
 * hands that id on.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri

import com.melvodor.nakamap.activity.benefit.AdPrizeGroupsActivity
import com.melvodor.nakamap.utils.net.URLUtils

import kotlin.jvm.JvmStatic

/**
 * コミュニティ一覧/コミュニティ詳細コンテンツを表すURLスキーマ.
 * スキームは `https://lobi.co/inapp/ad/communities` or `https://lobi.co/inapp/ad/community/(*)`
 * パスの後に指定されるものはすべてIgnore.
 */
class AdCommunitiesCustomHttpScheme(uri: Uri, private val adId: String?) : CustomHttpScheme(uri) {

    companion object : HttpSchemeParser {
        const val PATH_INAPP_AD_COMMUNITIES_LIST = "/inapp/ad/communities"
        const val PATH_INAPP_AD_COMMUNITY_DETAIL = "/inapp/ad/community"
        @JvmStatic
        override fun parseUri(uri: Uri): AdCommunitiesCustomHttpScheme? {
            if (!URLUtils.isLobiCoUrl(uri.toString())) {
                return null
            }
            uri.path?.let {
                val isListPath = it.startsWith(PATH_INAPP_AD_COMMUNITIES_LIST)
                val isDetailPath = it.startsWith(PATH_INAPP_AD_COMMUNITY_DETAIL)
                if (!(isListPath || isDetailPath)) {
                    return null
                }
                // Neither path constant is a prefix of the other, so no exclusion is needed here;
                // for /inapp/ad/community/42 the id is "42", while list paths keep a null id.
                return AdCommunitiesCustomHttpScheme(uri, if (isDetailPath) uri.lastPathSegment else null)
            }
            return null
        }
    }

    override fun doAction(context: Context): Boolean {
        // For list URLs adId is null, and the context argument is not used.
        AdPrizeGroupsActivity.startAdPrizeGroupDetail(adId)
        return true
    }
}
