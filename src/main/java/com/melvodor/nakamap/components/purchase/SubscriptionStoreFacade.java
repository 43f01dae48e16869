/*
 * Builds a fresh billing helper on each call and asks the store which items the user owns. The
 * inventory then goes to SubscriptionBillingUtils.postSubscriptionRestore. A failed setup or query
 * is only logged to Crashlytics, and the user sees nothing.
 */
package com.melvodor.nakamap.components.purchase;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.nakamap.billing.IabHelper;
import com.melvodor.nakamap.billing.SubscriptionBillingUtils;

/**
 * Restores the premium subscription from what the store says the user owns.
 */
public class SubscriptionStoreFacade {

    public static void postSubscriptionRestore(final Activity activity) {
        final IabHelper iabHelper = new IabHelper(activity);
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(setupResult -> {
            if (!setupResult.isSuccess()) {
                // The helper is disposed on failure too, since this call is its only use.
                iabHelper.dispose();
                Crashlytics.logException(new NakamapException.Error(String.format("IabHelper Setup failed. %s", setupResult.toString())));
                return;
            }
            iabHelper.queryInventoryAsync(false, (result, inventory) -> {
                // Disposed as soon as the query answers, success or not; a null inventory is
                // treated like a failed query.
                iabHelper.dispose();
                if (result.isFailure() || inventory == null) {
                    Crashlytics.logException(new NakamapException.Error(String.format("Inventory Async failed. %s", result.getMessage())));
                    return;
                }
                SubscriptionBillingUtils.postSubscriptionRestore(activity, inventory);
            });
        });
    }
}
