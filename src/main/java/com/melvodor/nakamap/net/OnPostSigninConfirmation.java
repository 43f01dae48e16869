package com.melvodor.nakamap.net;

import android.app.Activity;

import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.nakamap.utils.SignupUtil;

/**
 * The answer to the in-WebView mail sign-in (and sign-up): the account's token, then the same
 * steps as any other sign-in.
 */
public class OnPostSigninConfirmation extends LobiAPICallback<APIRes.PostSigninConfirmation> {

    public enum PostSigninState {
        SIGNIN
    }

    private final Activity mActivity;

    public OnPostSigninConfirmation(Activity activity, PostSigninState state) {
        super(activity, false);
        mActivity = activity;
    }

    @Override
    public void onResponse(APIRes.PostSigninConfirmation response) {
        super.onResponse(response);
        SignupUtil.login(mActivity, "mail", response.user.getToken(), response.isNew);
    }
}
