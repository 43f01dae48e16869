/*
 * Maps a chat's raw image type string to an enum constant, keeping an absent value apart from an
 * unrecognised one.
 */
package com.melvodor.libnakamap.type

import com.melvodor.libnakamap.value.ChatValue

enum class ImageType(
        val value: String
) {
    STAMP("stamp"),
    NOT_SET("not_set"),
    UNKNOWN("unknown");

    companion object {
        @JvmStatic
        fun find(chatValue: ChatValue): ImageType {
            return find(chatValue.imageType)
        }

        @JvmStatic
        fun find(imageType: String?): ImageType {
            // A null string yields NOT_SET, while a non-null string that matches no constant's
            // value, such as "gif", yields UNKNOWN.
            imageType?.let {
                for (type in values()) {
                    if (type.value == it) {
                        return type
                    }
                }
                return UNKNOWN
            }
            return NOT_SET
        }
    }
}
