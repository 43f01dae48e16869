package com.melvodor.libnakamap.model.entity

/**
 * Voice identifier entity.
 */
interface VoiceStamp : VoiceStampKind {

    /**
     * Null when the stamp matched no known kind, so nothing can be played.
     */
    val sound: Sound?
}
