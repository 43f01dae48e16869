package com.melvodor.nakamap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.activity.password.InvalidTokenAlertActivity;
import com.melvodor.nakamap.application.NakamapApplication;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.GameBackButton;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.components.helper.GroupJoinHelper;
import com.melvodor.nakamap.components.purchase.SubscriptionStoreFacade;
import com.melvodor.nakamap.fragments.notifications.LocalNotificationFragment;
import com.melvodor.nakamap.utils.LocalNotificationUtil;
import com.melvodor.nakamap.utils.StartupUtil;

import timber.log.Timber;

/**
 * PathRouter によるclearTop相当の動作を実現するための機能群。<br>
 * このActivityを継承するActivityはPathRouterで起動する。
 */
public abstract class PathRoutedActivity extends BaseActivity
        implements ConfirmDialogFragment.OnClickListener, ConfirmDialogFragment.OnDismissListener {

    public interface OptionMenuNotificationListener {

        int getDrawerLayoutResourceId();
    }

    public GameBackButton gameBackButton;

    protected boolean isGameBackButtonEnable = true;
    protected LocalNotificationFragment mLocalNotificationFragment;
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected Menu mActionBarNotificationMenu;
    private PathRouterEventReceiver mPathRouterEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PathRouterでcleartop起動した場合に
        // TopActivity含む過去の全てのActivityでclearInstanceStateフラグを検出する。
        // 検出した場合savedInstanceStateを無効にする。
        if (getIntent().getBooleanExtra("clear_instance_state", false)) {
            if (savedInstanceState != null) {
                savedInstanceState.clear();
            }
            getIntent().removeExtra("clear_instance_state");
        }
        super.onCreate(savedInstanceState);
        if (AccountDatastore.hasDefaultToken()
                && !StartupUtil.isCallStartup()
                && !StartupUtil.restoreFromCache()) {
            DebugAssert.fail("PathRoutedActivity was called without startup.");
            Crashlytics.logException(new NakamapException.Error("PathRoutedActivity was called without startup."));
        }
        mPathRouterEventReceiver = createPathRouterEventReceiver();
        mPathRouterEventReceiver.onCreate(savedInstanceState);
        if (mReceiver != null) {
            NakamapBroadcastManager.registerLocalReceiver(this, mReceiver,
                    "com.melvodor.nakamap.activity.group.REFRESH_NOTIFICATION",
                    "com.melvodor.libnakamap.net.API.ACTION_INVALID_TOKEN_ERROR");
        }
    }

    protected PathRouterEventReceiver createPathRouterEventReceiver() {
        return new PathRouterEventReceiver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (this instanceof OptionMenuNotificationListener) {
            getMenuInflater().inflate(R.menu.option_notification, menu);
            mActionBarNotificationMenu = menu;
            updateNotificationIconView();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notification:
                if (isOpenLocalNotificationDrawer()) {
                    closeLocalNotificationDrawer();
                } else {
                    openLocalNotificationDrawer();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NakamapApplication application = (NakamapApplication) getApplication();
        if (!TextUtils.isEmpty(application.getGameBackScheme()) && isGameBackButtonEnable) {
            gameBackButton = new GameBackButton(this);

            FrameLayout v = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            gameBackButton.setLayoutParams(layoutParams);
            v.addView(gameBackButton);

            String url = application.getGameBackButtonIconUrl();
            if (!TextUtils.isEmpty(url)) {
                gameBackButton.setIconUrl(url);
            }

            gameBackButton.setGameBackButtonListener(new GameBackButton.GameBackButtonListener() {
                @Override
                public void onGameBackButtonFinished() {
                    if (gameBackButton != null) {
                        FrameLayout v = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
                        if (v != null) {
                            v.removeView(gameBackButton);
                        }
                        gameBackButton = null;
                    }
                    ((NakamapApplication) getApplication()).setGameBackSchme(null);
                    ((NakamapApplication) getApplication()).setGameBackButtonIconUrl(null);
                }
            });
        }

        if (this instanceof OptionMenuNotificationListener) {
            if (mDrawerLayout == null) {
                setNotificationDrawer(((OptionMenuNotificationListener) this).getDrawerLayoutResourceId());
            }

            requestUpdateNotificationNumber(5 * 60 * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gameBackButton != null) {
            FrameLayout v = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
            if (v != null) {
                v.removeView(gameBackButton);
            }
            gameBackButton = null;
        }

        if (isOpenLocalNotificationDrawer()) {
            closeLocalNotificationDrawer();
        }
    }

    @Override
    protected void onDestroy() {
        exitAction();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        PathRouter.saveInstanceState(outState);
    }

    @Override
    public void finish() {
        super.finish();
        exitAction();
    }

    @Override
    public void onBackPressed() {
        if (isOpenLocalNotificationDrawer()) {
            closeLocalNotificationDrawer();
        } else {
            super.onBackPressed();
        }
    }

    protected void exitAction() {
        Timber.d("exitAction() isFinishing():" + isFinishing());
        if (mReceiver != null) {
            NakamapBroadcastManager.unregisterLocalReceiver(this, mReceiver);
            mReceiver = null;
        }

        if (mPathRouterEventReceiver != null) {
            mPathRouterEventReceiver.onFinish();
            mPathRouterEventReceiver = null;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.melvodor.libnakamap.net.API.ACTION_INVALID_TOKEN_ERROR": {
                    String msg = intent.getStringExtra("com.melvodor.libnakamap.net.API.EXTRAS_INVALID_TOKEN_ERROR_MSG");
                    showInvalidTokenError(msg);
                    break;
                }
                case "com.melvodor.nakamap.activity.group.REFRESH_NOTIFICATION": {
                    if (PathRoutedActivity.this instanceof OptionMenuNotificationListener) {
                        updateNotificationIconView();
                    }
                    break;
                }
            }
        }
    };

    public void setGameBackButtonIconUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ((NakamapApplication) getApplication()).setGameBackButtonIconUrl(url);
        if (gameBackButton != null) {
            gameBackButton.setIconUrl(url);
        }
    }

    protected void showInvalidTokenError(final String msg) {
        PathRouter.removeAllThePaths();
        InvalidTokenAlertActivity.showInvalidTokenAlert(msg);
    }

    public void setSearchViewLayout(SearchView searchView) {
        if (searchView == null) {
            return;
        }
        ImageView icon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        icon.setImageResource(R.drawable.icn_navi_search);
        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundResource(android.R.color.transparent);
        SearchView.SearchAutoComplete searchTextView
                = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchTextView.setBackgroundResource(R.drawable.lobi_searchview_edit_text_holo_light);
        searchTextView.setTextColor(getResources().getColor(R.color.lobi_white_light));
    }

    private void setNotificationDrawer(int drawerLayoutResourceId) {
        mDrawerLayout = (DrawerLayout) findViewById(drawerLayoutResourceId);
        if (mDrawerLayout == null) {
            return;
        }

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                    /* host Activity */
                mDrawerLayout,           /* DrawerLayout object */
                R.drawable.icn_chat,     /* nav drawer image to replace 'Up' caret */
                R.string.lobi_open,      /* "open drawer" description for accessibility */
                R.string.lobi_close      /* "close drawer" description for accessibility */
        ) {

            @Override
            public void onDrawerClosed(View drawerView) {
                mLocalNotificationFragment.clearPage();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mLocalNotificationFragment.refreshPage();
            }
        };

        mLocalNotificationFragment = LocalNotificationFragment.newInstance(LocalNotificationFragment.NOTIFICATION_TYPE_MENTION);
        mLocalNotificationFragment.setLocalNotificationCallbackListener(() -> {
            LocalNotificationUtil.updateLastReadNotificationMentionTime(AccountDatastore.getCurrentUser());
            LocalNotificationUtil.updateNumUnreadMentionNotifications(PathRoutedActivity.this,
                    0);
        });
        getSupportFragmentManager().beginTransaction().replace(
                R.id.navigation_drawer_notification, mLocalNotificationFragment).commit();

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void requestUpdateNotificationNumber(int minIntervalMillis) {
        UserValue user = AccountDatastore.getCurrentUser();
        if (user == null) {
            return;
        }

        LocalNotificationUtil.updateNumUnreadMentionNotificationFromServer(
                this, user, minIntervalMillis, new LocalNotificationUtil.FetchNotificationCallback() {
            @Override
            public void onNotElapsedTime() {
                runOnUiThread(() -> updateNotificationIconView());
            }

            @Override
            public void onFetchFailure() {
                runOnUiThread(() -> updateNotificationIconView());
            }
        });
    }

    private void updateNotificationIconView() {
        if (mActionBarNotificationMenu == null) {
            return;
        }
        MenuItem notificationMenuItem = mActionBarNotificationMenu.findItem(R.id.notification);
        if (notificationMenuItem == null) {
            return;
        }
        int numNotifications = LocalNotificationUtil.getNumUnreadMentionNotifications();
        if (numNotifications > 0) {
            notificationMenuItem.setIcon(getNotificationBadgeDrawable(numNotifications));
        } else {
            notificationMenuItem.setIcon(R.drawable.lobi_icn_navi_nottification);
        }
    }

    private Drawable getNotificationBadgeDrawable(int numNotifications) {
        BitmapDrawable notificationDrawable
                = (BitmapDrawable) getResources().getDrawable(R.drawable.lobi_icn_navi_nottification);
        BitmapDrawable temp = new BitmapDrawable(getResources(),
                Bitmap.createBitmap((int) (notificationDrawable.getIntrinsicWidth()
                                + getResources().getDimension(R.dimen.lobi_notification_badge_margin_right)),
                        (int) (notificationDrawable.getIntrinsicHeight()
                                + getResources().getDimension(R.dimen.lobi_notification_badge_margin_top)),
                        Bitmap.Config.ARGB_8888));
        Canvas canvas = new Canvas(temp.getBitmap());
        Paint paint = new Paint();
        canvas.drawBitmap(notificationDrawable.getBitmap(),
                0,
                getResources().getDimension(R.dimen.lobi_notification_badge_margin_top),
                paint
        );
        BitmapDrawable counterDrawable
                = (BitmapDrawable) getResources().getDrawable(R.drawable.lobi_icn_counter_activity);
        canvas.drawBitmap(counterDrawable.getBitmap(),
                canvas.getWidth() - counterDrawable.getIntrinsicWidth(),
                0,
                paint
        );

        String number = String.valueOf(numNotifications);
        float textSize = getResources().getDimension(R.dimen.lobi_notification_badge_text_size);
        if (numNotifications > 9) {
            textSize = getResources().getDimension(R.dimen.lobi_notification_badge_text_size_small);
            number = "9+";
        }
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(getResources().getColor(R.color.lobi_orange));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(String.valueOf(number));
        float offsetX = canvas.getWidth() - counterDrawable.getIntrinsicWidth() / 2 - textWidth / 2;
        float offsetY = counterDrawable.getIntrinsicHeight() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
        canvas.drawText(String.valueOf(number), offsetX, offsetY, textPaint);

        return temp;
    }

    private boolean isOpenLocalNotificationDrawer() {
        return mDrawerLayout != null
                && mDrawerLayout.isDrawerVisible(GravityCompat.END);
    }

    private void openLocalNotificationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(GravityCompat.END);
        }
    }

    private void closeLocalNotificationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    protected void closeLocalNotificationDrawerOrFinish() {
        if (isOpenLocalNotificationDrawer()) {
            closeLocalNotificationDrawer();
        } else {
            finish();
        }
    }

    @Override
    public void onDismissConfirmDialog(DialogInterface dialog, int requestCode, Bundle extras) {

    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int requestCode, Bundle extras) {
        switch (requestCode) {
            // subscription restore
            case 4:
                SubscriptionStoreFacade.postSubscriptionRestore(this);
                break;
            // premium page opened from an image
            case ConfirmDialogFragment.DIALOG_ID_LIMIT_CHAT_IMAGE: {
                BaseWebViewActivity.startPremiumWebView(this, "image");
                break;
            }
            // premium page opened from chat editing
            case ConfirmDialogFragment.DIALOG_ID_CONFIRM_LIMIT_EDIT_CHAT:
                BaseWebViewActivity.startPremiumWebView(this, "edit_chat");
                break;
            // group invitation: join the group
            case ConfirmDialogFragment.DIALOG_ID_CONFIRM_GROUP_INVITATION_FROM_INVITE_URL: {
                final UserValue currentUser = (UserValue) extras.getSerializable("ARG_CURRENT_USER");
                final String groupUid = extras.getString("ARG_GROUP_UID");
                if (currentUser == null || groupUid == null) {
                    DebugAssert.failOrLog(String.format(
                            "currentUser or groupUid is null on clicked group invitation dialog's join button.\n"
                                    + "currentUser = %s, groupUid = %s",
                            currentUser == null ? "null" : "not null",
                            groupUid));
                    return;
                }
                API.postGroupJoinWithGroupUidV2(PostGroupJoinWithGroupUidV2ParamsBuilder.of(currentUser, groupUid).build(),
                        new GroupJoinHelper.PostGroupJoinCallback(this));
                break;
            }
        }
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int requestCode, Bundle extras) {
    }

    @Override
    public void onNeutralClick(DialogInterface dialog, int requestCode, Bundle extras) {

    }
}
