/*
 * Sets up the process on start: it initializes the ad and leak-detection libraries, registers a
 * lifecycle callback object, and may bring the main Nakamap activity back. That callback object
 * reports foreground and background moves to this class and to the review manager. Analytics
 * trackers are created lazily, one per TrackerName, and cached. The class also holds per-process
 * session values (the game return scheme and icon URL, the bind token and client id pair, and a
 * foreground flag). Other components reach these through getApplication(Context), and since they
 * live only in memory they are lost when the process ends.
 */
package com.melvodor.nakamap.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.review.SuggestReviewManager;
import com.melvodor.nakamap.pref.GeneralPrefManager;
import com.melvodor.nakamap.reward.fan.AudienceNetworkInitializeHelper;
import com.melvodor.nakamap.utils.LobiRuntimePermission;
import com.melvodor.nakamap.voice.VoiceChatService;
import com.squareup.leakcanary.LeakCanary;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class NakamapApplication extends MultiDexApplication
        implements LobiActivityLifecycleCallbacks.OnMoveApplicationListener {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Property id handed to newTracker for APP_TRACKER only; the other tracker names are
     * configured from XML resources.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";
    /**
     * Filled and read only inside getTracker, so its synchronized lock guards every access.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * setGameBackSchme stores null in place of a null or empty scheme, so readers need only test
     * for null.
     */
    private String mGameBackScheme;
    private String mGameBackButtonIconUrl;

    /**
     * setBindData sets the token and client id together or not at all, and clearBindData resets
     * both together.
     */
    private String mBindToken;
    private String mBindClientId;
    /**
     * Written by the move callbacks and read by the static isOnForeground; it stays false until
     * the first onMoveForeground.
     */
    private boolean mIsOnForeground;

    // Public APIs
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Each name gets one tracker: APP_TRACKER from PROPERTY_ID, GLOBAL_TRACKER from its XML
        // resource, and any other name from the ecommerce XML. Later calls return the cached
        // instance, and the method lock stops two threads from building duplicates.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            // Advertising id collection is switched on for every tracker built here.
            tracker.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, tracker);

        }

        return mTrackers.get(trackerId);
    }

    /**
     * Registered in onCreate, so listeners hear only of moves that happen after that point.
     */
    final LobiActivityLifecycleCallbacks mCallbacks = new LobiActivityLifecycleCallbacks();

    public LobiActivityLifecycleCallbacks getCallbacks() {
        return mCallbacks;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Runs before the LeakCanary process check, so the ad network is initialized even in the
        // heap-analyzer process.
        AudienceNetworkInitializeHelper.initialize(this);

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        LeakCanary.install(this);

        // Both listeners are added before the callbacks are registered, so neither misses the
        // first move.
        mCallbacks.addOnMoveApplicationListener(this);
        mCallbacks.addOnMoveApplicationListener(SuggestReviewManager.getInstance(this));

        registerActivityLifecycleCallbacks(mCallbacks);

        AppInitializeManager.initForApplicationCreate(this, false);

        // Nakamap is relaunched only when checkRequiredPermissions returns false and isPermit
        // returns true.
        if (!LobiRuntimePermission.checkRequiredPermissions(this)) {
            if (GeneralPrefManager.isPermit(this)) {
                launchNakamap();
            }
        }
    }

    private void launchNakamap() {
        // Becomes true when any task has Nakamap as its top or base activity; in that case no new
        // activity is started.
        boolean launchRequired = false;
        // Force Task
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTaskList = manager.getAppTasks();
        // Every other task of the app is finished and removed. For example, with task A based on
        // Nakamap and task B showing something else, B is removed, A is kept, and nothing new
        // starts.
        for (ActivityManager.AppTask appTask : appTaskList) {
            ComponentName cnTop = appTask.getTaskInfo().topActivity;
            ComponentName cnBase = appTask.getTaskInfo().baseActivity;
            if ((cnTop != null && cnTop.getClassName().equals(Nakamap.class.getName())) ||
                    (cnBase != null && cnBase.getClassName().equals(Nakamap.class.getName()))) {
                launchRequired = true;
                continue;
            }
            appTask.finishAndRemoveTask();
        }

        // With no Nakamap task left, it is started in a fresh task; CLEAR_TASK empties whatever
        // that task held, and NO_ANIMATION hides the switch.
        if (!launchRequired) {
            Intent intent = new Intent(this, Nakamap.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void foregroundActivity(Activity activity) {

    }

    @Override
    public void onMoveForeground() {
        mIsOnForeground = true;
        // On each return to the foreground, VoiceChatService is asked to stop if its group was
        // removed.
        VoiceChatService.stopServiceIfGroupRemoved(this);
    }

    @Override
    public void onMoveBackground() {
        mIsOnForeground = false;
    }

    /**
     * A null component gives false; otherwise the package name must equal the app's own package id
     * exactly.
     */
    public static boolean isLobiPackage(ComponentName componentName) {
        Timber.d("componentName: " + componentName);
        return componentName != null && isLobiPackage(componentName.getPackageName());
    }

    private static boolean isLobiPackage(String packageName) {
        Timber.d("packageName: " + packageName);
        return "com.melvodor.nakamap".equals(packageName);
    }

    public String getGameBackScheme(){
        return mGameBackScheme;
    }
    public void setGameBackSchme(String scheme){
        if(TextUtils.isEmpty(scheme)){
            mGameBackScheme = null;
        }else {
            mGameBackScheme = scheme;
        }
    }
    public String getGameBackButtonIconUrl(){
        return mGameBackButtonIconUrl;
    }
    public void setGameBackButtonIconUrl(String iconUrl){
        mGameBackButtonIconUrl = iconUrl;
    }
    public void setBindData(String bindToken, String bindClientId){
        // Both values must be non-empty; otherwise the call is ignored and the earlier pair stays.
        if(!(TextUtils.isEmpty(bindToken) || TextUtils.isEmpty(bindClientId))) {
            mBindToken = bindToken;
            mBindClientId = bindClientId;
        }
    }

    public void clearBindData() {
        mBindToken = null;
        mBindClientId = null;
    }

    public String getBindClientId() {
        return mBindClientId;
    }

    public String getBindToken() {
        return mBindToken;
    }

    /**
     * Returns null for a null context. Otherwise it casts the application context, which requires
     * this class to be the app's Application.
     */
    public static NakamapApplication getApplication(Context context) {
        return context != null ? (NakamapApplication) context.getApplicationContext() : null;
    }

    /**
     * False for a null context and before the first foreground move.
     */
    public static boolean isOnForeground(Context context) {
        NakamapApplication application = NakamapApplication.getApplication(context);
        return application != null && application.mIsOnForeground;
    }
}
