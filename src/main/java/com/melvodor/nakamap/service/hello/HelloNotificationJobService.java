/*
 * Schedules and handles two one-shot local "hello" notifications, set for 08:30 one day and three
 * days ahead. scheduleNotificationJob turns both target times into delays and registers tagged
 * FirebaseJobDispatcher jobs that replace any pending job with the same tag. When a job fires,
 * onStartJob picks the path by tag and skips it while the app is in the foreground or the username
 * is empty. It builds the text from a string resource, or for testers from Remote Config JSON. The
 * notification is shown only if the current user follows nobody. Static helpers log Answers custom
 * events for each type.
 */
package com.melvodor.nakamap.service.hello;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.PushNotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.libnakamap.value.remoteconfig.LocalNotificationValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.application.NakamapApplication;
import com.melvodor.nakamap.notification.component.LocalNotificationComponent;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.TimeUtil;

import java.util.Calendar;

import org.json.JSONObject;

import timber.log.Timber;

public class HelloNotificationJobService extends JobService {

    /**
     * These job tags are set at scheduling time and compared in onStartJob to choose the path.
     */
    public static final String JOB_SEND_NOTIFICATION_1_DAY_AFTER = "JOB_SEND_NOTIFICATION_1_DAY_AFTER";
    public static final String JOB_SEND_NOTIFICATION_3_DAY_AFTER = "JOB_SEND_NOTIFICATION_3_DAY_AFTER";

    /**
     * Width in seconds of the execution window that follows each job's start delay.
     */
    private static final int JOB_WINDOW_SECONDS = 180;
    private static final long DEBUG_TIME_60_SECOND = 1000 * 60 * 1;
    private static final long DEBUG_TIME_20_SECOND = 1000 * 20 * 1;

    private static final String TRACKING_EVENT_NAME = "HelloNotification";
    private static final String TRACKING_KEY_VERSION = "version";
    private static final String TRACKING_KEY_TYPE = "type";
    private static final String TRACKING_TYPE_ONE_DAY_AFTER = "1-0830";
    private static final String TRACKING_TYPE_THREE_DAY_AFTER = "3-0830";

