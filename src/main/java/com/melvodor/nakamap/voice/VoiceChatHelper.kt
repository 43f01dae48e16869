/*
 * Reports voice chat as available only when DeviceUtil.hasMarshmallow returns true.
 */
package com.melvodor.nakamap.voice

import com.melvodor.libnakamap.utils.DeviceUtil

class VoiceChatHelper {
    companion object {
        fun isAvailableVoiceChat(): Boolean {
            return DeviceUtil.hasMarshmallow()
        }
    }
}
