/*
 * Accepts any URL that URLUtils.isLobiCoUrl accepts, whatever its path, and opens it in the base
 * web view without path routing.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri

import com.melvodor.nakamap.activity.common.BaseWebViewActivity
import com.melvodor.nakamap.utils.net.URLUtils

import kotlin.jvm.JvmStatic

/**
 * lobi.co のURLを、パスのルーティングを経由せずにWebViewで開くURLスキーマ.
 */
class CommonWebViewCustomHttpScheme(uri: Uri) : CustomHttpScheme(uri) {
    companion object : HttpSchemeParser {
        @JvmStatic
        override fun parseUri(uri: Uri): CommonWebViewCustomHttpScheme? {
            if (!URLUtils.isLobiCoUrl(uri.toString())) {
                return null
            }
            return CommonWebViewCustomHttpScheme(uri)
        }
    }

    override fun doAction(context: Context): Boolean {
        // The original URL is passed whole as a string, path and query included, so no part of it
        // is interpreted here.
        BaseWebViewActivity.startBaseWebViewExcludePathRouter(context, originUri.toString(), "")
        return true
    }
}
