package com.melvodor.nakamap.activity.splash;

import android.os.Bundle;
import android.view.MenuItem;

import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.utils.LoginProcessUtils;

/**
 * The way in for a user without an account on this device (path "/login"): sign up or sign in
 * with Twitter, Facebook or a mail address.
 */
public class LoginActivity extends BaseActivity {
    public static final String PATH_LOGIN = "/login";
    private static final String EXTRAS_IS_MODAL = "EXTRAS_IS_MODAL";
    private static final String EXTRAS_CAN_RETURN_BACK_VIEW = "EXTRAS_CAN_RETURN_BACK_VIEW";

    private PathRouterEventReceiver mPathRouterEventReceiver;

    public static void startLoginActivity() {
        startLoginActivity(false, false);
    }

    /**
     * Opened over a screen the user can go on with without an account: it can be closed.
     */
    public static void startLoginActivityModal() {
        startLoginActivity(true, false);
    }

    /**
     * canReturnBackView: back returns to the screen below, and the screen saved to open after
     * the sign-in is dropped.
     */
    public static void startLoginActivity(boolean isModal, boolean canReturnBackView) {
        final Bundle bundle = new Bundle();
        bundle.putString("path", PATH_LOGIN);
        bundle.putBoolean(EXTRAS_IS_MODAL, isModal);
        bundle.putBoolean(EXTRAS_CAN_RETURN_BACK_VIEW, canReturnBackView);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_login);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);

        findViewById(R.id.lobi_login_signup_twitter).setOnClickListener(
                v -> TwitterLoginActivity.startTwitterLoginActivity(this, true));
        findViewById(R.id.lobi_login_signup_facebook).setOnClickListener(
                v -> FacebookLoginActivity.startFacebookLoginActivity(this, true));
        findViewById(R.id.lobi_login_signup_mail).setOnClickListener(
                v -> BaseWebViewActivity.startBaseWebView(LobiUrlFactory.createWebUri("/inapp/signup/password"),
                        getString(R.string.lobi_signup_with_mail), "MAIL_SIGNUP", true));
        findViewById(R.id.lobi_login_signin_twitter).setOnClickListener(
                v -> TwitterLoginActivity.startTwitterLoginActivity(this, false));
        findViewById(R.id.lobi_login_signin_facebook).setOnClickListener(
                v -> FacebookLoginActivity.startFacebookLoginActivity(this, false));
        findViewById(R.id.lobi_login_signin_mail).setOnClickListener(
                v -> BaseWebViewActivity.startBaseWebView(LobiUrlFactory.createWebUri("/inapp/signin/password"),
                        getString(R.string.lobi_login_with_mail), "MAIL_LOGIN", true));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(EXTRAS_IS_MODAL, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without an account there is nothing below the login screen to go back to, so back leaves
     * the app, unless the screen was opened over one.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRAS_CAN_RETURN_BACK_VIEW, false)) {
            LoginProcessUtils.clearLoginCallback();
            finish();
        } else if (getIntent().getBooleanExtra(EXTRAS_IS_MODAL, false)) {
            finish();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onDestroy() {
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
