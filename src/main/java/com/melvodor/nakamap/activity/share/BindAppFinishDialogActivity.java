/*
 * Shows a message that sign-in or sign-up has finished, then sends the user back to the app that
 * started the binding. The OK button and cancelling the dialog both run backToApp. It reads the
 * client id kept by the application, clears the bind data, opens the app's scheme and finishes.
 * The activity sets no layout; the dialog is its only content.
 */
package com.melvodor.nakamap.activity.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.application.NakamapApplication;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.utils.IntentUtils;

/**
 * Ends a sign-in (or sign-up, extra "EXTRA_IS_SIGN_UP") that another app asked for: tells the
 * user, then goes back to that app by its scheme and forgets the request.
 */
public class BindAppFinishDialogActivity extends BaseActivity {
    public static final String EXTRA_IS_SIGN_UP = "EXTRA_IS_SIGN_UP";

    private PathRouterEventReceiver mPathRouterEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);

        // Without the extra, the sign-in message is shown.
        final boolean isSignUp = getIntent().getBooleanExtra(EXTRA_IS_SIGN_UP, false);
        new AlertDialog.Builder(this)
                .setMessage(isSignUp ? R.string.lobi_bind_app_finish_sign_up : R.string.lobi_bind_app_finish_sign_in)
                .setPositiveButton(R.string.lobi_ok, (dialog, which) -> backToApp())
                .setOnCancelListener(dialog -> backToApp())
                .show();
    }

    /**
     * The client id is copied into a local before the bind data is cleared. With no client id
     * nothing is opened and the activity just finishes.
     */
    private void backToApp() {
        final NakamapApplication application = NakamapApplication.getApplication(this);
        final String clientId = application.getBindClientId();
        application.clearBindData();
        if (clientId != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("nakamapapp-%s://", clientId)));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            IntentUtils.startActivitySafely(this, intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
