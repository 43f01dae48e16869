/*
 * Runs a Facebook sign-up or sign-in: on creation the activity starts Facebook authentication, and
 * when postSignUp or postSignIn runs it reads the current access token, rejects an empty one,
 * fetches the device UUID asynchronously and posts the token and UUID to the server. Responses go
 * to the shared SNS handlers tagged "facebook".
 */
package com.melvodor.nakamap.activity.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.builder.PostSignInParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.contacts.SNSInterface;
import com.melvodor.nakamap.contacts.facebook.FacebookService;
import com.melvodor.nakamap.utils.DeviceUUID;
import com.melvodor.nakamap.utils.SignupUtil;

public class FacebookLoginActivity extends SNSLoginActivity implements SNSInterface.StartActivityForResultInterface {

    public static final String PATH_LOGIN_FACEBOOK = "/login/facebook";

    /**
     * Launches through PathRouter rather than an Intent, so no Context is needed; the bundle
     * carries the path constant under "path" plus the same sign-up flag the Context overload puts
     * in its Intent.
     */
    public static void startFacebookLoginActivity(boolean isSignUp) {
        final Bundle bundle = new Bundle();
        bundle.putString("path", PATH_LOGIN_FACEBOOK);
        bundle.putBoolean("EXTRA_IS_SIGN_UP", isSignUp);
        PathRouter.startPath(bundle);
    }

    public static void startFacebookLoginActivity(Context context, boolean isSignUp) {
        context.startActivity(
            new Intent(context, FacebookLoginActivity.class)
                .putExtra("EXTRA_IS_SIGN_UP", isSignUp)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookService service = new FacebookService(this);
        // Passing this activity lets the service launch the Facebook login for a result through
        // the StartActivityForResultInterface this class implements.
        service.startAuth(this);
    }

    @Override
    protected void postSignUp() {
        // Kept as a final local so the UUID callback sends exactly the token that checkToken
        // validated.
        final String token = AccessToken.getCurrentAccessToken().getToken();
        if (!checkToken(token)) {
            return;
        }
        saveLoginType();
        // The request waits for the UUID callback, so the login type is saved before anything is
        // sent.
        DeviceUUID.getUUID(this, new DeviceUUID.OnGetUUID() {
            @Override
            public void onGetUUID(String udid) {
                API.postSignup(PostSignUpParamsBuilder.of(0, udid)
                    .accessToken(token)
                    .build(), new SignupUtil.SNSSignupHandler(FacebookLoginActivity.this, "facebook"));
            }
        });
    }

    @Override
    protected void postSignIn() {
        final String token = AccessToken.getCurrentAccessToken().getToken();
        if (!checkToken(token)) {
            return;
        }
        saveLoginType();
        DeviceUUID.getUUID(this, new DeviceUUID.OnGetUUID() {
            @Override
            public void onGetUUID(String udid) {
                API.postSignin(PostSignInParamsBuilder.of(0, udid)
                    .accessToken(token)
                    .build(), new SignupUtil.SNSSigninHandler(FacebookLoginActivity.this, "facebook"));
            }
        });
    }

    @Override
    protected void finishWithFailLogin() {
        Toast.makeText(this, R.string.lobi_facebook_signin, Toast.LENGTH_SHORT).show();
        super.finishWithFailLogin();
    }

    /**
     * Returns true for a non-empty token; for null or "" it logs to Crashlytics, shows the sign-in
     * toast, finishes the activity and returns false, so callers must stop on false.
     */
    protected boolean checkToken(String token) {
        if (TextUtils.isEmpty(token)) {
            Crashlytics.logException(new NakamapException.Error("AccessToken is Empty."));
            Toast.makeText(this, R.string.lobi_facebook_signin, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        return true;
    }

    @Override
    protected String getLoginType() {
        return "facebook";
    }
}
