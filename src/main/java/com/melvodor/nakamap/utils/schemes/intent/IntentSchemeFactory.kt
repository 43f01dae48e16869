/*
 * Resolves an app-scheme link by asking each parser in list order. The first non-null result wins,
 * and the result is null when the URI is null or no parser matches.
 */
package com.melvodor.nakamap.utils.schemes.intent

import android.net.Uri

/**
 * Tries each app-scheme parser in turn.
 */
object IntentSchemeFactory {
    private val PARSERS: List<IntentScheme> = listOf(
            GroupIntentScheme(),
            NewsBlogIntentScheme(),
            StaffPickIntentScheme()
    )

    @JvmStatic
    fun parseScheme(uri: Uri?): IntentScheme? {
        if (uri == null) {
            return null
        }
        for (parser in PARSERS) {
            parser.parse(uri)?.let { return it }
        }
        return null
    }
}
