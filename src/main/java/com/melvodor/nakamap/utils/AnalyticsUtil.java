/*
 * Sends Google Analytics screen views and events through a static tracker that init() sets.
 * Screens and user-action events go out only while the last updateEnabled() call had a user;
 * irregular events need only the tracker. A user-action event uses the GAAction name as its action
 * and an optional label built from a GALabel and a value.
 */
package com.melvodor.nakamap.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvodor.libnakamap.value.UserValue;

/**
 * Screens and events sent to Google Analytics through the app's tracker
 * (NakamapApplication.getTracker), once a user is signed in.
 */
public class AnalyticsUtil {

    public enum GAAction {
        GLANCE,
        JOIN,
        COLLECTION,
        COMMUNICATION,
        CONSUME,
        DETACH,
        TAPPED_RESERVATION_AD_BANNER,
    }

    public enum GALabel {
        BLAME,
        GAME,
        GROUP,
        GROUPBOOKMARK,
        IMAGE,
        INFORMATION,
        PRIVATECHAT,
        PUBLICGROUP,
        SHARE,
        TEXT,
        USERBOOKMARK,
        VIDEO,
    }

    private static final String CATEGORY_USER_ACTION = "UserAction";
    private static final String CATEGORY_IRREGULAR = "Irregular";

    /**
     * Shared static state; until init() runs, every send method does nothing.
     */
    private static Tracker sTracker;
    private static boolean sEnabled;

    public static void init(Tracker tracker) {
        sTracker = tracker;
    }

    /**
     * Sending is on while a user is signed in.
     */
    public static void updateEnabled(UserValue user) {
        // A null user turns sending off again, e.g. after a sign-out.
        sEnabled = user != null;
    }

    public static void sendScreen(String screenName) {
        if (canSend()) {
            sTracker.setScreenName(screenName);
            sTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void sendEvent(GAAction action) {
        sendEvent(action, null, null);
    }

    public static void sendEvent(GAAction action, GALabel label) {
        sendEvent(action, label, null);
    }

    public static void sendEvent(GAAction action, GALabel label, String value) {
        // GAME with no value gives "GAME", SHARE with "x" gives "SHARE:x", and a null label gives
        // no label even when a value is passed.
        final String labelText = label == null ? null : value == null ? label.name() : label.name() + ":" + value;
        send(CATEGORY_USER_ACTION, action.name(), labelText);
    }

    /**
     * Events that tell of something going wrong; sent even before a sign-in.
     */
    public static void sendIrregularEvent(String event) {
        // This checks only the tracker and not sEnabled, so it works before a user signs in.
        if (sTracker != null) {
            sTracker.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_IRREGULAR).setAction(event).build());
        }
    }

    private static void send(String category, String action, String label) {
        if (canSend()) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
            // A null label is left off the hit rather than sent as empty text.
            if (label != null) {
                builder.setLabel(label);
            }
            sTracker.send(builder.build());
        }
    }

    private static boolean canSend() {
        // Both a tracker from init() and a signed-in user are needed.
        return sTracker != null && sEnabled;
    }
}
