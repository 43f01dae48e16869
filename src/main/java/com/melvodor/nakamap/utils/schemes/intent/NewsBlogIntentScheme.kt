/*
 * Parses intent URIs with host news, no path segments and a newsId query parameter into a scheme
 * holding that id, then opens the news blog web view for it when acted on. The no-argument
 * constructor gives an instance with null fields, so doAction on it only logs an error.
 */
package com.melvodor.nakamap.utils.schemes.intent

import android.content.Context
import android.net.Uri
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.utils.BlogUtil
import timber.log.Timber

class NewsBlogIntentScheme : IntentScheme {
    private val newsId: String?

    constructor(uri: Uri?, newsId: String?) : super(uri) {
        this.newsId = newsId
    }

    constructor() : this(null, null)

    override fun parse(uri: Uri?): NewsBlogIntentScheme? {
        if (uri == null) return null
        if (!super.checkCommonValidation(uri)) {
            return null
        }

        if ("news" != uri.host) {
            return null
        }

        if (uri.pathSegments.isNotEmpty()) {
            return null
        }

        // An empty newsId value is still accepted; only a missing parameter returns null.
        val id = uri.getQueryParameter("newsId") ?: return null

        return NewsBlogIntentScheme(uri, id)
    }

    override fun doAction(context: Context, useOtherThanIntent: Boolean) {
        if (newsId == null) {
            Timber.e(NakamapException.Error("newsId must be not null"))
            return
        }

        BlogUtil.startBlogWebView(context, "news", newsId)
    }
}
