/*
 * Decides whether to show a one-time survey prompt after a voice chat, then runs the caller's
 * continuation. onFinishVoiceChatSuccessfully must run first to store the channel and mark the
 * chat as finished. Otherwise askIfNeeded sees a null channel and goes straight to the
 * continuation. The prompt appears only when the remote config flag is on and the persisted
 * "asked" pref is still false. The continuation runs on every path, including after either dialog
 * button.
 */
package com.melvodor.nakamap.voice

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.browser.InnerBrowserFacade
import com.melvodor.nakamap.pref.VoiceChatPrefManager

internal class NpsChecker(
        val context: Context
) {

    /**
     * Also picks the form: "room12" ends in 2 and gets the first URL, "room15" gets the second,
     * and null counts as not matching.
     */
    private var channelId: String? = null
    /**
     * Nothing in this class resets this flag once it has been set.
     */
    private var isFinishedVoiceChat = false

    // Channels whose id ends with 0-4 get the test form
    private val isTestThread
        get() =
            channelId?.matches(".*[0-4]$".toRegex()) ?: false

    fun onFinishVoiceChatSuccessfully(channelId: String?) {
        isFinishedVoiceChat = true
        this.channelId = channelId
    }

    fun askIfNeeded(then: () -> Unit) {
        if (TextUtils.isEmpty(channelId)) {
            then()
            return
        }
        if (FirebaseRemoteConfig.getInstance().getBoolean(REMOTE_CONFIG_KEY_VOICE_CHAT_NPS_CHECK).not()) {
            then()
            return
        }
        // The pref is written before the dialog is shown, so the prompt is not offered again even
        // if the user cancels.
        if (isFinishedVoiceChat && VoiceChatPrefManager.getVoiceNpsAsked(context).not()) {
            VoiceChatPrefManager.setVoiceNpsAsked(context, true)

            // Non-cancelable, so only a button can close it, and both buttons call then().
            AlertDialog.Builder(context)
                    .setMessage(R.string.lobi_voice_chat_nps_confirm)
                    .setCancelable(false)
                    .setPositiveButton(R.string.lobi_ok) { _, _ ->
                        val url = if (isTestThread) {
                            "https://forms.example/forms/485e3978b9135d32c419f73cad9d0843a129a37a"
                        } else {
                            "https://forms.example/forms/284ed1a17f3dd35ad1c909d861a97c1aff7a6f79"
                        }
                        InnerBrowserFacade.openInnerBrowser(context, url)
                        then()
                    }.setNegativeButton(R.string.lobi_cancel) { _, _ ->
                        then()
                    }.create()
                    .show()
        } else {
            then()
        }
    }

    companion object {
        private const val REMOTE_CONFIG_KEY_VOICE_CHAT_NPS_CHECK = "Android_voice_chat_nps_check"
    }
}
