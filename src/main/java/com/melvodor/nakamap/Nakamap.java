/*
 * Acts as the splash activity that gates app startup. It checks the storage permission and storage
 * state, then either sends the user to login or fetches startup data and opens the main screen or
 * a pending launch link. Other components call the static start helpers, which record where to
 * return (an activity intent, a service intent or a finish flag) so that backToCaller can resume
 * them after startup. The static flag sIsCallStartup, set in startup and cleared by
 * resetStartupFlag, lets startNakamapIfNotStarted skip the splash once startup has run in this
 * process. onResume drives each attempt, so returning from the permission dialogs or the settings
 * screen retries the check, and a receiver registered in onCreate and removed in onDestroy reacts
 * to invalid-token broadcasts.
 */
package com.melvodor.nakamap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.GoogleAdIdRegister;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.activity.password.InvalidTokenAlertActivity;
import com.melvodor.nakamap.activity.splash.LoginActivity;
import com.melvodor.nakamap.application.AppInitializeManager;
import com.melvodor.nakamap.application.NakamapApplication;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.localnotification.LocalNotificationManager;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.pref.GeneralPrefManager;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.IntentUtils;
import com.melvodor.nakamap.utils.LobiRuntimePermission;
import com.melvodor.nakamap.utils.LoginProcessUtils;
import com.melvodor.nakamap.utils.ManifestUtil;
import com.melvodor.nakamap.utils.SettingUtil;
import com.melvodor.nakamap.utils.SignupUtil;
import com.melvodor.nakamap.utils.StartupUtil;
import com.melvodor.nakamap.utils.StorageUtil;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Nakamap extends FragmentActivity {
    private static final String FACEBOOK_SHARE_LINK_ACTION = "com.facebook.application.";
    public static final String EXTRAS_IS_RESTART = "is_restart";
    public static final String EXTRA_FINISH_ACTIVITY = "EXTRA_FINISH_ACTIVITY";
    public static final String EXTRAS_CAN_RETURN_BACK_VIEW = "can_return_back_view";
    private static final long REMOTE_CONFIG_CACHE_EXPIRATION_SECONDS = 60 * 60;
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final int REQUEST_CODE_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private static final String TAG_EXPLAIN_WRITE_EXTERNAL_STORAGE = "TAG_EXPLAIN_WRITE_EXTERNAL_STORAGE";
    private static final String TAG_REQUEST_WRITE_EXTERNAL_STORAGE = "TAG_REQUEST_WRITE_EXTERNAL_STORAGE";
    public static final String EXTRA_BACK_ACTIVITY_INTENT = "EXTRA_BACK_ACTIVITY_INTENT";
    public static final String EXTRA_BACK_SERVICE_INTENT = "EXTRA_BACK_SERVICE_INTENT";

    /**
     * Listens for the API's invalid-token broadcast while this activity exists. It clears all
     * stored navigation paths, then shows the invalid-token alert with the message carried in the
     * broadcast extra. Other actions are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.melvodor.libnakamap.net.API.ACTION_INVALID_TOKEN_ERROR":
                    PathRouter.removeAllThePaths();
                    InvalidTokenAlertActivity.showInvalidTokenAlert(intent.getStringExtra("com.melvodor.libnakamap.net.API.EXTRAS_INVALID_TOKEN_ERROR_MSG"));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * This flag is process-wide and becomes true once startup() has begun. Only resetStartupFlag
     * sets it back, so it stays set after this activity finishes.
     */
    private static boolean sIsCallStartup = false;
    /**
     * Limits the storage-permission explanation to one showing. It is cleared when the explanation
     * is shown and set again only when the user is sent to the system settings screen, so coming
     * back from there asks again.
     */
    private boolean mShouldExplainWriteExternalStorageOnResume = true;

    /**
     * Returns true when startup has already run, telling the caller to carry on. Otherwise it
     * launches the splash and returns false. With isBackToCaller, the caller's own intent is saved
     * so it is reopened afterwards, and the caller is finished. Without it, the splash is only
     * told to finish itself once startup is done, and the caller is left running.
     */
    public static boolean startNakamapIfNotStarted(Activity activity, boolean isBackToCaller) {
        if (sIsCallStartup) {
            return true;

        } else {
            if (isBackToCaller) {
                startNakamapForStartup(activity);

            } else {
                Intent intent = new Intent(activity, Nakamap.class);
                intent.putExtra(EXTRA_FINISH_ACTIVITY, true);
                activity.startActivity(intent);
            }
            return false;
        }
    }

    /**
     * In this service variant, the service intent is handed to the splash so it can restart the
     * service after startup, and the service stops itself in the meantime.
     */
    public static boolean startNakamapIfNotStarted(Service service, Intent serviceIntent) {
        if (sIsCallStartup) {
            return true;

        } else {
            startNakamapForStartup(service, serviceIntent);
            return false;
        }
    }

    /**
     * Restarts the splash in a fresh task and finishes the calling activity; no return target is
     * stored.
     */
    public static void startNakamapForLogin(Activity activity) {
        PathRouter.removeAllThePaths();
        activity.startActivity(createStartNakamapIntent(activity));
        activity.finish();
    }

    /**
     * Launches the same way as startNakamap. No return target or finish flag is passed, so after
     * startup the splash goes on to login or the group list.
     */
    public static void startNakamapAfterSignIn(Context context) {
        PathRouter.removeAllThePaths();
        Intent intent = new Intent(context, Nakamap.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void startNakamap(Context context) {
        PathRouter.removeAllThePaths();
        Intent intent = new Intent(context, Nakamap.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void startNakamapForStartup(Activity activity) {
        Intent intent = createStartNakamapIntent(activity);

        // The caller's own launch intent is reused as the return target. Its action is cleared and
        // its component pinned to the caller, so backToCaller restarts that exact activity. The
        // caller's intent object is changed in place.
        Intent backIntent = activity.getIntent();
        backIntent.setAction(null);
        backIntent.setComponent(activity.getComponentName());
        intent.putExtra(EXTRA_BACK_ACTIVITY_INTENT, backIntent);

        activity.startActivity(intent);
        activity.finish();
    }

    private static void startNakamapForStartup(Service service, Intent serviceIntent) {
        Intent intent = createStartNakamapIntent(service);
        intent.putExtra(EXTRA_BACK_SERVICE_INTENT, serviceIntent);

        service.startActivity(intent);
        service.stopSelf();
    }

    private static Intent createStartNakamapIntent(Context context) {
        Intent intent = new Intent(context, Nakamap.class);
        // NEW_TASK with CLEAR_TASK replaces whatever task holds the splash, so it starts as the
        // only activity in its task. NEW_TASK is also needed when starting from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static void resetStartupFlag() {
        sIsCallStartup = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restart request re-initialises the HTTP endpoint once. The extra is removed so later
        // reads of this intent in the activity do not see it again.
        if (getIntent().getBooleanExtra(EXTRAS_IS_RESTART, false)) {
            getIntent().removeExtra(EXTRAS_IS_RESTART);
            AppInitializeManager.initHttpEndpoint(getApplication(), false);
        }
        setContentView(R.layout.lobi_splash);

        ManifestUtil.checkAppSignatures(this);

        if (getIntent().getBooleanExtra(EXTRAS_CAN_RETURN_BACK_VIEW, false)) {
            LoginProcessUtils.clearLoginCallback();
        }

        NakamapBroadcastManager.registerLocalReceiver(this,
                mReceiver, "com.melvodor.libnakamap.net.API.ACTION_INVALID_TOKEN_ERROR");

        handleFacebookIntent();
    }

    private void handleFacebookIntent() {
        // Share links are handled only for a signed-in user. Otherwise the intent falls through to
        // the normal startup in onResume.
        if (!AccountDatastore.hasDefaultToken()) {
            return;
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        // The expected action is the fixed prefix followed by the Facebook app id string resource.
        // A link the app's own schemes can parse runs its action, and any other link is opened as
        // a plain URI. The splash finishes in both cases, even when the intent carried no data.
        if ((FACEBOOK_SHARE_LINK_ACTION + getString(R.string.facebook_app_id)).equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                CustomHttpScheme scheme = CustomHttpSchemeFactory.parseScheme(uri);
                if (scheme != null) {
                    scheme.doAction(this);
                } else {
                    IntentUtils.startActivitySafely(this, uri.toString());
                }
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-runs the permission and storage checks. This is how startup continues
        // after the permission prompt or the settings screen returns.
        startupWithCheck();
    }

    @Override
    protected void onDestroy() {
        NakamapBroadcastManager.unregisterLocalReceiver(this, mReceiver);
        super.onDestroy();
    }

    private void startupWithCheck() {
        // Without the permission, startup waits. The explanation dialog is shown once, and later
        // resumes just return until the permission result or a settings visit resets the flag.
        if (!hasPermissionWriteExternalStorage()) {
            if (mShouldExplainWriteExternalStorageOnResume) {
                explainWriteExternalStorage();
            }
            return;
        }

        // Records in preferences that the permission is granted, before storage is checked.
        GeneralPrefManager.setIsPermit(getApplicationContext(), true);

        // True means no storage problem. Otherwise an alert is shown, and startup runs only when
        // the alert is dismissed with OK.
        if (showAlertDialogIfHasStorageProblems()) {
            startup();
        }
    }

    private void startup() {
        Timber.d("call startup()");
        // The flag is set before any branching. From now on, callers of startNakamapIfNotStarted
        // proceed directly, even if this startup later fails.
        sIsCallStartup = true;
        LocalNotificationManager.resetDisplayedNotification();

        // In the login branch, a pending launch link always goes to login; otherwise login opens
        // only when there is no caller to return to. In the signed-in branch, the main account is
        // switched in, then the startup API is called. Its callback opens either the launch-link
        // flow or, when no caller is waiting, the group list.
        boolean isNeedLogin = !AccountDatastore.hasDefaultToken();
        boolean hasIntentScheme = getIntentScheme() != null;
        if (isNeedLogin) {
            if (hasIntentScheme) {
                startLoginActivity();

            } else if (!backToCaller()) {
                startLoginActivity();
            }

        } else {
            AccountUtils.changeMainAccount(this);

            GetStartupCallback getStartupCallback = null;
            if (hasIntentScheme) {
                getStartupCallback = new GetStartupCallback(this) {
                    @Override
                    void launchActivity() {
                        startReferrerLaunchHook();
                    }

                    @Override
                    protected void launchActivityWithNoUser() {
                        startReferrerLaunchHook();
                    }
                };

            } else {
                getStartupCallback = new GetStartupCallback(this) {
                    @Override
                    void launchActivity() {
                        if (!backToCaller()) {
                            endStartupAndToGroupList();
                        }
                    }
                };
            }

            requestGetStartUp(getStartupCallback);
        }

        // Runs on every startup, whatever the login state. The ad id is sent to the server only
        // when it is non-empty, differs from the stored value, and the register reports it was not
        // saved; otherwise it is just saved locally. For example, stored "a", fetched "b" and
        // isSaved false sends "b", while fetched "a" only saves.
        GoogleAdIdRegister.getInstance().registerGoogleAdId(new GoogleAdIdRegister.GetGoogleAdIdCallBack() {
            @Override
            public void onSuccess(String adId, boolean isSaved) {
                String remoteAdId = TransactionDatastore.getValue("ADVERTISING_ID", "");
                final boolean needServerUpdate = !TextUtils.equals(remoteAdId, adId) && !TextUtils.isEmpty(adId);
                Timber.d("Remote AdId: %s, Latest AdId: %s", remoteAdId, adId);
                if (needServerUpdate && !isSaved) {
                    GoogleAdIdRegister.getInstance().sendServerGoogleAdId(Objects.requireNonNull(adId));
                } else {
                    GoogleAdIdRegister.getInstance().saveGoogleAdId(adId);
                }
            }

            @Override
            public void onError(Exception e) {
                AnalyticsUtil.sendIrregularEvent("[ADID GET FAILURE]");
            }
        });


        // Remote config values are fetched again at most once per hour (60 × 60 = 3600 seconds)
        // and activated when a fetch completes. Neither call is awaited, so startup does not wait
        // on them.
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(REMOTE_CONFIG_CACHE_EXPIRATION_SECONDS)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        firebaseRemoteConfig.fetchAndActivate();
    }

    /**
     * Returns true when the SD card is available and space remains. Otherwise it shows a
     * non-cancelable alert naming the first problem found and returns false. Pressing OK calls
     * startup() directly, so the app continues with some features not working.
     */
    private boolean showAlertDialogIfHasStorageProblems() {
        final int messageId;
        if (!StorageUtil.isSdcardAvailable()) {
            messageId = R.string.lobi_alert_no_sd_card;

        } else if (!StorageUtil.isLeftAvailableStorageSplace()) {
            messageId = R.string.lobi_alert_no_strage_left_space;

        } else {
            return true;
        }

        new AlertDialog.Builder(this)
                .setTitle(messageId)
                .setMessage(R.string.lobi_not_work_some_features)
                .setPositiveButton(R.string.lobi_ok, (dialog, which) -> startup())
                .setCancelable(false)
                .create().show();

        return false;
    }

    private void requestGetStartUp(GetStartupCallback getStartupCallback) {
        Timber.d("call requestGetStartUp(GetStartupCallback)");
        // Reads the stored last fetch time for the ad version, with 0 when none is stored. It is
        // sent as last_accessed_epoch along with the app version, the platform and the default
        // user's token.
        final long lastFetchedAt = TransactionDatastore.getKKValue("AD_VERSION", "LAST_FETCHED_AT", (long) 0);

        Map<String, String> parameter = new HashMap<>();
        parameter.put("version", AppUtil.getAppVersionName());
        parameter.put("platform", "android");
        parameter.put("last_accessed_epoch", String.valueOf(lastFetchedAt));
        parameter.put("fields", "user/premium");
        APIUtil.setUserToken(parameter, AccountDatastore.getDefaultUser());
        API.getStartup(parameter, getStartupCallback);
    }

    /**
     * Checks both saved return targets and the finish flag, and more than one can apply. For
     * example, an activity intent plus the finish flag starts the activity and still reports true.
     * A return intent is followed only when it resolves to a component the app accepts as its own
     * package. Whenever anything applies, the splash finishes.
     */
    private boolean backToCaller() {
        Timber.d("call backToCaller()");

        boolean isBackCalled = false;
        Intent activityIntent = getIntent().getParcelableExtra(EXTRA_BACK_ACTIVITY_INTENT);
        if (activityIntent != null && NakamapApplication.isLobiPackage(activityIntent.resolveActivity(getPackageManager()))) {
            Timber.d("backToCaller() is back to the Activity. intent: " + activityIntent.toString());
            startActivity(activityIntent);
            isBackCalled = true;
        }
        Intent serviceIntent = getIntent().getParcelableExtra(EXTRA_BACK_SERVICE_INTENT);
        if (serviceIntent != null && NakamapApplication.isLobiPackage(serviceIntent.resolveActivity(getPackageManager()))) {
            Timber.d("backToCaller() is back to the Service. intent: " + serviceIntent.toString());
            startService(serviceIntent);
            isBackCalled = true;
        }

        boolean isFinishActivity = getIntent().getBooleanExtra(EXTRA_FINISH_ACTIVITY, false);
        if (isFinishActivity) {
            Timber.d("backToCaller() is not back nowhere.");
            isBackCalled = true;
        }

        if (isBackCalled) {
            finish();
        }

        return isBackCalled;
    }

    /**
     * Marks the game-top highlight for the next visit. Then, on a single background thread, it
     * waits one second before clearing paths, opening login and finishing this activity. An
     * interrupted sleep is ignored and the rest still runs. shutdown lets the queued task finish
     * before the thread is released.
     */
    private void startLoginActivity() {
        GeneralPrefManager.setIsNeedGametopHighlight(getApplicationContext(), true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ignore) {
            }
            PathRouter.removeAllThePaths();
            LoginActivity.startLoginActivity();
            finish();
        });
        executor.shutdown();
    }

    /**
     * Used when a launch link is pending. If SignupUtil reports no launch hook, the group list
     * opens instead. The splash finishes in both cases.
     */
    private void startReferrerLaunchHook() {
        Timber.d("call startReferrerLaunchHook()");
        if (!SignupUtil.hasLaunchHook(Nakamap.this)) {
            endStartupAndToGroupList();
        }
        finish();
    }

    /**
     * Base callback for the startup request. A response that StartupUtil accepts leads to
     * launchActivity. On error it falls back to cached startup data and a refresh of the user
     * list, and shows the fatal startup dialog only when the cache cannot be restored. Subclasses
     * decide what launchActivity opens, and launchActivityWithNoUser defaults to login.
     */
    private abstract class GetStartupCallback extends LobiAPICallback<APIRes.GetStartup> {
        GetStartupCallback(Context context) {
            super(context, false);
        }

        @Override
        public void onResponse(APIRes.GetStartup response) {
            super.onResponse(response);
            if (StartupUtil.onStartup(Nakamap.this, response)) {
                launchActivity();
            }
        }

        @Override
        protected void onPostError() {
            super.onPostError();
            onError();
        }

        private void onError() {
            // Runs on the UI thread because both branches may show a dialog or start activities.
            runOnUiThread(() -> {
                if (StartupUtil.restoreFromCache()) {
                    updateUserData();

                } else {
                    finishApp();
                }
            });
        }

        private void updateUserData() {
            UserValue mainUser = AccountDatastore.getDefaultUser();
            Timber.v("default User: " + mainUser);

            // With a cached user token, the user list is refreshed, and the next screen opens
            // whether that request succeeds or fails. Without a token, launchActivityWithNoUser
            // runs instead.
            if (mainUser != null && !TextUtils.isEmpty(mainUser.getToken())) {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("token", mainUser.getToken());
                API.getMeUsers(parameter, new LobiAPICallback<APIRes.GetMeUsers>(getContext(), false) {
                    @Override
                    public void onResponse(APIRes.GetMeUsers response) {
                        super.onResponse(response);

                        // On success, the main uid and the user list are replaced, and the refresh
                        // time is stored in milliseconds before launching.
                        UserValue.setMainUid(response.users);
                        AccountDatastore.setUsers(response.users);
                        AccountDatastore.setKKValue("UPDATE_AT", "GET_ME_USERS", System.currentTimeMillis());
                        GetStartupCallback.this.launchActivity();
                    }

                    @Override
                    protected void onPostError() {
                        super.onPostError();
                        GetStartupCallback.this.launchActivity();
                    }
                });

            } else {
                launchActivityWithNoUser();
            }
        }

        protected void launchActivityWithNoUser() {
            startLoginActivity();
        }

        /**
         * The startup error dialog's OK button finishes the splash. Cancelling the dialog, or the
         * other buttons, does nothing more, so the splash stays on screen.
         */
        private void finishApp() {
            ConfirmDialogFragment.build(Nakamap.this)
                    .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_STARTUP_ERROR)
                    .setMessage(R.string.lobi_startup_error)
                    .setCancelable(true)
                    .setPositive(R.string.lobi_ok)
                    .setListener(new ConfirmDialogFragment.OnClickListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which, Bundle option) {
                            Nakamap.this.finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which, Bundle option) {

                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, int which, Bundle option) {

                        }
                    })
                    .showOnce();
        }

        abstract void launchActivity();
    }

    private IntentScheme getIntentScheme() {
        // The launch link is a stored URI string. An empty or missing value means no pending link;
        // otherwise the result is whatever IntentSchemeFactory parses from it.
        String uri = (String) AccountDatastore.getKKValue("LAUNCH_HOOK", "uri");
        return !TextUtils.isEmpty(uri) ? IntentSchemeFactory.parseScheme(Uri.parse(uri)) : null;
    }

    /**
     * Switches back to the default user and clears the saved path before opening the root screen,
     * so navigation starts fresh.
     */
    private void endStartupAndToGroupList() {
        Timber.d("call endStartupAndToGroupList()");
        AccountRepository.switchUserToDefault();
        PathRouter.clearPath();
        RootActivity.startRootActivity(Nakamap.this);
    }

    private boolean hasPermissionWriteExternalStorage() {
        return ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears the flag first so later resumes do not show the explanation again. The dialog is
     * skipped while either permission dialog fragment is already present, for example after a
     * recreation restored it. Grant opens the OS permission prompt, and Finish closes all app
     * tasks.
     */
    private void explainWriteExternalStorage() {
        mShouldExplainWriteExternalStorageOnResume = false;
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_EXPLAIN_WRITE_EXTERNAL_STORAGE) == null
                && fm.findFragmentByTag(TAG_REQUEST_WRITE_EXTERNAL_STORAGE) == null) {
            ConfirmDialogFragment.build(this)
                    .setFragmentTag(TAG_EXPLAIN_WRITE_EXTERNAL_STORAGE)
                    .setTitle(R.string.lobi_request_permission_dialog_title)
                    .setMessage(R.string.lobi_request_storage_permission_dialog_message)
                    .setPositive(R.string.lobi_request_permission_dialog_grant)
                    .setNegative(R.string.lobi_request_permission_dialog_finish)
                    .setCancelable(false)
                    .setListener(new ConfirmDialogFragment.OnClickListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which, Bundle option) {
                            LobiRuntimePermission.sendEventLog("Startup blocking dialog", "Grant");
                            requestWriteExternalStorageWithOsDialog();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which, Bundle option) {
                            finishAppWithFailRequestPermission();
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, int which, Bundle option) {

                        }
                    })
                    .showOnce();
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult with request code 0.
     */
    private void requestWriteExternalStorageWithOsDialog() {
        ActivityCompat.requestPermissions(this, new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Shown when the OS will no longer prompt. Opening settings sets the explanation flag again,
     * so on return onResume checks once more and, if the permission is still denied, shows the
     * explanation again.
     */
    private void requestWriteExternalStorageWithAppDialog() {
        ConfirmDialogFragment.build(this)
                .setFragmentTag(TAG_REQUEST_WRITE_EXTERNAL_STORAGE)
                .setTitle(R.string.lobi_request_permission_dialog_title)
                .setMessage(R.string.lobi_request_storage_permission_dialog_message_never)
                .setPositive(R.string.lobi_request_permission_dialog_setting)
                .setNegative(R.string.lobi_request_permission_dialog_finish)
                .setCancelable(false)
                .setListener(new ConfirmDialogFragment.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which, Bundle option) {
                        mShouldExplainWriteExternalStorageOnResume = true;
                        SettingUtil.startSystemApplicationDetailsSettings(Nakamap.this);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which, Bundle option) {
                        finishAppWithFailRequestPermission();
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, int which, Bundle option) {

                    }
                })
                .showOnce();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Granted reruns the full check here only when already resumed; otherwise onResume
            // runs it. A pending rationale means the OS can still ask, so it
            // asks again; otherwise the in-app dialog points to the settings screen.
            if (hasPermissionWriteExternalStorage()) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startupWithCheck();
                }
                return;
            }
            if (shouldShowRequestPermissionRationale(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                requestWriteExternalStorageWithOsDialog();

            } else {
                requestWriteExternalStorageWithAppDialog();
            }
        }
    }

    /**
     * Logs the denial, then finishes and removes every task of this app, which ends the app rather
     * than just this activity.
     */
    private void finishAppWithFailRequestPermission() {
        LobiRuntimePermission.sendEventLog("Startup blocking dialog", "Denied");
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();
        for (ActivityManager.AppTask appTask : appTasks) {
            appTask.finishAndRemoveTask();
        }
    }
}
