/*
 * Reports subscription purchases to the server for the default user. postSubscriptionUnlock sends
 * a single purchase. postSubscriptionCheck and postSubscriptionRestore first filter an inventory's
 * purchases down to owned "subs" skus and send those together. checkSubscriptionContinue sets up
 * an IabHelper, queries the inventory asynchronously, and passes the result to
 * postSubscriptionCheck. A successful restore marks the user as gold premium and restarts the app.
 * Purchase and check requests also send the payment agency code, while restore requests do not.
 */
package com.melvodor.nakamap.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.type.PremiumRank;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.SignOutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Utilities for Billing Subscription.
 */
public class SubscriptionBillingUtils {

    // Subscriptions
    public static final String SUBSCRIPTION_ID_PREMIUM = "com.melvodor.nakamap.subscription.premium.monthly240";

    /**
     * Item type passed to getAllOwnedSkus to select subscription skus.
     */
    private static final String BILLING_TYPE_SUBS = "subs";
    /**
     * Sent as payment_agency on purchase and check requests; restore requests omit it.
     */
    private static final String PAYMENT_AGENCY = "2";

    public static interface OnSubscriptionUnlockListener {
        public void onSubscriptionUnlock(String sku);
    }

    /**
     * Builds the request from the purchase and delegates the sending; the listener may be null.
     */
    public static void postSubscriptionUnlock(final Context context, Purchase purchase,
            final OnSubscriptionUnlockListener listener) {

        final String sku = purchase.getSku();
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("platform", "android");
        params.put("payment_agency", PAYMENT_AGENCY);
        params.put("signed_data", String.format("[%s]", purchase.getOriginalJson()));
        params.put("signature", purchase.getSignature());

        postSubscriptionUnlock(context, params, sku, listener);
    }

    private static void postSubscriptionUnlock(final Context context, Map<String, String> params, final String sku,
            final OnSubscriptionUnlockListener listener) {
        // No onError override here, so API errors get only DefaultAPICallback's handling. The
        // listener is called only when success is true.
        API.postStoreSubscriptionPurchase(params, new API.DefaultAPICallback<APIRes.PostStoreSubscriptionPurchase>(context) {
            @Override
            public void onResponse(APIRes.PostStoreSubscriptionPurchase object) {
                super.onResponse(object);

                if (!object.success) {
                    Timber.i("Failed to unlock subscription" + sku);
                    return;
                }

                // OnSubscriptionUnlockListener
                if (listener != null) {
                    Timber.v("Post server success");
                    listener.onSubscriptionUnlock(sku);
                }
            }
        });
    }

    public static void postSubscriptionCheck(final Context context, Inventory inventory) {
        final List<String> subscriptionList = inventory.getAllOwnedSkus(SubscriptionBillingUtils.BILLING_TYPE_SUBS);
        final List<Purchase> purchaseList = inventory.getAllPurchases();
        final ArrayList<String> signedDataList = new ArrayList<>();
        final ArrayList<String> signatureList = new ArrayList<>();

        // An empty owned-sku list ends the call without a request.
        if (subscriptionList != null && subscriptionList.isEmpty()) {
            // No subscriptions
            return;
        }

        // A purchase is kept once for each owned sku it matches. For example, with owned skus [p]
        // and purchases of p and q, only p's data and signature are sent.
        for (Purchase item : purchaseList) {

            final String sku = item.getSku();
            final String signedData = item.getOriginalJson();
            final String signature = item.getSignature();

            for (String subscriptionSku : subscriptionList) {
                Timber.i("restore subscription " + sku);
                if (TextUtils.equals(subscriptionSku, sku)) {
                    signedDataList.add(signedData);
                    signatureList.add(signature);
                }
            }
        }
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("platform", "android");
        // Hook data need to be jsonArray.
        params.put("signed_data", String.format("[%s]", TextUtils.join(",", signedDataList)));
        params.put("signature", TextUtils.join(",", signatureList));
        params.put("payment_agency", PAYMENT_AGENCY);

        // Success has no further effect here, and failure is only logged.
        API.postStoreSubscriptionPurchase(params, new API.DefaultAPICallback<APIRes.PostStoreSubscriptionPurchase>(context) {
            @Override
            public void onResponse(APIRes.PostStoreSubscriptionPurchase object) {
                super.onResponse(object);

                if (!object.success) {
                    Timber.i("Failed to check subscription");
                }

            }
        });
    }

