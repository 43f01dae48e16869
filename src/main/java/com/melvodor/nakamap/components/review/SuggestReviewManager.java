/*
 * Decides when to ask a heavy user for a review by recording each move of the app to the
 * foreground and classifying usage from the stored launch times. On each foreground move,
 * isNeedMonitoring checks the stored review state against a cool-down. If the cool-down has
 * passed, a launch log is saved, and checkUserUsage looks for many launches today or for launches
 * on several days in a row, setting a show flag when either holds. The screen then calls
 * setDonePositiveAction and checkDialogShowCondition, which returns true only when both flags are
 * set, then logs an event and clears both flags. Launch logs and review state are kept through
 * ReviewPrefManager, while the flags live only in the single instance.
 */
package com.melvodor.nakamap.components.review;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.IntDef;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.melvodor.nakamap.application.LobiActivityLifecycleCallbacks;
import com.melvodor.nakamap.pref.ReviewPrefManager;
import com.melvodor.nakamap.utils.TimeUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SuggestReviewManager implements LobiActivityLifecycleCallbacks.OnMoveApplicationListener {

    private final Context mContext;
    /**
     * There is one shared instance, and only the context given on the first getInstance call is
     * kept.
     */
    private static SuggestReviewManager sMe = null;

    // Params
    public static final int HEAVY_USER_FOREGROUND_PERIOD = 5; // days in a row
    private static final int HEAVY_USER_DAY_FOREGROUND_COUNT = 16; // launches per day
    private static final long PENDING_TIME = TimeUnit.DAYS.toMillis(7); // 1 Week
    private static final long REACTIVE_TIME = TimeUnit.DAYS.toMillis(90); // 90 days

    // Result Action
    public static final int REVIEW_ACTION_NONE = 0;
    public static final int REVIEW_ACTION_REVIEW = 1;
    public static final int REVIEW_ACTION_LATER = 2;
    public static final int REVIEW_ACTION_CONTACT = 3;

    @IntDef({REVIEW_ACTION_NONE, REVIEW_ACTION_REVIEW, REVIEW_ACTION_LATER, REVIEW_ACTION_CONTACT})
    public @interface ReviewState{}

    // Check State
    private boolean mDonePositiveAction;

    // User Usage
    public static final int USER_USAGE_NORMAL = 0;
    public static final int USER_USAGE_HEAVY_TIMES = 1;
    public static final int USER_USAGE_HEAVY_PERIOD = 2;

    @IntDef({USER_USAGE_NORMAL, USER_USAGE_HEAVY_TIMES, USER_USAGE_HEAVY_PERIOD})
    public @interface UserUsage{}

    private int mUserUsage = USER_USAGE_NORMAL;

    // Show Dialog Flag
    private boolean mIsNeedShowDialog = false;

    // Event Log
    public static final String EVENT_NAME = "Tapped Rate Dialog";
    public static final String EVENT_KEY_SHOW_DIALOG = "Show Dialog";
    public static final String EVENT_KEY_ATTEMPT = "Attempt";
    public static final String EVENT_KEY_RATE = "Rate";
    public static final String EVENT_KEY_CONTACT = "Contact";
    public static final String EVENT_VALUE_TIMES = "Times";
    public static final String EVENT_VALUE_PERIOD = "Period";
    public static final String EVENT_VALUE_OK = "ok";
    public static final String EVENT_VALUE_REMINDER = "Reminder";

    private SuggestReviewManager(Context context) {
        mContext = context;
    }

    public static SuggestReviewManager getInstance(Context context) {
        if (sMe == null) {
            sMe = new SuggestReviewManager(context);
        }
        return sMe;
    }

    public boolean checkDialogShowCondition() {
        // Both flags are reset after a true result, so one qualifying foreground move yields one
        // dialog. The event value names the usage kind found on the last check, and Period is sent
        // for any value other than HEAVY_TIMES.
        if (mDonePositiveAction && mIsNeedShowDialog) {
            sendEventLog(EVENT_KEY_SHOW_DIALOG, (mUserUsage == USER_USAGE_HEAVY_TIMES) ? EVENT_VALUE_TIMES : EVENT_VALUE_PERIOD);
            mIsNeedShowDialog = false;
            mDonePositiveAction = false;
            return true;
        } else {
            return false;
        }
    }

    public void setDonePositiveAction(boolean done) {
        // Setting true is accepted only while a dialog is pending, so an action taken earlier
        // cannot trigger a later dialog; clearing with false is always accepted.
        if (mIsNeedShowDialog || !done) {
            mDonePositiveAction = done;
        }
    }

    /**
     * Applies a cool-down from the stored state: after review or contact, monitoring resumes 90
     * days after the stamp; after later, 7 days; with no action or any other value, right away.
     * For example, later stored 3 days ago gives false.
     */
    public boolean isNeedMonitoring() {
        UserReviewState state = ReviewPrefManager.getUserReviewState(mContext);

        boolean isNeedMonitoring = false;
        switch (state.action) {
            case REVIEW_ACTION_REVIEW:
            case REVIEW_ACTION_CONTACT:
                if (state.timestamp + REACTIVE_TIME < System.currentTimeMillis()) {
                    isNeedMonitoring = true;
                }
                break;
            case REVIEW_ACTION_LATER:
                if (state.timestamp + PENDING_TIME < System.currentTimeMillis()) {
                    isNeedMonitoring = true;
                }
                break;
            default:
                isNeedMonitoring = true;
                break;
        }

        return isNeedMonitoring;
    }

    @UserUsage
    public int checkUserUsage() {
        List<UsageLog> logs = ReviewPrefManager.getUserUsageLogs(mContext);
        long todayZeroOClock = TimeUtil.getTodayZeroOClock();
        // The count of launches today is tested first, so a user who meets both rules is reported
        // as HEAVY_TIMES.
        boolean heavyTimes = checkTodayLaunchCount(logs, todayZeroOClock, HEAVY_USER_DAY_FOREGROUND_COUNT);
        if (heavyTimes) {
            return USER_USAGE_HEAVY_TIMES;
        }

        boolean heavyPeriod = checkLaunchPeriod(logs, HEAVY_USER_FOREGROUND_PERIOD);
        if (heavyPeriod) {
            return USER_USAGE_HEAVY_PERIOD;
        }

        return USER_USAGE_NORMAL;
    }

    public boolean checkTodayLaunchCount(final List<UsageLog> logs, long todayZeroOClock, int count) {
        int launchedDayCount = 0;
        boolean isOver = false;
        // Walks from the newest log to the oldest, counting those at or after today's midnight,
        // and stops once count is reached; with a count of 16 and only 15 logs today, it returns
        // false.
        for (int i = logs.size() - 1; i >= 0; i--) {
            UsageLog log = logs.get(i);
            if (log.timestamp >= todayZeroOClock) {
                launchedDayCount++;
                if (launchedDayCount >= count) {
                    isOver = true;
                    break;
                }
            }
        }

        Timber.d("checkTodayLaunchCount() isOver:" + isOver);

        return isOver;
    }

    public boolean checkLaunchPeriod(final List<UsageLog> logs, int count) {
        long oneDay = TimeUnit.DAYS.toMillis(1);
        long todayZeroOClock = TimeUtil.getTodayZeroOClock();

        // Checks that each of the last count days, today included, has at least one log. index
        // carries the position of the last match into the next day's search, so each earlier day
        // scans from there back toward the oldest log. With count 5, logs on today and the four
        // days before return true, a gap two days ago ends the loop with false, and an empty list
        // returns false.
        int index = logs.size() - 1;
        boolean found = false;
        for (int i = 0; i < count; i++) {
            long from = todayZeroOClock;
            long to = todayZeroOClock + oneDay;
            for (int ii = index; ii >= 0; ii--) {
                UsageLog log = logs.get(ii);
                if (log.timestamp >= from && log.timestamp < to) {
                    found = true;
                    index = ii;
                    Timber.d("checkLaunchPeriod() Found Log of Day:" + (i + 1));
                    break;
                } else {
                    // found is reset on every mismatch, so after the inner loop it is true only if
                    // the scan ended on a match.
                    found = false;
                }
            }

            if (!found) {
                break;
            }

            // Shifts the window back to the previous calendar day.
            todayZeroOClock -= oneDay;
        }

        Timber.d("checkLaunchPeriod() found:" + found);
        return found;
    }

    public void sendEventLog(String key, String value) {
        Timber.d("sendEventLog key:" + key + " value:" + value);
        CustomEvent event = new CustomEvent(EVENT_NAME);
        event.putCustomAttribute(key, value);
        Answers.getInstance().logCustom(event);
    }

    private void saveAppLaunchLog() {
        // Stores the current time as one launch entry, which checkUserUsage reads back.
        UsageLog log = new UsageLog(System.currentTimeMillis());
        ReviewPrefManager.putUserUsageLog(mContext, log);
    }

    @Override
    public void foregroundActivity(Activity activity) {}

    @Override
    public void onMoveForeground() {
        if (!isNeedMonitoring()) {
            return ;
        } else {
            Timber.d("isNeedMonitoring");
            saveAppLaunchLog();
            mUserUsage = checkUserUsage();
            Timber.d("mUserUsage:" + mUserUsage);
            // Only ever sets the flag, so a normal result leaves an earlier pending flag in place.
            if (mUserUsage != USER_USAGE_NORMAL) {
                mIsNeedShowDialog = true;
            }
        }
    }

    @Override
    public void onMoveBackground() {}

    public static class UserReviewState {
        public int action;
        public int version;
        public long timestamp;

        public UserReviewState() {
        }

        /**
         * Stamps the current time, which isNeedMonitoring compares against its cool-down periods.
         */
        public UserReviewState(int action) {
            this.action = action;
            this.version = 417;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "action:" + action + " version:" + version + " ts:" + timestamp;
        }
    }

    public static class UsageLog {
        public final long timestamp;

        public UsageLog(long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Parses the text form that toString produces; Long.valueOf throws NumberFormatException
         * on input that is not numeric.
         */
        public UsageLog(String timestamp) {
            this.timestamp = Long.valueOf(timestamp);
        }

        @Override
        public String toString() {
            return String.valueOf(timestamp);
        }
    };
}
