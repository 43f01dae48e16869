/*
 * Builds the app settings screen by inflating a content layout into the list container, wiring
 * rows that open other screens, and setting up in-app billing so purchase-restore rows can be
 * shown and used. Every resume reloads the current user and fetches the server's group/game
 * binding flag into a switch without firing its listener. Toggling that switch posts the new value
 * and reverts the switch if the post fails. Restore rows open a confirm dialog whose request code
 * (3 for stamps, 4 for subscriptions) comes back through onPositiveClick, which queries the
 * billing inventory before posting the restore. mIabHelper is shared by setup, restore and
 * teardown, and onDestroy nulls it so late callbacks stop early.
 */
package com.melvodor.nakamap.activity.setting;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.billing.IabHelper;
import com.melvodor.nakamap.billing.StampBillingUtils;
import com.melvodor.nakamap.billing.SubscriptionBillingUtils;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.helper.SwitchCompatHelper;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.IntentUtils;
import com.melvodor.nakamap.utils.SettingUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * アプリ設定画面
 */
public class GeneralSettingsActivity extends PathRoutedActivity {

    public static final String PATH_SETTINGS = "/app_settings";

    /**
     * Refreshed in onCreate and again on every resume; its uid and token feed account management,
     * the activity settings row and both settings API calls.
     */
    private UserValue mCurrentUser;

    /** GAME LOBI接続スイッチ */
    private LobiSwitchCompat mGameOpenToggleButton;

    /** GAME LOBI接続スイッチの画面表示ステータス */
    private boolean mGameOpenToggleCurrentState;

    /** スイッチ開放レイアウト */
    private View mGameOpenLayout;

