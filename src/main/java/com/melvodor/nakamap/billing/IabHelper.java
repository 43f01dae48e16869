/*
 * Drives the Play in-app billing service through its AIDL interface in a fixed order: startSetup
 * binds and checks support, then launchPurchaseFlow and queryInventoryAsync may run, and dispose
 * unbinds. A purchase takes two steps. launchPurchaseFlow stores the request code, listener and
 * item type and starts the buy intent, and the caller's activity must then pass its
 * onActivityResult arguments to handleActivityResult, which consumes that stored state. Inventory
 * queries page through owned purchases on a worker thread and return through mHandler. Failures
 * found before any service call go to the listener synchronously, on the caller's thread.
 */
package com.melvodor.nakamap.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The app's client of the Play billing service (in-app billing API version 3): binds to it, asks
 * what the user owns and runs a purchase through the service's buy intent. Callbacks arrive on the
 * main thread.
 */
public class IabHelper {
    /**
     * These are response codes the billing service puts in the RESPONSE_CODE entry of its bundles;
     * IabResult treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle and intent extra keys the service uses in its replies.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    /**
     * Carries inventory results from the query worker back to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mSubscriptionsSupported;
    /**
     * Once set, this flag stays set. Late service connections and inventory results are then
     * dropped, and startSetup cannot bring the helper back.
     */
    private boolean mDisposed;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * These three fields hold the one purchase in flight; a second launch before its result
     * overwrites them.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // The application context is kept so the service binding does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, so no listener call follows
                // disposal.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Support for in-app items decides setup. A non-OK code is passed to the
                    // listener unchanged and mSetupDone stays false, so later purchases and
                    // queries report that billing is not set up.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
                        return;
                    }
                    // Subscriptions are optional. Setup still succeeds without them, and then
                    // subscription purchases are refused and the subscription part of inventory
                    // queries is skipped.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because Android does not bind services from implicit
        // intents.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Clearing the connection when binding fails keeps dispose from unbinding a service
            // that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * This may run at any time. Clearing the purchase listener means a purchase result that
     * arrives afterwards falls through handleActivityResult unclaimed.
     */
    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Unable to buy item, Error response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The pending purchase is recorded only after the service has returned a buy intent,
            // right before that intent is started.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // If starting the intent fails after the state was recorded, this keeps
            // handleActivityResult from later claiming a result for it.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send the purchase intent."), null);
        }
    }

    /**
     * Returns true when the result belongs to the purchase started here; the purchase listener
     * then gets the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive when no purchase is pending, are
        // left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is taken and cleared before any callback, so each purchase is reported
        // once.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A cancel with no error code becomes USER_CANCELED; otherwise the service's code is
            // kept. For example, RESULT_CANCELED with code 0 gives 1, RESULT_OK with code 7 gives
            // 7, and RESULT_CANCELED with code 6 gives 6.
            int failure = resultCode == Activity.RESULT_CANCELED && response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response;
            listener.onIabPurchaseFinished(new IabResult(failure, "Purchase not completed"), null);
            return true;
        }
        try {
            // The purchase is tagged with the item type saved when the flow was launched.
            Purchase purchase = new Purchase(mPurchasingItemType,
                    data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException | NullPointerException e) {
            // A parse failure is reported as an error result with no purchase.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Asks the service for everything the user owns, in-app items and subscriptions, off the main
     * thread. querySkuDetails is accepted for the callers' sake; prices come from the app's server.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
            return;
        }
        // Calls to the service block, so each query does its paging on a new thread.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                // Subscriptions are queried only after the in-app query succeeded and only if
                // setup found them supported. The first non-OK code is the one the result reports.
                if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                    response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                }
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
            } catch (RemoteException | JSONException | NullPointerException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory.");
            }
            final IabResult finalResult = result;
            // A failed query gives the listener a null inventory, never a partial one.
            final Inventory finalInventory = result.isSuccess() ? inventory : null;
            mHandler.post(() -> {
                // The disposed flag is checked when the post runs on the main thread, so a dispose
                // during the query suppresses the callback.
                if (!mDisposed) listener.onQueryInventoryFinished(finalResult, finalInventory);
            });
        }).start();
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        // Pages through owned items. Each reply may carry a continuation token, and the loop
        // repeats with it until the token is null or empty.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The purchase data and signature lists are paired by index.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // A null bundle or a reply without a code counts as OK. An Integer or Long code is
        // returned as an int (7L gives 7), and any other type counts as ERROR.
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) ((Long) code).longValue();
        return BILLING_RESPONSE_RESULT_ERROR;
    }

    private void logDebug(String message) {
        // Logs only after enableDebugLogging(true).
        if (mDebugLog) Timber.d(message);
    }
}
