/*
 * Parses intent URIs with host staffpick, no path segments, and both type and id query parameters,
 * then hands the pair to StaffPickUtil when acted on. Any missing piece makes parse return null.
 * An instance with null fields, such as one from the no-argument constructor, only logs an error
 * in doAction.
 */
package com.melvodor.nakamap.utils.schemes.intent

import android.content.Context
import android.net.Uri
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.utils.StaffPickUtil
import timber.log.Timber

class StaffPickIntentScheme : IntentScheme {
    private val type: String?
    private val topicId: String?

    constructor(uri: Uri?, type: String?, topicId: String?) : super(uri) {
        this.type = type
        this.topicId = topicId
    }

    constructor() : this(null, null, null)

    override fun parse(uri: Uri?): StaffPickIntentScheme? {
        if (uri == null) return null
        if (!super.checkCommonValidation(uri)) {
            return null
        }

        if ("staffpick" != uri.host) {
            return null
        }

        if (uri.pathSegments.isNotEmpty()) {
            return null
        }

        val type = uri.getQueryParameter("type") ?: return null

        // The id parameter is stored as topicId, so ?type=a&id=7 gives type a and topicId 7.
        val topicId = uri.getQueryParameter("id") ?: return null

        return StaffPickIntentScheme(uri, type, topicId)
    }

    override fun doAction(context: Context, useOtherThanIntent: Boolean) {
        if (type != null && topicId != null) {
            StaffPickUtil.handleStaffPick(context, type, topicId)
        } else {
            Timber.e(NakamapException.Error("type and topicId must be not null, but type = $type, topicId = $topicId"))
        }
    }
}
