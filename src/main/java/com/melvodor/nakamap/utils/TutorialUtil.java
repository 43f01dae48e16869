/*
 * Records, per key, whether a tutorial or first-time dialog was shown, as booleans under one
 * category of the account datastore, and logs tutorial events under one event name.
 */
package com.melvodor.nakamap.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.melvodor.libnakamap.datastore.AccountDatastore;

/**
 * Which tutorials and first-time dialogs were shown, kept with the account settings.
 */
public class TutorialUtil {
    private static final String CATEGORY = "TUTORIAL";
    private static final String EVENT_NAME = "Tutorial";
    /**
     * The tutorials a new user should see again.
     */
    private static final String[] NEW_USER_KEYS = {
            "JOIN_RECOMMEND_GROUPS_DIALOG_SHOWN",
            "FIRST_MYGAME_EDIT_SHOWN",
    };

    /**
     * A key that was never set reads as false, so a tutorial counts as not shown until setIsShown
     * runs.
     */
    public static boolean getIsShown(String key) {
        return AccountDatastore.getKKValue(CATEGORY, key, false);
    }

    public static void setIsShown(String key) {
        AccountDatastore.setKKValue(CATEGORY, key, true);
    }

    /**
     * Writes false for the listed keys only; every other shown-flag keeps its value.
     */
    public static void resetIsShownForNewUser() {
        for (String key : NEW_USER_KEYS) {
            AccountDatastore.setKKValue(CATEGORY, key, false);
        }
    }

    public static void sendEventLog(String event) {
        Answers.getInstance().logCustom(new CustomEvent(EVENT_NAME).putCustomAttribute("Event", event));
    }
}