    /**
     * Created in onCreate and set to null in onDestroy; null means the screen is gone, which the
     * setup callback and the restore path both check before use.
     */
    private IabHelper mIabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lobi_setting_general);

        mCurrentUser = AccountDatastore.getCurrentUser();

        mIabHelper = new IabHelper(this);
        mIabHelper.enableDebugLogging(false);
        // Setup finishes asynchronously; on failure the restore-stamp area simply stays hidden as
        // renderStamp left it.
        mIabHelper.startSetup(result -> {
            if (result.isSuccess() == false) {
                return;
            }

            // 既に破棄されている場合
            if (mIabHelper == null) {
                return;
            }

            // Only now, after a successful setup, can the stamp restore area become visible,
            // depending on subscription support.
            updateIabItems();
        });

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.lobi_setting_general_list);
        View view = setupSettingContent();
        // The content is attached before the render calls so that methods searching the whole
        // activity with findViewById can also reach rows inside it; updateIabItems relies on this
        // too.
        layout.addView(view);

        renderAccoutManagement();
        renderBaseSetting(view);
        renderStamp(view);
        renderSubscription(view);
        // Must run in onCreate because onResume's startGetUserSettings dereferences
        // mGameOpenLayout and mGameOpenToggleButton, and onResume always follows onCreate.
        renderGameOpen();
        renderOthers();
        renderHelp();

        AnalyticsUtil.sendScreen("SettingList");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);
    }

    @Override
    protected void onDestroy() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }

        // Clearing the field makes a pending setup callback or restore request return early
        // instead of using a disposed helper.
        mIabHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mCurrentUser = AccountDatastore.getCurrentUser();
        // Runs on every return to the foreground, so the switch is set again from the server each
        // time.
        startGetUserSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            isHandled = true;
            break;
        default:
            isHandled = super.onOptionsItemSelected(item);
            break;
        }

        return isHandled;
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        final ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected handles by
        // finishing.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.lobi_menu_setting_app);
    }

    private View setupSettingContent() {
        // Inflating with a null parent leaves the XML root's layout params unapplied; addView then
        // gives it the LinearLayout's defaults.
        View view = LayoutInflater.from(this).inflate(R.layout.lobi_setting_general_content, null);

        return view;
    }

    private void renderAccoutManagement() {
        View layout = this.findViewById(R.id.lobi_setting_general_account_management_area);
        layout.setVisibility(View.VISIBLE);

        layout.setOnClickListener(view -> {
            // The count includes the current user, so more than one means at least one linked
            // account and the account list opens; otherwise it goes straight to settings for the
            // current user's uid.
            if (AccountDatastore.getCurrentUserAndLinkedUsers().size() > 1) {
                PathRouter.startPath("/account_list");
            } else {
                Bundle b = new Bundle();
                b.putString("path", "/account_settings");
                b.putString("EXTRA_USER_ID", mCurrentUser.getUid());
                PathRouter.startPath(b);
            }
        });
    }

    private void updateIabItems() {
        View layout = this.findViewById(R.id.lobi_setting_general_restore_stamp_area);
        // Visible only while the helper still exists and reports subscription support; every other
        // case hides it with GONE.
        layout.setVisibility((mIabHelper != null && mIabHelper.subscriptionsSupported()) ? View.VISIBLE : View.GONE);
    }

    private void renderBaseSetting(View settingView) {
        View appSetting = settingView.findViewById(R.id.lobi_setting_base_activity);
        appSetting.setOnClickListener(v -> SettingUtil.startActivitySetting(GeneralSettingsActivity.this, mCurrentUser.getUid()));

        View pushNotificationSetting = settingView.findViewById(R.id.lobi_setting_base_push_notification);
        pushNotificationSetting.setOnClickListener(v -> PushNotificationActivity.startPushNotificationActivity(GeneralSettingsActivity.this));
    }

    private void renderStamp(View settingView) {

        // 初期状態では非表示にする
        View stampLayout = settingView.findViewById(R.id.lobi_setting_general_restore_stamp_area);
        // updateIabItems may reveal this area later, once billing setup succeeds.
        stampLayout.setVisibility(View.GONE);

        // スタンプ復元
        View stampSetting = settingView.findViewById(R.id.lobi_setting_general_restore_stamp);
        // Request code 3 comes back through onPositiveClick, which maps it to stamp restore.
        stampSetting.setOnClickListener(v -> ConfirmDialogFragment.showConfirmDialog(GeneralSettingsActivity.this,
                /* requestCode */ 3,
                R.string.lobi_are_you_sure_to,
                GeneralSettingsActivity.this.getString(R.string.lobi_youll_activate),
                R.string.lobi_restore_button_label,
                R.string.lobi_cancel));
    }

    private void renderSubscription(View settingView) {

        View subscriptionSetting = settingView.findViewById(R.id.lobi_setting_general_restore_subscription);
        // 4 is the code onPositiveClick maps to subscription restore.
        subscriptionSetting.setOnClickListener(v -> ConfirmDialogFragment.build(GeneralSettingsActivity.this)
                .setId(4)
                .setTitle(R.string.lobi_are_you_sure_to)
                .setMessage(R.string.lobi_youll_activate_subscription_premium)
                .setPositive(R.string.lobi_restore_button_label)
                .setNegative(R.string.lobi_cancel)
                .show());
    }

    /**
     * Queries the billing inventory and restores by dialog id: a failed query or null inventory is
     * logged and stops, an empty purchase list stops silently, otherwise 3 posts stamp restore and
     * 4 posts subscription restore; any other id does nothing.
     */
    private void onClickPurchaseRestoreDialogButton(int id) {

        if (mIabHelper == null) {
            return;
        }

        mIabHelper.queryInventoryAsync(false, (result, inv) -> {
            boolean isError = false;

            if (result.isFailure() || inv == null) {
                isError = true;
            } else {
                // A null purchase list is not treated as empty, so it falls through to the restore
                // call.
                if (inv.getAllPurchases() != null && inv.getAllPurchases().isEmpty()) {
                    // Iabキャッシュにアイテムを購入している形跡がないので何もしない
                    return;
                }
            }

            if (isError) {
                // Also reached when the query succeeded but returned a null inventory; the result
                // message is logged either way.
                Crashlytics.logException(new NakamapException.Error("Iab queryInventoryAsync failed. " + result.getMessage()));
                return;
            }

            switch (id) {
            // スタンプの復元
            case 3:
                StampBillingUtils.postRestore(this, inv);
                break;

            // サブスクリプションの復元
            case 4:
                SubscriptionBillingUtils.postSubscriptionRestore(this, inv);
                break;
            }
        });
    }

    @Override
    public void onPositiveClick(@NonNull DialogInterface dialog, int requestCode, @Nullable Bundle extras) {
        super.onPositiveClick(dialog, requestCode, extras);

        // Other request codes are left to the superclass call above.
        switch (requestCode) {
        case 3:
        case 4:
            onClickPurchaseRestoreDialogButton(requestCode);
            break;
        }
    }

    private void renderGameOpen() {

        mGameOpenLayout = findViewById(R.id.lobi_setting_general_group_settings);

        //  スイッチエリア
        View settingArea = findViewById(R.id.lobi_setting_general_game_open_switch_area);
        mGameOpenToggleButton = (LobiSwitchCompat) settingArea.findViewById(R.id.lobi_setting_general_game_open_switch);
        // Each change made by the user posts the new value; programmatic updates use
        // setCheckedWithoutCallback so they do not send a request back to the server.
        mGameOpenToggleButton.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (compoundButton, checked) -> updateGameOpenSwitch(checked));
        SwitchCompatHelper.linkClickEvent(settingArea, mGameOpenToggleButton);
    }

    private void startGetUserSettings() {
        // The section is shown before the request returns, so the switch appears with its current
        // state until the response arrives.
        mGameOpenLayout.setVisibility(View.VISIBLE);

        Map<String, String> parameters = new HashMap<>();
        APIUtil.setUserToken(parameters, mCurrentUser);

        API.getMeSettingsV2(parameters, new LobiAPICallback<APIRes.GetMeSettingsV2>(this) {
            @Override
            public void onResponse(APIRes.GetMeSettingsV2 response) {
                super.onResponse(response);

                // Stored as the last state the server confirmed, which updateGameOpenSwitch
                // reverts to on failure.
                mGameOpenToggleCurrentState = response.bindGroupGame;

                // Wrapped in runOnUiThread so the switch is changed on the UI thread, without
                // calling the listener that would post the value again.
                runOnUiThread(() -> mGameOpenToggleButton.setCheckedWithoutCallback(mGameOpenToggleCurrentState));

            }

            @Override
            protected void onPostError() {
                super.onPostError();

            }
        });

    }

    private void updateGameOpenSwitch(boolean isChecked) {

        Map<String, String> parameters = new HashMap<>();
        APIUtil.setUserToken(parameters, mCurrentUser);
        // The server receives the flag as "1" for on and "0" for off.
        parameters.put("on", isChecked ? "1" : "0");

        API.postMeSettingsBindGroupGame(parameters, new LobiAPICallback<APIRes.Success>(this) {
            @Override
            public void onResponse(APIRes.Success response) {
                super.onResponse(response);

                // The baseline moves only after the server accepts the change.
                mGameOpenToggleCurrentState = isChecked;
            }

            @Override
            protected void onPostError() {
                super.onPostError();

                // Example: confirmed state false, the user turns it on and the post fails, so the
                // switch goes back to false without a callback and no second request is sent.
                runOnUiThread(() -> mGameOpenToggleButton.setCheckedWithoutCallback(mGameOpenToggleCurrentState));
            }
        });
    }

    private void renderHelp() {
        View settingAbout = this.findViewById(R.id.lobi_setting_general_help_feedback);
        settingAbout.setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putString("path", "/base_webview");
            // The help URL carries the app version, user uid and OS version, as built by
            // getHelpPageUrl.
            b.putString("extras_url", getHelpPageUrl());
            b.putString("extras_title", getString(R.string.lobi_feedback));
            PathRouter.startPath(b);
        });
    }

    private void renderOthers() {
        View settingAbout = this.findViewById(R.id.lobi_setting_general_other_acknowledgments);
        settingAbout.setOnClickListener(view -> {
            Bundle b = new Bundle();
            b.putString("path", "/settings/webview");
            // Opens a license page bundled in the app's assets rather than a remote page.
            b.putString("url", "file:///android_asset/html/lobi_license.html");
            b.putString("actionBarTitle", getString(R.string.lobi_acknowledgments));
            PathRouter.startPath(b);
        });

        settingAbout = this.findViewById(R.id.lobi_setting_general_other_terms_of_service);
        settingAbout.setOnClickListener(view -> BaseWebViewActivity.startTermWebView(GeneralSettingsActivity.this));

        settingAbout = this.findViewById(R.id.lobi_setting_general_other_privacy_policy);
        settingAbout.setOnClickListener(view -> BaseWebViewActivity.startPrivacyPolicyWebView(GeneralSettingsActivity.this));

        settingAbout = this.findViewById(R.id.lobi_setting_general_other_business);
        settingAbout.setOnClickListener(view -> BaseWebViewActivity.startSpecifiedCommercialTransactions(GeneralSettingsActivity.this));

        settingAbout = this.findViewById(R.id.lobi_setting_general_other_version);
        settingAbout.setOnClickListener(view -> {
            // Store details page for this app's own package name.
            final String linkPackageName = "https://market.android.com/details?id=" + getPackageName();
            IntentUtils.startActivitySafely(GeneralSettingsActivity.this, linkPackageName);
        });

        TextView version = (TextView) this.findViewById(R.id.lobi_setting_general_other_version_label);
        // Shown as the localized label, a colon and the version name.
        version.setText(getString(R.string.lobi_version) + ": " + AppUtil.getAppVersionName());
    }

    /**
     * App version and uid are added only when non-empty, so they never appear as empty parameters;
     * the OS release is always sent.
     */
    private String getHelpPageUrl() {
        final Map<String, String> params = new HashMap<>();
        final String version = AppUtil.getAppVersionName();
        if (!TextUtils.isEmpty(version)) {
            params.put(LobiUrlFactory.UrlParam.APP_VERSION.getKey(), version);
        }

        final String uid = AccountDatastore.getCurrentUserUid();
        if (!TextUtils.isEmpty(uid)) {
            params.put(LobiUrlFactory.UrlParam.USER_UID.getKey(), uid);
        }

        params.put(LobiUrlFactory.UrlParam.OS_VERSION.getKey(), Build.VERSION.RELEASE);

        return LobiUrlFactory.createWebUri("/contact/help", params);
    }
}
