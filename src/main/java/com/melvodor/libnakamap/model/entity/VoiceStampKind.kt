package com.melvodor.libnakamap.model.entity

/**
 * Voice identifier kind entity.
 */
interface VoiceStampKind {

    /**
     * valueOf matches a stamp to a known kind by this code.
     */
    val code: String

    val text: String
}
