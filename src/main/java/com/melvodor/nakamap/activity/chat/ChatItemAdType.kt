/*
 * Names each supported in-chat ad network and looks up a constant from its network name.
 */
package com.melvodor.nakamap.activity.chat

enum class ChatItemAdType(val adName: String) {
    LORLEVIK("lorlevik"),
    ADGENERATION("adgeneration");

    companion object {
        /**
         * Scans the constants in declaration order and matches adName exactly and
         * case-sensitively, so "lorlevik" gives LORLEVIK. Any name that matches no constant gives
         * null.
         */
        @JvmStatic fun getChatItemAdTypeByAdName(adName: String): ChatItemAdType? {
            for (type in values()) {
                if (type.adName == adName) {
                    return type
                }
            }
            return null
        }
    }
}
