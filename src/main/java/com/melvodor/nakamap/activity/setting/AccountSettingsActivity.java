/*
 * Shows the icon and name of one stored account, chosen by the uid extra, and signs just that
 * account out on a button press. The user is looked up once in onCreate. When no stored account
 * matches, the activity finishes before touching any view. Sign-out passes SignOutUtils a
 * one-element list holding that user, along with this activity.
 */
package com.melvodor.nakamap.activity.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.utils.SignOutUtils;

import java.util.Collections;

/**
 * One signed-in account (extra "EXTRA_USER_ID"): its name and icon, and signing out.
 */
public class AccountSettingsActivity extends BaseActivity {
    /**
     * Key of the extra holding the uid of the account to show.
     */
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    private PathRouterEventReceiver mPathRouterEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_account_settings_activity);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);

        // The lookup result is null-checked below, so a uid with no stored account closes the
        // screen.
        final UserValue user = AccountDatastore.getUser(getIntent().getStringExtra(EXTRA_USER_ID));
        // Finishing and returning here keeps the view setup below from using a null user.
        if (user == null) {
            finish();
            return;
        }
        ((ImageLoaderView) findViewById(R.id.lobi_account_settings_icon)).loadImage(user.getIcon());
        ((TextView) findViewById(R.id.lobi_account_settings_name)).setText(user.getName());
        // The list holds only this user, so no other account on the device is passed to the
        // sign-out.
        findViewById(R.id.lobi_account_settings_sign_out).setOnClickListener(v -> SignOutUtils.signOutAndRestart(this, Collections.singletonList(user)));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.lobi_account_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
