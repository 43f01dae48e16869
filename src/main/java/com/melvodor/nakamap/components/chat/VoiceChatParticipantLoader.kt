package com.melvodor.nakamap.components.chat

import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.PagerLoader

/**
 * Loads a voice chat's participants through callAPI. The participants come in one page, so a
 * loader with a page loads once.
 */
abstract class VoiceChatParticipantLoader(private val page: Int?) : PagerLoader<APIRes.GetVoiceChatParticipants>() {

    abstract fun callAPI(apiCallback: API.APICallback<APIRes.GetVoiceChatParticipants>)

    override fun load() = callAPI(apiCallback)

    override fun shouldLoadNext(): Boolean = page != null

    override fun getNextCursor(response: APIRes.GetVoiceChatParticipants): String? = null
}
