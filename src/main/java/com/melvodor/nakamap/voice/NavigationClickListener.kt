/*
 * Back navigation lets npsChecker ask if needed, then closes the voice chat screen.
 */
package com.melvodor.nakamap.voice

import android.view.View

internal class NavigationClickListener(private val activity: com.melvodor.nakamap.voice.VoiceChatActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.npsChecker.askIfNeeded {
            activity.finish()
        }
    }


}
