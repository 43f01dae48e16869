/*
 * Recognises URIs whose text contains a user path, takes the uid captured after user/, and on
 * action fetches that user from the API before opening the profile screen. Parsing runs three
 * checks in order: the URLUtils test, the user-path regex, then rejection of any URI matching the
 * play pattern; any failure yields null. doAction returns true at once, and the profile opens only
 * later, from the API success callback.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.activity.profile.ProfileTopActivity
import com.melvodor.nakamap.utils.net.URLUtils
import java.util.HashMap
import java.util.regex.Pattern

class UserCustomHttpScheme(uri: Uri, val userUid: String) : CustomHttpScheme(uri) {

    companion object : HttpSchemeParser {
        // Play系のパスはUserSchemeとみなさない
        private val REGEX_PATH_PLAY = "play\\.lobi\\.co"

        /**
         * Matched with find, so it may appear anywhere in the URI string. Group 1 takes word
         * characters only, so .../user/abc123?x=1 yields abc123.
         */
        private val REGEX_PATH_USER = ".+\\.lobi\\.co/user/(\\w+)"

        @JvmStatic
        override fun parseUri(uri: Uri): UserCustomHttpScheme? {
            if (!URLUtils.isLobiUrl(uri.toString())) {
                return null
            }

            val usercomp = Pattern.compile(REGEX_PATH_USER)
            val um = usercomp.matcher(uri.toString())
            if (!um.find()) {
                return null
            }

            // Checked after the user match, so a user path that also matches the play pattern
            // still returns null.
            val playcomp = Pattern.compile(REGEX_PATH_PLAY)
            val pm = playcomp.matcher(uri.toString())
            if (pm.find()) {
                return null
            }

            val userUid = um.group(1)
            if (TextUtils.isEmpty(userUid)) {
                return null
            }
            return UserCustomHttpScheme(uri, userUid)
        }
    }

    override fun doAction(context: Context): Boolean {
        val user = AccountDatastore.getCurrentUser()
        val params = HashMap<String, String>()
        params.put("uid", userUid)
        APIUtil.setUserToken(params, user)

        API.getUser(params, object : API.DefaultAPICallback<APIRes.GetUser>(context) {
            override fun onResponse(res: APIRes.GetUser) {
                ProfileTopActivity.startProfile(user, res.user)
            }
        })

        return true
    }
}
