/*
 * Sends the clicked voice stamp, with sound, over the signaling handler for this chat; the click
 * itself does not animate the stamp.
 */
package com.melvodor.nakamap.live

import android.view.View
import com.melvodor.libnakamap.live.LiveThreadSignalingHandler
import com.melvodor.libnakamap.model.entity.LiveVoiceStamp

class VoiceStampClickListener(
        private val voiceStamp: LiveVoiceStamp.Kind,
        private val activity: LiveThreadBaseActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        LiveThreadSignalingHandler.messageVoiceStamp(activity.chatId, voiceStamp.withSound())
    }
}
