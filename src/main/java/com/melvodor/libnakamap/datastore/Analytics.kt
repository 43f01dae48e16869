/*
 * Sends the two user-switch events to Crashlytics Answers as custom events that carry only their
 * fixed names.
 */
package com.melvodor.libnakamap.datastore

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

internal object Analytics {
    const val EVENT_SWITCH_USER = "Switch User"
    const val EVENT_SWITCH_USER_TO_DEFAULT = "Switch User to Default"

    /**
     * Looked up again from Answers.getInstance() on every log call instead of being kept.
     */
    val answers: Answers get() = Answers.getInstance()
    fun logSwitchUser() {
        answers.logCustom(CustomEvent(EVENT_SWITCH_USER))
    }

    fun logSwitchUserToDefault() {
        answers.logCustom(CustomEvent(EVENT_SWITCH_USER_TO_DEFAULT))
    }
}
