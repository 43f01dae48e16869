package com.melvodor.nakamap.components.purchase;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.nakamap.billing.IabHelper;
import com.melvodor.nakamap.billing.SubscriptionBillingUtils;

/**
 * Restores the premium subscription: asks the store for what the user owns, then hands it to the
 * server through {@link SubscriptionBillingUtils#postSubscriptionRestore}.
 */
public final class SubscriptionStoreFacade {

    private SubscriptionStoreFacade() {
    }

    public static void postSubscriptionRestore(final Activity activity) {
        final IabHelper helper = new IabHelper(activity);
        helper.startSetup(setupResult -> {
            if (setupResult.isFailure()) {
                Crashlytics.logException(new NakamapException.Error("Iab setup failed. " + setupResult.getMessage()));
                helper.dispose();
                return;
            }
            helper.queryInventoryAsync(false, (result, inventory) -> {
                if (result.isFailure() || inventory == null) {
                    Crashlytics.logException(new NakamapException.Error("Iab queryInventoryAsync failed. " + result.getMessage()));
                } else {
                    SubscriptionBillingUtils.postSubscriptionRestore(activity, inventory);
                }
                helper.dispose();
            });
        });
    }
}
