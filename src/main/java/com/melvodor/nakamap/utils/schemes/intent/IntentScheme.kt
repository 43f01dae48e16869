package com.melvodor.nakamap.utils.schemes.intent

import android.content.Context
import android.net.Uri

/**
 * A link in the app's own URL schemes (lobi:// and nakamap://). An instance built without a URI
 * only serves as a parser.
 */
abstract class IntentScheme(val uri: Uri?) {

    abstract fun parse(uri: Uri?): IntentScheme?

    /**
     * useOtherThanIntent: the link was followed inside the app rather than handed in by an intent.
     */
    abstract fun doAction(context: Context, useOtherThanIntent: Boolean)

    fun checkCommonValidation(uri: Uri): Boolean {
        return uri.scheme == "lobi" || uri.scheme == "nakamap"
    }
}