    /**
     * These Remote Config keys hold the JSON used only for testers.
     */
    private static final String REMOTE_CONFIG_KEY_1_DAY_AFTER_JSON = "Android_notification1DayAfterJson";
    private static final String REMOTE_CONFIG_KEY_3_DAY_AFTER_JSON = "Android_notification3DayAfterJson";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // A tag matching neither constant does nothing.
        if (jobParameters.getTag().equals(JOB_SEND_NOTIFICATION_1_DAY_AFTER)) {
            if (shouldSendNotification()) {
                String name = AccountUtils.getUsername(AccountDatastore.getCurrentUser());
                if (!TextUtils.isEmpty(name)) {
                    // The tester flag comes from the default user, while the name comes from the
                    // current user.
                    boolean isTester = AccountDatastore.getDefaultUser().isLocalPush1DayAfterTester();
                    String json = FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_KEY_1_DAY_AFTER_JSON);
                    LocalNotificationValue localNotificationValue = createNotification(name, isTester, json);
                    // A null value means the tester JSON parsed but had neither message nor url,
                    // so nothing is shown.
                    if (localNotificationValue == null) {
                        return false;
                    }
                    sendContactNotification(localNotificationValue.getMessage(),
                            "TYPE_HELLO_NOTIFICATION_ONE_DAY_AFTER",
                            localNotificationValue.getUrl());
                }
            }
        } else if (jobParameters.getTag().equals(JOB_SEND_NOTIFICATION_3_DAY_AFTER)) {
            if (shouldSendNotification()) {
                String name = AccountUtils.getUsername(AccountDatastore.getCurrentUser());
                if (!TextUtils.isEmpty(name)) {
                    boolean isTester = AccountDatastore.getDefaultUser().isLocalPush3DayAfterTester();
                    String json = FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_KEY_3_DAY_AFTER_JSON);
                    LocalNotificationValue localNotificationValue = createNotification(name, isTester, json);
                    if (localNotificationValue == null) {
                        return false;
                    }
                    sendContactNotification(localNotificationValue.getMessage(),
                            "TYPE_HELLO_NOTIFICATION_THREE_DAY_AFTER",
                            localNotificationValue.getUrl());
                }
            }
        }
        // Returning false tells the dispatcher that no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to retry a stopped job.
        return false;
    }

    public static void scheduleNotificationJob(Context context) {
        // Both delays are measured from one shared "now". For example, with a target of 08:30 on
        // day D+1 and now at 20:00 on day D, the delay is 12.5 h, or 45,000,000 ms.
        long now = System.currentTimeMillis();
        scheduleJob(context, JOB_SEND_NOTIFICATION_1_DAY_AFTER, getOneDayAfterNotificationTime() - now);
        scheduleJob(context, JOB_SEND_NOTIFICATION_3_DAY_AFTER, getThreeDayAfterNotificationTime() - now);
    }

    private static void scheduleJob(Context context, String tag, long delay) {
        FirebaseJobDispatcher mDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job.Builder newJob = mDispatcher.newJobBuilder()
                .setService(HelloNotificationJobService.class)
                .setTag(tag)
                .setLifetime(Lifetime.FOREVER);

        // Milliseconds are truncated to whole seconds, so 45,000,000 ms gives a window from 45,000
        // s to 45,180 s. A three-day delay of about 259,200 s fits in an int.
        long delayDuration = delay / 1000L;
        Trigger trigger = Trigger.executionWindow((int) delayDuration, (int) ((delayDuration + JOB_WINDOW_SECONDS)));
        // Replacing the current job means calling the scheduler again resets both jobs instead of
        // adding duplicates.
        Job job = newJob.setTrigger(trigger)
                .setReplaceCurrent(true)
                .build();

        // mustSchedule throws if the dispatcher cannot schedule the job.
        mDispatcher.mustSchedule(job);
    }

    /**
     * Returns with no current user. Only users with a following count of 0 get the notification.
     * The message fills two fields, the url goes last, and the other arguments are fixed.
     */
    private void sendContactNotification(String message, String type, String url) {
        UserValue user = AccountDatastore.getCurrentUser();
        if (user == null) {
            return;
        }
        if (user.getFollowingCount() == 0) {
            PushNotificationValue pushNotificationValue = new PushNotificationValue(user.getUid(), type,
                    message, "gid", 0, "", "sound", "", "", message, "", url);
            LocalNotificationComponent.requestNotification(this, pushNotificationValue);
        }
    }

    private String getMessage(String name) {
        // The username is substituted into the localized message resource.
        return getString(R.string.lobi_local_notification_message, name);
    }

    private boolean shouldSendNotification() {
        return !NakamapApplication.isOnForeground(this);
    }

    public static long getOneDayAfterNotificationTime() {
        Calendar calendar = TimeUtil.getSpecifiedTimeCalendar(8, 30, 0);
        // Adding to DAY_OF_MONTH rolls over into the next month or year when needed.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long getThreeDayAfterNotificationTime() {
        Calendar calendar = TimeUtil.getSpecifiedTimeCalendar(8, 30, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        return calendar.getTimeInMillis();
    }

    /**
     * Logs one Answers custom event with a fixed version attribute and the given type.
     */
    private static void sendTrackingLog(String type) {
        CustomEvent customEvent = new CustomEvent(TRACKING_EVENT_NAME);
        customEvent.putCustomAttribute(TRACKING_KEY_VERSION, "17.2.4");
        customEvent.putCustomAttribute(TRACKING_KEY_TYPE, type);
        Answers.getInstance().logCustom(customEvent);
    }

    public static void sendOneDayAfterTrackingLog() {
        sendTrackingLog(TRACKING_TYPE_ONE_DAY_AFTER);
    }

    public static void sendThreeDayAfterTrackingLog() {
        sendTrackingLog(TRACKING_TYPE_THREE_DAY_AFTER);
    }

    /**
     * A non-tester always gets the default text. A tester gets the default when the JSON is empty,
     * and otherwise a notification parsed from the JSON.
     */
    private LocalNotificationValue createNotification(String username, boolean isTester, String json) {
        // テスターでない場合
        if (!isTester) {
            return createDefaultNotification(username);
        }
        // テスターだがFirebaseからのJSONが空の場合
        if (TextUtils.isEmpty(json)) {
            return createDefaultNotification(username);
        }
        // テスターでJSONが指定されている場合
        return createTestNotification(username, json);
    }

    private LocalNotificationValue createDefaultNotification(String username) {
        // The default notification carries the resource message and an empty url.
        return new LocalNotificationValue(getMessage(username), "");
    }

    private LocalNotificationValue createTestNotification(String username, String json) {
        // Any exception, such as malformed JSON, is logged and falls back to the default
        // notification. Parsed JSON with both message and url empty returns null, so the caller
        // drops the notification.
        try {
            LocalNotificationValue localNotificationValue = new LocalNotificationValue(new JSONObject(json));
            if (TextUtils.isEmpty(localNotificationValue.getMessage())
                    && TextUtils.isEmpty(localNotificationValue.getUrl())) {
                return null;
            }
            return localNotificationValue;
        } catch (Exception e) {
            Timber.w(e);
        }
        return createDefaultNotification(username);
    }

}
