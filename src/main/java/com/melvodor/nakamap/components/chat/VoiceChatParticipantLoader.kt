package com.melvodor.nakamap.components.chat

import android.content.Context
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Loads a voice chat's participants; the subclass sends the request for its group and chat.
 *
 * @param page the page the loading starts from
 */
abstract class VoiceChatParticipantLoader(protected val page: Int?) {

    abstract fun callAPI(apiCallback: API.APICallback<APIRes.GetVoiceChatParticipants>)

    fun loadNextPage() {
        callAPI(ParticipantsCallback(null))
    }

    /** Participants answer with the app's default error handling. */
    open class ParticipantsCallback(context: Context?) : LobiAPICallback<APIRes.GetVoiceChatParticipants>(context)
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
