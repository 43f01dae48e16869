package com.melvodor.nakamap.utils.schemes.http

import android.net.Uri

/**
 * Turns a URI into its scheme, or null when the URI is not of that kind.
 */
interface HttpSchemeParser {
    fun parseUri(uri: Uri): CustomHttpScheme?
}
