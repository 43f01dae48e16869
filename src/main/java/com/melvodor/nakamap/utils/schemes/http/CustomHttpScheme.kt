/*
 * Holds the source URI; doAction returns true unless a subclass overrides it.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri

abstract class CustomHttpScheme(val originUri: Uri) {

    open fun doAction(context: Context): Boolean {
        return true
    }
}
