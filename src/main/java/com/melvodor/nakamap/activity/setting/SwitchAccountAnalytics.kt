/*
 * Logs account switching actions as custom events through Answers. Each event carries the number
 * of logged-in users. The Answers instance and the user count are both read again on every call,
 * so the count matches AccountDatastore at the moment the event is logged.
 */
package com.melvodor.nakamap.activity.setting

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.melvodor.libnakamap.datastore.AccountDatastore

object SwitchAccountAnalytics {

    private val answers: Answers
        get() = Answers.getInstance()

    private val numLoggedInUsers: Int
        get() = AccountDatastore.getDefaultUsers().size

    @JvmStatic
    fun onSwitchAccountButtonClick() {
        answers.logCustom(CustomEvent("onSwitchAccountButtonClick")
                .putCustomAttribute(Key.NUMBER_OF_LOGGED_IN_USERS, numLoggedInUsers))
    }

    @JvmStatic
    fun onLoggedInAccountClick(isSameUser: Boolean) {
        answers.logCustom(CustomEvent("onLoggedInAccountClick")
                .putCustomAttribute(Key.NUMBER_OF_LOGGED_IN_USERS, numLoggedInUsers)
                .putCustomAttribute(Key.SAME_USER_SELECTED, isSameUser.toString()))
    }

    @JvmStatic
    fun onLoginOtherAccountClick() {
        answers.logCustom(CustomEvent("onLoginOtherAccountClick")
                .putCustomAttribute(Key.NUMBER_OF_LOGGED_IN_USERS, numLoggedInUsers))
    }

    private object Key {
        const val NUMBER_OF_LOGGED_IN_USERS = "Number of logged-in users"
        const val SAME_USER_SELECTED = "Same user selected"
    }
}
