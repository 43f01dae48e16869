/*
 * Turns a URI whose path is game/{gameUid} or game/{gameUid}/group into a scheme object that, when
 * acted on, opens the game top screen for that uid. The companion parser returns null for any
 * other path, or when URLUtils.isLobiUrl rejects the URI text.
 */
package com.melvodor.nakamap.utils.schemes.http

import android.content.Context
import android.net.Uri
import com.melvodor.nakamap.activity.game.GameTopActivity
import com.melvodor.nakamap.utils.net.URLUtils

/**
 * ここでParseしているのは ゲーム毎のTopPage いわゆるゲームアカウントのPage
 * /game/{gameUid}
 */

class GameCustomHttpScheme(uri: Uri, val gameUid: String) : CustomHttpScheme(uri) {

    companion object : HttpSchemeParser {
        // スキーム 例: /game/{gameUid}
        @JvmStatic
        override fun parseUri(uri: Uri): GameCustomHttpScheme? {
            if (!URLUtils.isLobiUrl(uri.toString())) {
                return null
            }

            val size = uri.pathSegments.size
            // Requires two or three segments: /game/abc has size 2 and /game/abc/group has size 3.
            // An empty uid segment is rejected.
            if (size < 2 || 3 < size
                    || uri.pathSegments[0] != "game"
                    || uri.pathSegments[1].isEmpty()) {
                return null
            }

            if (size == 3 && uri.pathSegments[2] != "group") {
                // 3つ目のセグメントは group のみ扱う
                return null
            }

            // For size 3 the group segment is accepted but not stored; only the uid reaches
            // doAction.
            val gameUidStr = uri.pathSegments[1]
            return GameCustomHttpScheme(uri, gameUidStr)
        }
    }

    override fun doAction(context: Context): Boolean {
        GameTopActivity.startGameTopWithGameUid(gameUid, true)
        return true
    }
}
