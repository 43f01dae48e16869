package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.RemoveLevel;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APISync;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.profile.SignupProfileEditActivity;
import com.melvodor.nakamap.application.NakamapApplication;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * What follows a sign-up or sign-in with a token: startup for the new account, then the screen
 * the sign-in leads to (a launch hook, the profile of a new user, the app that asked for the
 * sign-in, or the root screen).
 */
public class SignupUtil {

    /**
     * Runs the launch hook stored before the sign-in, once. False when none is stored.
     */
    public static boolean hasLaunchHook(Activity activity) {
        final String uri = (String) AccountDatastore.getKKValue("LAUNCH_HOOK", "uri");
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        AccountDatastore.setKKValue("LAUNCH_HOOK", "uri", null);
        final IntentScheme scheme = IntentSchemeFactory.parseScheme(Uri.parse(uri));
        if (scheme == null) {
            return false;
        }
        scheme.doAction(activity, false);
        return true;
    }

    /**
     * When another app asked for the sign-in (its bind token is held), the sign-in ends on the
     * screen that hands the account back to it.
     */
    public static boolean checkBindSDK(Activity activity, boolean isSignUp) {
        final NakamapApplication application = NakamapApplication.getApplication(activity);
        if (TextUtils.isEmpty(application.getBindToken())) {
            return false;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("path", "/share_bind_app");
        bundle.putBoolean("EXTRA_IS_SIGN_UP", isSignUp);
        PathRouter.startPath(bundle);
        activity.finish();
        return true;
    }

    public static void sendSNSSignInAnalytics(String service, boolean isNew) {
        Answers.getInstance().logCustom(new CustomEvent(isNew ? "Sign Up" : "Sign In")
                .putCustomAttribute("Service", service));
    }

    /**
     * Runs on the API's worker thread: startup is called synchronously.
     */
    public static void login(Activity activity, String service, String token, boolean isNew) {
        SignOutUtils.resetLoginData(activity, RemoveLevel.SWITCH_ACCOUNT);
        sendSNSSignInAnalytics(service, isNew);
        if (isNew) {
            TutorialUtil.resetIsShownForNewUser();
        } else {
            TutorialUtil.setIsShown("JOIN_RECOMMEND_GROUPS_DIALOG_SHOWN");
        }

        final Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", AppUtil.getAppVersionName());
        params.put("platform", "android");
        params.put("last_accessed_epoch", String.valueOf(TransactionDatastore.getKKValue("AD_VERSION", "LAST_FETCHED_AT", 0L)));
        final APIRes.GetStartup startup;
        try {
            startup = APISync.getStartup(params);
        } catch (APISync.APISyncException e) {
            Timber.w(e);
            activity.runOnUiThread(() -> Toast.makeText(activity, R.string.lobi_startup_error, Toast.LENGTH_SHORT).show());
            return;
        }
        if (!StartupUtil.onStartup(activity, startup)) {
            return;
        }
        final UserValue user = AccountDatastore.getDefaultUser();
        StartupUtil.onLogin(service, user, null);

        if (hasLaunchHook(activity)) {
            return;
        }
        if (isNew) {
            SignupProfileEditActivity.startSignupProfileEdit(user);
        } else if (!checkBindSDK(activity, false)) {
            Nakamap.startNakamapAfterSignIn(activity);
        }
        activity.finish();
    }

    /**
     * The answer to a sign-up through a service: a new account.
     */
    public static class SNSSignupHandler extends LobiAPICallback<APIRes.PostSignup> {
        private final Activity mActivity;
        private final String mService;

        public SNSSignupHandler(Activity activity, String service) {
            super(activity);
            mActivity = activity;
            mService = service;
        }

        @Override
        public void onResponse(APIRes.PostSignup response) {
            super.onResponse(response);
            login(mActivity, mService, response.user.getToken(), true);
        }

        @Override
        protected void onPostError() {
            super.onPostError();
            mActivity.finish();
        }
    }

    /**
     * The answer to a sign-in through a service: an account that signed up before.
     */
    public static class SNSSigninHandler extends LobiAPICallback<APIRes.PostSignin> {
        private final Activity mActivity;
        private final String mService;

        public SNSSigninHandler(Activity activity, String service) {
            super(activity);
            mActivity = activity;
            mService = service;
        }

        @Override
        public void onResponse(APIRes.PostSignin response) {
            super.onResponse(response);
            login(mActivity, mService, response.user.getToken(), false);
        }

        @Override
        protected void onPostError() {
            super.onPostError();
            mActivity.finish();
        }
    }
}