    public static void postSubscriptionRestore(final Activity activity, Inventory inventory) {
        final List<String> subscriptionList = inventory.getAllOwnedSkus(SubscriptionBillingUtils.BILLING_TYPE_SUBS);
        final List<Purchase> purchaseList = inventory.getAllPurchases();
        final ArrayList<String> signedDataList = new ArrayList<>();
        final ArrayList<String> signatureList = new ArrayList<>();

        // && binds tighter than ||, so an empty purchase list or an empty sku list alone counts as
        // nothing to restore and is reported as success.
        if (purchaseList != null && purchaseList.isEmpty() || subscriptionList != null && subscriptionList.isEmpty()) {
            // No restore premium
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), R.string.lobi_restore_succeed, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        for (Purchase item : purchaseList) {

            final String sku = item.getSku();
            final String signedData = item.getOriginalJson();
            final String signature = item.getSignature();

            for (String subscriptionSku : subscriptionList) {
                Timber.i("restore subscription " + sku);
                if (TextUtils.equals(subscriptionSku, sku)) {
                    signedDataList.add(signedData);
                    signatureList.add(signature);
                }
            }
        }
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("platform", "android");
        // Hook data need to be jsonArray.
        params.put("signed_data", String.format("[%s]", TextUtils.join(",", signedDataList)));
        params.put("signature", TextUtils.join(",", signatureList));

        API.postStoreSubscriptionRestore(params, new API.DefaultAPICallback<APIRes.PostStoreSubscriptionRestore>(activity) {
            @Override
            public void onResponse(APIRes.PostStoreSubscriptionRestore object) {
                super.onResponse(object);

                if (!object.success) {
                    Timber.i("Failed to restore.");
                    return;
                }

                // The user is marked premium before the toast and restart are queued.
                changeUserStatusPremium(AccountDatastore.getDefaultUser());

                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.lobi_restore_succeed, Toast.LENGTH_SHORT).show();
                        SignOutUtils.restartApplication(mContext);
                    }
                });
            }
        });
    }

    /**
     * The user argument is not read. The query is issued only from the setup callback, because the
     * helper must be set up first.
     */
    public static void checkSubscriptionContinue(final Context context, UserValue user) {
        final IabHelper iabHelper = new IabHelper(context);
        iabHelper.enableDebugLogging(false);

        final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // The helper is disposed as soon as inventory results arrive, whether they
                // succeeded or failed.
                iabHelper.dispose();
                // A failure or missing inventory is sent to Crashlytics and stops the flow.
                if (result.isFailure() || inventory == null) {
                    Crashlytics.logException(new NakamapException.Error(String.format("Inventory Async failed. %s", result.getMessage())));
                    return;
                }
                // If there is no any purchases
                if (inventory.getAllPurchases() != null && inventory.getAllPurchases().isEmpty()) {
                    return;
                }
                SubscriptionBillingUtils.postSubscriptionCheck(context, inventory);
            }
        };

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Crashlytics.logException(new NakamapException.Error(String.format("IabHelper Setup failed. %s", result.toString())));
                    return;
                }
                iabHelper.queryInventoryAsync(false, listener);
            }
        });
    }

    /**
     * Builds a copy of the user with premiumRank set to GOLD's value and saves it through
     * updateUserState.
     */
    public static void changeUserStatusPremium(UserValue user) {
        UserValue builder = user.toBuilder().premiumRank(PremiumRank.GOLD.value).build();
        AccountUtils.updateUserState(builder);
    }
}
