package com.melvodor.nakamap.utils.schemes.http

import android.net.Uri

/**
 * Tries each parser in turn; the plain web view, which takes any lobi.co URL, comes last.
 */
object CustomHttpSchemeFactory {
    private val PARSERS: List<HttpSchemeParser> = listOf(
            ChatCustomHttpScheme,
            UserCustomHttpScheme,
            GameCustomHttpScheme,
            BlogArticleExternalCustomHttpScheme,
            InviteGroupCustomHttpScheme,
            AdPerksCustomHttpScheme,
            AdReservationsCustomHttpScheme,
            AdCommunitiesCustomHttpScheme,
            CommonWebViewCustomHttpScheme
    )

    @JvmStatic
    fun parseScheme(uri: Uri?): CustomHttpScheme? {
        if (uri == null) {
            return null
        }
        for (parser in PARSERS) {
            parser.parseUri(uri)?.let { return it }
        }
        return null
    }
}
