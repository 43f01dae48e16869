/*
 * Receives VoiceChatAudioSourceChecker results: audio arrived, or the 1000 ms probe ended.
 */
package com.melvodor.nakamap.voice

interface VoiceChatAudioSourceCheckerHandler {
    fun resourceAttached()
    fun resourceUsed()
}
