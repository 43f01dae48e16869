package com.melvodor.nakamap.activity.splash;

import android.os.Bundle;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.contacts.SNSInterface;

/**
 * Sign-up or sign-in through a sign-in service: once the service has signed the user in, the
 * subclass asks the API for the account ("EXTRA_IS_SIGN_UP" tells which).
 */
public abstract class SNSLoginActivity extends BaseActivity implements SNSInterface.Callback<Void> {

    private PathRouterEventReceiver mPathRouterEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);
    }

    @Override
    public void onSuccess(Void result) {
        if (getIntent().getBooleanExtra("EXTRA_IS_SIGN_UP", false)) {
            postSignUp();
        } else {
            postSignIn();
        }
    }

    /**
     * The user cancelled or the service failed: back to the login screen.
     */
    @Override
    public void onError(int code, String message) {
        finishWithFailLogin();
    }

    protected abstract void postSignUp();

    protected abstract void postSignIn();

    protected abstract String getLoginType();

    /**
     * Remembers which service the account signs in with.
     */
    protected void saveLoginType() {
        AccountDatastore.setKKValue("LOGIN", "TYPE", getLoginType());
    }

    protected void finishWithFailLogin() {
        finish();
    }

    @Override
    protected void onDestroy() {
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
