/*
 * Drives a Facebook login through the SDK's shared LoginManager and turns its three outcomes into
 * SNSInterface.Callback calls on the activity given to the constructor. startAuth first registers
 * the listener with this instance's CallbackManager and only then starts the login.
 */
package com.melvodor.nakamap.contacts.facebook;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melvodor.nakamap.contacts.SNSInterface;

import java.util.Collections;

/**
 * Signs the user in with Facebook through the Facebook SDK. The outcome goes to the activity when
 * it is an SNSInterface.Callback; on success the SDK holds the access token.
 */
public class FacebookService implements SNSInterface {
    private final Activity mActivity;
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    public FacebookService(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void startAuth(StartActivityForResultInterface starter) {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The LoginResult is dropped, and the caller gets null as its Void result.
                getCallback().onSuccess(null);
            }

            @Override
            public void onCancel() {
                // A cancel is reported with code 0, the same code as a real failure, so only the
                // message tells the two apart.
                getCallback().onError(0, "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                getCallback().onError(0, error.getMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Collections.singletonList("public_profile"));
    }

    @SuppressWarnings("unchecked")
    private Callback<Void> getCallback() {
        // The check runs on each outcome. An activity without the interface gets a callback that
        // does nothing, instead of a ClassCastException.
        if (mActivity instanceof Callback) {
            return (Callback<Void>) mActivity;
        }
        return new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(int code, String message) {
            }
        };
    }
}
