/*
 * Recognizes lobi.co invitation links and takes the invite code from the path; the companion is
 * the parser that the HTTP scheme factory tries, and a match carries both the full URI and that
 * code.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.net.Uri

import com.melvodor.nakamap.utils.net.URLUtils

/**
 * 招待URLのスキーマ: https://lobi.co/invite/{inviteCode}
 * HttpSchemeHandlerActivity looks the invitation up and routes it.
 */
class InviteGroupCustomHttpScheme(uri: Uri, val inviteCode: String) : CustomHttpScheme(uri) {

    companion object : HttpSchemeParser {
        @JvmStatic
        override fun parseUri(uri: Uri): InviteGroupCustomHttpScheme? {
            if (!URLUtils.isLobiCoUrl(uri.toString())) {
                return null
            }
            val segments = uri.pathSegments
            // Exactly two segments are needed: /invite/abc123 gives "abc123", while /invite,
            // /invite/abc/x or an empty code return null.
            if (segments.size != 2 || segments[0] != "invite" || segments[1].isEmpty()) {
                return null
            }
            return InviteGroupCustomHttpScheme(uri, segments[1])
        }
    }
}
