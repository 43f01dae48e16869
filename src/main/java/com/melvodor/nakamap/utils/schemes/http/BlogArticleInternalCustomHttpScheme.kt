/*
 * Parses in-app blog article links into their category and article ids, and getArticleUid offers
 * the article id alone. All checks live in parseUri, which returns null at the first failed one,
 * so callers can treat null as "not an article link".
 */
package com.melvodor.nakamap.utils.schemes.http

import android.net.Uri

import com.melvodor.nakamap.utils.net.URLUtils

import kotlin.jvm.JvmStatic

/**
 * Blog記事(アプリ内遷移版)へのURLスキーマ
 */
class BlogArticleInternalCustomHttpScheme(uri: Uri, val categoryUid: String, val articleUid: String) : CustomHttpScheme(uri) {
    companion object : HttpSchemeParser {
        /**
         * The index constants assume the layout /inapp/blog/{category}/article/{article}, whose
         * segments are [inapp, blog, category, article, articleId]. Five is therefore the least
         * count that makes every index below valid.
         */
        private const val MIN_PATH_SEGMENTS_SIZE = 5
        private const val PATH_SEGMENT_INDEX_OF_CATEGORY_UID = 2
        private const val PATH_SEGMENT_INDEX_OF_ARTICLE = 3
        const val PATH_SEGMENTS_ARTICLE = "article"
        private const val PATH_SEGMENT_INDEX_OF_ARTICLE_UID = 4

        @JvmStatic
        fun getArticleUid(uri: Uri): String? {
            // Parses the whole URI again, so it returns null for any URL that parseUri rejects.
            val scheme = parseUri(uri)
            return scheme?.articleUid
        }

        @JvmStatic
        override fun parseUri(uri: Uri): BlogArticleInternalCustomHttpScheme? {
            uri.path?.let { path ->
                if (!URLUtils.isLobiCoUrl(uri.toString())) {
                    return null
                }
                val list = uri.pathSegments
                // Checking the size before reading by index keeps the lookups at indexes 2 to 4 in
                // bounds; extra trailing segments are allowed and ignored.
                if (list.size < MIN_PATH_SEGMENTS_SIZE) {
                    return null
                }
                if (!path.startsWith("/inapp/blog")) {
                    return null
                }
                if (PATH_SEGMENTS_ARTICLE != uri.pathSegments[PATH_SEGMENT_INDEX_OF_ARTICLE]) {
                    return null
                }
                val categoryUid = list[PATH_SEGMENT_INDEX_OF_CATEGORY_UID]
                val articleUid = list[PATH_SEGMENT_INDEX_OF_ARTICLE_UID]
                return BlogArticleInternalCustomHttpScheme(uri, categoryUid, articleUid)
            }
            return null
        }
    }


}
