/*
 * Matches blog article URLs and opens them through BlogUtil's web view. parseUri pulls the
 * category and article ids out of the path, and doAction passes them on together with the caller's
 * context.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri

import com.melvodor.nakamap.utils.BlogUtil
import com.melvodor.nakamap.utils.net.URLUtils

import kotlin.jvm.JvmStatic

/**
 * Blog記事(外部ブラウザ版)へのURLスキーマ
 */
class BlogArticleExternalCustomHttpScheme(uri: Uri, val categoryUid: String, val articleUid: String) : CustomHttpScheme(uri) {
    companion object : HttpSchemeParser {
        private const val PATH_BLOG = "blog"
        @JvmStatic
        override fun parseUri(uri: Uri): BlogArticleExternalCustomHttpScheme? {
            if (!URLUtils.isLobiUrl(uri.toString())) {
                return null
            }
            var blogArticleExternalCustomHttpScheme: BlogArticleExternalCustomHttpScheme? = null
            val list = uri.pathSegments
            // Exactly three segments starting with "blog" are required. For example,
            // /blog/news/123 gives category "news" and article "123", while /blog/news or any
            // deeper path is rejected with null.
            if (list.size == 3 && PATH_BLOG == list[0]) {
                val categoryUid = list[1]
                val articleUid = list[2]
                blogArticleExternalCustomHttpScheme = BlogArticleExternalCustomHttpScheme(uri, categoryUid, articleUid)
            }
            return blogArticleExternalCustomHttpScheme
        }
    }

    override fun doAction(context: Context): Boolean {
        BlogUtil.startBlogWebView(context, categoryUid, articleUid)
        return true
    }
}
