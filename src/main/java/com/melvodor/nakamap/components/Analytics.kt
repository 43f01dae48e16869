package com.melvodor.nakamap.components

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

/**
 * Events of the chat screen's components.
 */
internal object Analytics {
    /**
     * A new incoming chat was shown in the popup.
     */
    fun logShowPopup() {
        Answers.getInstance().logCustom(CustomEvent("onShowNewChatPopup"))
    }
}
