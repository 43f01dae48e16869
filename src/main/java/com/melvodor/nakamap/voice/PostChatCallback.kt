/*
 * Resets the message composer after a voice chat post. On success it re-enables the post button,
 * hides the keyboard, empties the editor, shows the photo button and clears the ChatEditUtils
 * selection.
 */
package com.melvodor.nakamap.voice

import android.app.Activity
import android.content.Context
import android.view.View

import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.ChatEditUtils
import com.melvodor.nakamap.utils.KeyboardUtil

internal class PostChatCallback(private val activity: VoiceChatActivity, context: Context, showProgress: Boolean) :
        LobiAPICallback<APIRes.PostGroupChat>(context, showProgress) {

    override fun onResponse(response: APIRes.PostGroupChat) {
        postToHandler(Runnable {
            activity.postChatButton.isEnabled = true
            KeyboardUtil.hideSoftKeyboard(activity, activity.messageEditor)
            activity.messageEditor.setText("")
            activity.photoButton.showButton()

            ChatEditUtils.clearSelection()
        })
    }

    /**
     * A failed post only re-enables the post button after the base handling, and the typed text is
     * kept.
     */
    override fun onPostError() {
        super.onPostError()
        postToHandler(Runnable {
            activity.postChatButton.isEnabled = true
        })
    }
}
