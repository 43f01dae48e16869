/*
 * Shows one sticker's store page and runs its download, unlock or in-app purchase action. The
 * static starters put a route path and either a serialized StampStoreValue or a stamp id into a
 * Bundle, then hand it to PathRouter. onCreate either renders that value directly or fetches it
 * through loadStoreDetailFromNetwork. The billing helper is created in onCreate and shared by the
 * purchase, inventory and activity-result paths; each of these returns early once onDestroy has
 * disposed the helper and set it to null. Successful billing setup, unlocks and purchases all end
 * in forceToReload, which fetches the detail again and re-renders the page.
 */
package com.melvodor.nakamap.activity.stamp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.StampStoreValue;
import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.billing.IabHelper;
import com.melvodor.nakamap.billing.StampBillingUtils;
import com.melvodor.nakamap.billing.UnlockPurchaseStampErrorInfo;
import com.melvodor.nakamap.billing.UnlockPurchaseStampErrorScript;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.tracking.answers.StampDetailTransitionEventManager;
import com.melvodor.nakamap.utils.IntentUtils;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;
import com.melvodor.nakamap.utils.schemes.url.StampStoreUrlScheme;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

import timber.log.Timber;

public class StampStoreDetailActivity extends PathRoutedActivity {

    /**
     * Read in initDownloadButton straight from the launching Intent; only
     * startStampStoreDetailActivityFromMyStamp sets it true.
     */
    public static final String EXTRA_HIDE_DOWNLOAD_BUTTON = "EXTRA_HIDE_DOWNLOAD_BUTTON";
    public static final String EXTRA_STAMP_ID = "EXTRA_STAMP_ID";
    /**
     * When this extra is present it takes priority over EXTRA_STAMP_ID, so the page can render
     * without a first network call.
     */
    public static final String EXTRA_STAMP_STORE_VALUE = "stamp_store_value";
    /**
     * Route used only by the store-list starters, which pass a whole StampStoreValue rather than
     * an id.
     */
    public static final String PATH_STORE_DETAIL = "/store/detail";
    public static final String PATH_STAMP_STORE_DETAIL = "/stamp_store_detail";
    public static final String PATH_CHAT_STAMP_STORE_DETAIL = "/chat/stamp_store_detail";

    /**
     * Request code given to the billing helper's purchase flow; onActivityResult passes results
     * back to the helper so it can match them to this code.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Null before onCreate and after onDestroy. Every billing path and callback checks for null
     * first, because callbacks can arrive after the activity is gone.
     */
    private IabHelper mIabHelper;
    private Button mDownloadButton;
    /**
     * Set once in onCreate from whichever extra was supplied, and reused by forceToReload for
     * every later fetch.
     */
    private String mStampId;


    // **********************************************************************
    // Start Activity Static Methods
    // **********************************************************************

