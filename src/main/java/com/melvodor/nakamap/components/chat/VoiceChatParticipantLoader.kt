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
}
