/*
 * Sets no content view: on create it reads the default user, asks the server for the subscription
 * products available to this app version, and starts a Google Play purchase of the first one. The
 * billing helper is created on first use and set up asynchronously, and the purchase is launched
 * only from the setup callback. Google Play's answer comes back through onActivityResult, which
 * passes it to the helper and then finishes the activity. On a successful purchase the user is
 * marked premium and the purchase is posted to the server. When the server reports the unlock, the
 * helper is disposed and the application restarted. An empty product list or an API error also
 * finishes the activity.
 */
package com.melvodor.nakamap.activity.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.SubscriptionStoreValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.billing.IabHelper;
import com.melvodor.nakamap.billing.IabResult;
import com.melvodor.nakamap.billing.Purchase;
import com.melvodor.nakamap.billing.SubscriptionBillingUtils;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.SignOutUtils;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionStoreActivity extends Activity {

    /**
     * Captured once in onCreate and reused twice: for the product list request and, after a
     * successful purchase, to switch the user to premium.
     */
    private UserValue mDefaultUser;

    /** 課金処理ヘルパー */
    private IabHelper mIabHelper;

    @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mDefaultUser = AccountDatastore.getDefaultUser();
        startPurchaseFlow(mDefaultUser);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tearDownIabHelper();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A null helper means no purchase flow from this instance is pending, or it was already
        // torn down, so there is nothing to dispatch and the screen just closes.
        if (mIabHelper == null) {
            finish();
            return;
        }

        // The helper reports whether it recognised the result; only unrecognised results go to the
        // superclass. finish() runs in both cases, because this screen exists only for the
        // purchase.
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }

    private void startPurchaseFlow(UserValue user) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, user);
        // The version name is sent so the server can return the products offered to this app
        // version.
        params.put("version", AppUtil.getAppVersionName());
        API.getStoreSubscriptionList(params, new LobiAPICallback<APIRes.GetStoreSubscriptionList>(this, false) {

            @Override
            public void onResponse(APIRes.GetStoreSubscriptionList response) {
                super.onResponse(response);
                // Only the first item in the server's list is ever offered; any later items are
                // ignored.
                if (response.items.size() > 0) {
                    purchasePremium(response.items.get(0));
                }
                else{
                    postToHandler(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(SubscriptionStoreActivity.this, R.string.lobi_not_found_available_premium_subscription, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }

            @Override
            protected void onPostError() {
                super.onPostError();
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    private void purchasePremium(final SubscriptionStoreValue purchaseProduct) {
        // The helper survives between calls, so setup runs only when none exists yet; otherwise
        // the purchase is launched straight away.
        if (mIabHelper == null) {
            // 初回起動時など
            mIabHelper = new IabHelper(this);
            mIabHelper.enableDebugLogging(false);
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // When setup fails the failure is only reported to Crashlytics and no purchase
                    // is launched.
                    if (!result.isSuccess()) {
                        Crashlytics.logException(new NakamapException.Error(String.format("IabHelper Setup failed. %s", result.toString())));
                        return;
                    }
                    purchaseItemFromGooglePlay(purchaseProduct);
                }
            });
        } else {
            purchaseItemFromGooglePlay(purchaseProduct);
        }
    }

    /**
     * Google Playに課金フローを呼び出す
     *
     * @param purchaseProduct
     */
    private void purchaseItemFromGooglePlay(SubscriptionStoreValue purchaseProduct) {
        // The request code given here is the one that comes back in onActivityResult. The trailing
        // string is passed to the helper together with the product id.
        mIabHelper.launchSubscriptionPurchaseFlow(this,
                purchaseProduct.getProductId(),
                10002,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        // The listener can fire after tearDownIabHelper has cleared the field, for
                        // example once the activity is destroyed, so it stops here in that case.
                        if(mIabHelper == null)
                        {
                            return;
                        }

                        if(result.isFailure()){
                            return;
                        }

                        // The user is marked premium locally before the purchase is posted to the
                        // server; the restart waits for the server's unlock callback.
                        SubscriptionBillingUtils.changeUserStatusPremium(mDefaultUser);
                        postSubscriptionUnlock(info);
                    }
                }, "subscription");
    }

    private void postSubscriptionUnlock(Purchase info) {
        SubscriptionBillingUtils.postSubscriptionUnlock(this, info, new SubscriptionBillingUtils.OnSubscriptionUnlockListener() {

            @Override
            public void onSubscriptionUnlock(String purchaseProductId) {
                // The helper is disposed before the restart so it does not outlive the process
                // being restarted.
                tearDownIabHelper();
                SignOutUtils.restartApplication(getApplicationContext());
            }
        });
    }


    /**
     * Can be called repeatedly: after the first call the field is null, and later calls only
     * assign null again.
     */
    private void tearDownIabHelper() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }
        mIabHelper = null;
    }

    /**
     * Entry point for other screens; no extras are needed, because the user and the product are
     * both resolved inside the activity.
     */
    public static void startSubscriptionActivity(Context context) {
        context.startActivity(new Intent(context, SubscriptionStoreActivity.class));
    }
}
