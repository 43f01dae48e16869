/*
 * Fetches the voice chat participants of the activity's group and chat: the current user's default
 * request parameters plus group_uid and chat_id go to API.getVoiceChatParticipants, and the
 * response goes to a GetVoiceChatParticipantsCallback given this loader and the activity.
 */
package com.melvodor.nakamap.voice

import android.widget.TextView

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.nakamap.components.chat.VoiceChatParticipantLoader

class ParticipantCountLoader(internal val activity: VoiceChatActivity,
                             internal val participantCount: TextView,
                             page: Int?): VoiceChatParticipantLoader(page){

    override fun callAPI(apiCallback: API.APICallback<APIRes.GetVoiceChatParticipants>) {
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
        // The activity's groupUid and chatId are lateinit, so this must run after onCreate has
        // assigned them.
        params.put("group_uid", activity.groupUid)
        params.put("chat_id", activity.chatId)
        API.getVoiceChatParticipants(params, GetVoiceChatParticipantsCallback(this, activity))
    }
}
