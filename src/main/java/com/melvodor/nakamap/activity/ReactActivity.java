/*
 * Hosts a React Native screen inside a fragment activity. onCreate passes the JavaScript app its
 * start props: the initial screen name from the intent, the current user's token, the API
 * endpoint's scheme and authority, and the remaining intent extras under "params". All instances
 * share one static ReactInstanceManager, which is built lazily on the first onCreate. The pause,
 * resume, destroy, back and menu events are forwarded to that manager, so the JavaScript side
 * tracks the host activity's lifecycle.
 */
package com.melvodor.nakamap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.reactcommunity.rnlocalize.RNLocalizePackage;
import com.smixx.fabric.FabricPackage;

public class ReactActivity extends FragmentActivity implements DefaultHardwareBackBtnHandler {
    /**
     * Intent extra naming the JavaScript screen to open first; it reaches the app as the
     * "initialScreen" prop.
     */
    public static final String EXTRA_SCREEN_NAME = "EXTRA_SCREEN_NAME";

    public static final String EDIT_MY_GAME = "EditMyGame";

    private ReactRootView mReactRootView;
    /**
     * Static so that the React instance and its loaded bundle outlive a single activity and are
     * reused by later ones.
     */
    private static ReactInstanceManager sReactInstanceManager;

    /**
     * Opens the "StampGame" screen; the two image URLs travel as extras and so arrive inside the
     * "params" prop.
     */
    public static void startReactActivity(Context context, String hashTagImageUrl, @Nullable String wallpaperImageUrl) {
        Intent intent = new Intent(context, ReactActivity.class);
        intent.putExtra(EXTRA_SCREEN_NAME, "StampGame");
        intent.putExtra("imageUrl", hashTagImageUrl);
        intent.putExtra("wallpaperUrl", wallpaperImageUrl);
        context.startActivity(intent);
    }

    /**
     * When the intent has no extras, "initialScreen" is never set and "params" is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle exts = new Bundle();
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            exts.putString("initialScreen", bundle.getString(EXTRA_SCREEN_NAME));
            // Removing the screen name keeps it out of the "params" bundle that is passed on
            // below.
            bundle.remove(EXTRA_SCREEN_NAME);
        }
        exts.putString("token", AccountDatastore.getCurrentUser().getToken());
        exts.putString("authority", API.getEndpoint().getAuthority());
        exts.putString("scheme", API.getEndpoint().getScheme());
        exts.putBundle("params", bundle);
        mReactRootView = new ReactRootView(this);

        // Only the first activity builds the manager, with developer support off and the lifecycle
        // state starting as RESUMED; later activities reuse it as it is.
        if (sReactInstanceManager == null) {
            sReactInstanceManager = ReactInstanceManager.builder()
                    .setApplication(getApplication())
                    .setBundleAssetName("index.android.bundle")
                    .setJSMainModulePath("index")
                    .addPackage(new MainReactPackage())
                    .addPackage(new RNLocalizePackage())
                    .addPackage(new FabricPackage())
                    .addPackage(new com.melvodor.nakamap.react.Package())
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.RESUMED)
                    .build();
        }

        // "Lobi" must match the component name that the JavaScript bundle registers.
        mReactRootView.startReactApplication(sReactInstanceManager, "Lobi", exts);
        setContentView(mReactRootView);
    }

    /**
     * React calls this when the JavaScript side does not handle back. It calls super directly, so
     * the back event does not loop through the override below.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostPause(this);
        }
    }

    /**
     * Passing this activity as the back-button handler is what lets React call
     * invokeDefaultOnBackPressed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostResume(this, this);
        }
    }

    /**
     * Unmounts this activity's root view and tells the shared manager that its host is gone, while
     * the manager itself stays in the static field.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }

        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostDestroy(this);
        }
    }

    /**
     * Gives the JavaScript side the first chance to handle back; the plain activity behaviour is
     * used only when no manager exists.
     */
    @Override
    public void onBackPressed() {
        if (sReactInstanceManager != null) {
            sReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The menu key opens the React developer options dialog and consumes the event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && sReactInstanceManager != null) {
            sReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
