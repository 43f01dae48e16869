package com.melvodor.nakamap.activity.password;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.melvodor.libnakamap.datastore.RemoveLevel;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.utils.SignOutUtils;

import timber.log.Timber;

/**
 * Shown when the server no longer accepts the account's token (path "/login/invalid_token"): the
 * account is signed out and the user signs in again.
 */
public class InvalidTokenAlertActivity extends BaseActivity {
    public static final String PATH_INVALID_TOKEN = "/login/invalid_token";
    private static final String EXTRAS_MESSAGE = "EXTRAS_MESSAGE";

    private PathRouterEventReceiver mPathRouterEventReceiver;

    /**
     * message is the server's answer, kept for the log.
     */
    public static void showInvalidTokenAlert(String message) {
        final Bundle bundle = new Bundle();
        bundle.putString("path", PATH_INVALID_TOKEN);
        bundle.putString(EXTRAS_MESSAGE, message);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);
        Timber.w("invalid token: %s", getIntent().getStringExtra(EXTRAS_MESSAGE));

        new AlertDialog.Builder(this)
                .setTitle(R.string.lobi_invalid_token_title)
                .setMessage(R.string.lobi_invalid_token_message)
                .setCancelable(false)
                .setPositiveButton(R.string.lobi_ok, (dialog, which) -> {
                    SignOutUtils.stopServices(this);
                    SignOutUtils.resetLoginData(this, RemoveLevel.SWITCH_ACCOUNT);
                    Nakamap.startNakamapForLogin(this);
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
