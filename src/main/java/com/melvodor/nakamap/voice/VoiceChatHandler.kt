package com.melvodor.nakamap.voice

import android.view.View

import com.melvodor.libnakamap.value.ChatValue

/**
 * The screen that holds voice-thread rows: it opens a thread's option menu and starts its voice chat.
 */
interface VoiceChatHandler {
    fun openVoiceOptionMenu(view: View, chatValue: ChatValue)

    fun handleVoiceChat(chatValue: ChatValue)
}