    private static void startStampStoreDetailActivityFromStore(final StampStoreValue value) {
        // Sends no tracking event itself; the public store starters send theirs before calling
        // this.
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_STORE_DETAIL);
        bundle.putSerializable(EXTRA_STAMP_STORE_VALUE, value);
        PathRouter.startPath(bundle);
    }

    private static void startStampStoreDetailActivity(final String path, final String stampId, final boolean hideDownloadButton) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString(EXTRA_STAMP_ID, stampId);
        bundle.putBoolean(EXTRA_HIDE_DOWNLOAD_BUTTON, hideDownloadButton);
        PathRouter.startPath(bundle);
    }

    public static void startStampStoreDetailActivityFromChat(final String stampId) {
        sendTrackingEvent("chat");
        startStampStoreDetailActivity(PATH_CHAT_STAMP_STORE_DETAIL, stampId, false);
    }

    public static void startStampStoreDetailActivityFromReward(final StampValue stampValue) {
        // Logs and returns without opening anything when the value is null or has no items.
        // Otherwise the value's category, not an item, is what gets passed on as the stamp id.
        if (stampValue == null || CollectionUtils.isEmpty(stampValue.getItems())) {
            String nlt = "stampUid cannot be acquired!";
            Timber.e(new NakamapException.Error(nlt));
            return;
        }
        final String category = stampValue.getCategory();
        sendTrackingEvent("reward");
        startStampStoreDetailActivity(PATH_STAMP_STORE_DETAIL, category, false);
    }

    public static void startStampStoreDetailActivityFromReply(final String stampId) {
        // Reports the same "chat" route label as the chat starter, but opens the plain stamp-store
        // path instead of the chat one.
        sendTrackingEvent("chat");
        startStampStoreDetailActivity(PATH_STAMP_STORE_DETAIL, stampId, false);
    }

    public static void startStampStoreDetailActivityFromMyStamp(final String stampId) {
        // Sends no tracking event, and the opened page hides the download button.
        startStampStoreDetailActivity(PATH_STAMP_STORE_DETAIL, stampId, true);
    }

    public static void startStampStoreDetailActivityFromStoreNew(final StampStoreValue value) {
        sendTrackingEvent("new");
        startStampStoreDetailActivityFromStore(value);
    }

    public static void startStampStoreDetailActivityFromStoreRanking(final StampStoreValue value) {
        sendTrackingEvent("ranking");
        startStampStoreDetailActivityFromStore(value);
    }

    public static void sendTrackingEvent(final String route) {
        // Builds a one-off event that carries only the route label and sends it at once.
        StampDetailTransitionEventManager.StampDetailEventBuilder stampDetailEventBuilder = new StampDetailTransitionEventManager
                .StampDetailEventBuilder();
        StampDetailTransitionEventManager stampDetailTransitionEventManager = stampDetailEventBuilder
                .route(route)
                .build();
        stampDetailTransitionEventManager.sendEvent();
    }

    // **********************************************************************
    // Activity Lifecycle Methods
    // **********************************************************************

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_stamp_store_detail_activity);

        mDownloadButton = findViewById(R.id.stamp_store_button);

        // 課金の設定を開始する
        mIabHelper = new IabHelper(this);
        mIabHelper.enableDebugLogging(false);
        // Setup finishes asynchronously, possibly after the first render. On success forceToReload
        // fetches the detail again, so the page is rendered a second time. A failure is only
        // logged.
        mIabHelper.startSetup(result -> {
            if (result.isSuccess()) {
                Timber.d("IAB Success. message: " + result.getMessage());
                forceToReload();
            } else {
                String nlt = "IAB Error. response: " + result.getResponse() + ", message: " + result.getMessage();
                Timber.w(new NakamapException.Error(nlt));
            }
        });

        // Billing setup has already started by this point, so a launch without extras still
        // creates a helper; onDestroy disposes of it after finish.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        // A serialized value renders immediately. Otherwise the id extra, which is null if absent,
        // is sent to the server, and a failed request finishes the activity.
        StampStoreValue storeValue = (StampStoreValue) bundle.getSerializable(EXTRA_STAMP_STORE_VALUE);
        if (storeValue != null) {
            mStampId = storeValue.getStampId();
            render(storeValue);
        } else {
            mStampId = bundle.getString(EXTRA_STAMP_ID);
            loadStoreDetailFromNetwork(mStampId);
        }
    }

    // **********************************************************************
    // UI Event Handler Methods
    // **********************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The Up button simply finishes this activity; it does not navigate to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // **********************************************************************
    // Override Methods
    // **********************************************************************

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBarWithAssertNotNull();
        // This generic title is replaced by the sticker's name each time render runs.
        actionBar.setTitle(R.string.lobi_sticker);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        if (mIabHelper != null) {
            // Disposing and then nulling the helper makes any late billing callback see null and
            // stop.
            mIabHelper.dispose();
            mIabHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Sends the default user's token with the id. On success it renders the response detail on the
     * UI thread. On any error it finishes the activity. forceToReload also calls this, so a failed
     * reload closes a page that is already showing.
     */
    private void loadStoreDetailFromNetwork(final String stampUid) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("id", stampUid);
        API.getStoreStampDetail(params, new LobiAPICallback<APIRes.GetStoreStampDetail>(this) {
            @Override
            public void onResponse(final APIRes.GetStoreStampDetail mResponse) {
                super.onResponse(mResponse);
                // The callback may run off the main thread, so the view updates are posted to the
                // UI thread.
                runOnUiThread(() -> render(mResponse.detail));
            }

            @Override
            protected void onPostError() {
                super.onPostError();
                runOnUiThread(() -> finish());
            }
        });
    }

    /**
     * Fills every view from the value and can run more than once per activity: after the initial
     * load, after billing setup and after each unlock. Each run overwrites the text, images and
     * button state from the latest value.
     */
    private void render(final StampStoreValue value) {
        // actionBar
        getSupportActionBarWithAssertNotNull().setTitle(value.getName());

        // stamp icon
        ImageLoaderView stampIcon = findViewById(R.id.lobi_stamp_store_detail_stamp_icon);
        stampIcon.loadImage(value.getLargeIcon());

        // title
        TextView title = findViewById(R.id.lobi_stamp_store_detail_title);
        title.setText(value.getName());

        // publisher
        TextView publisher = findViewById(R.id.lobi_stamp_store_detail_publisher);
        publisher.setText(value.getPublisher());

        // price
        TextView price = findViewById(R.id.lobi_stamp_store_detail_price);
        initPrice(value, price);

        // description
        TextView descr = findViewById(R.id.lobi_stamp_store_detail_description);
        descr.setText(value.getDescription());

        // notes
        TextView notes = findViewById(R.id.lobi_stamp_store_detail_notes);
        // Hides the notes view for both null and empty notes, and shows it again if a later render
        // brings notes.
        if (TextUtils.isEmpty(value.getNotes())) {
            notes.setVisibility(View.GONE);
        } else {
            notes.setVisibility(View.VISIBLE);
            notes.setText(value.getNotes());
        }

        // stamp store button
        initDownloadButton(value);

        // thumbs
        ImageLoaderView thumbs = findViewById(R.id.lobi_stamp_store_detail_thumbs);
        thumbs.loadImage(value.getThumb());

        // copyright
        TextView copyright = findViewById(R.id.lobi_stamp_store_detail_copyright);
        copyright.setText(getString(R.string.lobi_copyright, value.getCopyright()));

        // Records the sticker's uid with its published time under the LAST_SEEN_STAMPS key. This
        // runs on every render, including reloads.
        TransactionDatastoreAsync.setKKValue("LAST_SEEN_STAMPS", value.getUid(), value.getPublishedAt(), null);
    }

    private void initPrice(StampStoreValue stampStoreValue, TextView price) {
        // Purchase types 2 and 3 share the free styling. For the paid type 1, only a null action
        // URL shows "downloaded"; an empty but non-null URL still shows the price while
        // initDownloadButton disables the button. Any other type leaves the price view untouched.
        switch (stampStoreValue.getPurchaseType()) {
            // free
            case 2:
            case 3:
                price.setTextColor(getResources().getColor(R.color.lobi_green));
                price.setText(R.string.lobi_free);
                break;

            // paid
            case 1:
                if (stampStoreValue.getButtonActionUrl() == null) {
                    price.setTextColor(getResources().getColor(R.color.lobi_gray));
                    price.setText(R.string.lobi_downloaded);
                } else {
                    price.setTextColor(getResources().getColor(R.color.lobi_orange));
                    price.setText(stampStoreValue.getAndroidPrice());
                }
                break;
        }
    }

    private void initDownloadButton(final StampStoreValue storeValue) {
        // Read from the Intent each time rather than stored, so it stays fixed for the activity's
        // life.
        if (getIntent().getBooleanExtra(EXTRA_HIDE_DOWNLOAD_BUTTON, false)) {
            mDownloadButton.setVisibility(View.GONE);
        } else {
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setText(storeValue.getButtonLabel());
            // A null or empty URL disables the button but keeps its label visible. A listener left
            // from an earlier render stays attached, but a disabled button does not deliver
            // clicks.
            if (TextUtils.isEmpty(storeValue.getButtonActionUrl())) {
                mDownloadButton.setEnabled(false);
            } else {
                mDownloadButton.setEnabled(true);
                // Each render replaces the listener, so a click always acts on the most recently
                // rendered value.
                mDownloadButton.setOnClickListener(view -> doStampStoreButtonAction(storeValue));
            }
        }
    }

    /**
     * Tries handlers in a fixed order: the stamp-store scheme for this sticker, then an intent
     * scheme, then a custom http scheme, and finally handing the raw URL to IntentUtils.
     */
    private void doStampStoreButtonAction(final StampStoreValue storeValue) {
        String url = storeValue.getButtonActionUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // purchase or unlock
        StampStoreUrlScheme stampStoreUrlScheme = StampStoreUrlScheme.parse(url);
        // The stamp-store scheme is only honoured when its stamp id matches this page's sticker. A
        // mismatch falls through to the generic handlers. A matching URL whose type is neither 0
        // nor 1 does nothing and still returns.
        if (stampStoreUrlScheme != null && TextUtils.equals(storeValue.getStampId(), stampStoreUrlScheme.getStampId())) {
            switch (stampStoreUrlScheme.getType()) {
                // unlock
                case 0:
                    postStampUnlock(storeValue);
                    break;
                // in-app billing
                case 1:
                    launchPurchaseFlow(storeValue);
                    break;
            }
            return;
        }

        // lobi intent / custom http scheme
        Uri uri = Uri.parse(url);
        // Intent schemes are checked before custom http schemes, so a URI that both could parse
        // goes to the intent handler.
        IntentScheme intentScheme = IntentSchemeFactory.parseScheme(uri);
        if (intentScheme != null) {
            intentScheme.doAction(this, true);
            return;
        }
        CustomHttpScheme customHttpScheme = CustomHttpSchemeFactory.parseScheme(uri);
        if (customHttpScheme != null) {
            customHttpScheme.doAction(this);
            return;
        }

        // open browser
        IntentUtils.startActivitySafely(this, url);
    }

    private void launchPurchaseFlow(final StampStoreValue storeValue) {
        // Does nothing once the helper has been disposed.
        if (mIabHelper == null) return;

        final String productId = storeValue.getProductId();
        // The payload is derived from the product id and sent along with the purchase request.
        final String payload = StampBillingUtils.createDeveloperPayload(productId);
        mIabHelper.launchPurchaseFlow(this, productId, RC_REQUEST,
                (result, purchase) -> {
                    // The purchase UI can finish after the activity is destroyed, so a null helper
                    // ends the callback without logging or reloading.
                    if (mIabHelper == null) {
                        return;
                    }

                    if (result.isFailure()) {
                        // 7: item already owned
                        if (result.getResponse() == 7) {
                            // A purchase the account already owns is not treated as an error.
                            // Instead the existing purchase is looked up and unlocked on the
                            // server.
                            handlePurchasedUnlockedStamp(productId);
                        } else {
                            // Other failures are only logged through the error script; the page is
                            // not reloaded.
                            UnlockPurchaseStampErrorInfo errorInfo = new UnlockPurchaseStampErrorInfo.FailedIabPurchaseFlow(result, purchase);
                            UnlockPurchaseStampErrorScript.sendUnlockPurchaseStampErrorLog(this, AccountDatastore.getCurrentUser(), errorInfo);
                        }
                        return;
                    }

                    // A successful store purchase still has to be unlocked on the server. Only a
                    // successful unlock reloads the page, on the UI thread; a failed unlock is
                    // logged as a distinct error kind.
                    StampBillingUtils.postUnlock(this, purchase, stampValue -> runOnUiThread(() -> forceToReload()), error -> {
                        UnlockPurchaseStampErrorInfo errorInfo = new UnlockPurchaseStampErrorInfo.FailedUnlockPurchaseStamp(error);
                        UnlockPurchaseStampErrorScript.sendUnlockPurchaseStampErrorLog(this, AccountDatastore.getCurrentUser(), errorInfo);
                    });
                }, payload);
    }

    /**
     * Queries the billing inventory, takes the purchase for this product id, and posts the same
     * server unlock as a fresh purchase does. Each failure is logged with its own error kind so
     * the two paths can be told apart.
     */
    private void handlePurchasedUnlockedStamp(final String productId) {
        if (mIabHelper == null) return;

        mIabHelper.queryInventoryAsync(false, (result, inventory) -> {
            if (result.isFailure()) {
                UnlockPurchaseStampErrorInfo errorInfo = new UnlockPurchaseStampErrorInfo.FailedGetPurchasedStampInventory(result, inventory);
                UnlockPurchaseStampErrorScript.sendUnlockPurchaseStampErrorLog(this, AccountDatastore.getCurrentUser(), errorInfo);
                return;
            }

            StampBillingUtils.postUnlock(this, inventory.getPurchase(productId), stampValue -> runOnUiThread(() -> forceToReload()), error -> {
                UnlockPurchaseStampErrorInfo errorInfo = new UnlockPurchaseStampErrorInfo.FailedUnlockAlreadyPurchasedStamp(error);
                UnlockPurchaseStampErrorScript.sendUnlockPurchaseStampErrorLog(this, AccountDatastore.getCurrentUser(), errorInfo);
            });
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Once the helper is disposed, results are not forwarded even to the superclass.
        if (mIabHelper == null) {
            return;
        }

        // Results the helper does not claim go to the superclass as usual.
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The free unlock path sends the sticker's uid, not its stamp id, together with the platform.
     * Only success is overridden, and it reloads the page; errors keep LobiAPICallback's default
     * handling, which does not finish the activity here.
     */
    private void postStampUnlock(final StampStoreValue stampStoreValue) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("stamp_uid", stampStoreValue.getUid());
        params.put("platform", "android");
        API.postStoreStampUnlock(params, new LobiAPICallback<APIRes.PostStoreStampUnlock>(this) {
            @Override
            public void onResponse(final APIRes.PostStoreStampUnlock mResponse) {
                super.onResponse(mResponse);
                runOnUiThread(() -> StampStoreDetailActivity.this.forceToReload());
            }
        });
    }

    private void forceToReload() {
        // Refetches by the id chosen in onCreate. It then writes -1 under the GET_STAMPS key in
        // the account datastore.
        loadStoreDetailFromNetwork(mStampId);
        AccountDatastore.setKKValue("UPDATE_AT", "GET_STAMPS", -1L);
    }
}
