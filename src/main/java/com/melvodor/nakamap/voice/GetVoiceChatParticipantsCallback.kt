/*
 * Fills the participant list from a voice chat participants response. It updates the presence
 * annotation and the count label, then replaces the adapter's items. The first participant after
 * ordering goes to the controller setup, and all of this UI work runs through postToHandler.
 */
package com.melvodor.nakamap.voice

import android.content.Context

import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.R
import com.melvodor.nakamap.net.LobiAPICallback

internal class GetVoiceChatParticipantsCallback(private val loader: ParticipantCountLoader, context: Context) :
        LobiAPICallback<APIRes.GetVoiceChatParticipants>(context) {


    override fun onResponse(response: APIRes.GetVoiceChatParticipants) {
        super.onResponse(response) // closes the loading dialog
        postToHandler(Runnable {
            val participantsCount = response.participantsCount
            val activity = loader.activity

            activity.toggleParticipantPresenceAnnotation(participantsCount)
            loader.participantCount.text = activity.getString(R.string.lobi_voice_chat_connecting_count, participantsCount)

            activity.voiceChatParticipantAdapter.clearItems()

            // With a count of zero the list stays empty and setupController is skipped, so
            // getItem(0) is never called on an empty adapter.
            if (participantsCount > 0) {
                activity.voiceChatParticipantAdapter.addItems(response.participants)
                activity.voiceChatParticipantAdapter.ordered()
                activity.setupController(activity.voiceChatParticipantAdapter.getItem(0))
            }
        })
    }
}
