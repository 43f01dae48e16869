/*
 * Sends stamp purchase data to the server so the stamps are unlocked or restored for the default
 * user. postUnlock posts one purchase and reports through exactly one of its two listeners.
 * postRestore packs all purchases of an inventory into one request and shows a toast on success.
 * Both requests carry the user token, the platform, the signed purchase JSON wrapped as a JSON
 * array, and the signature.
 */
package com.melvodor.nakamap.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.nakamap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class StampBillingUtils {

    public static interface OnUnlockListener {
        public void onUnlock(String sku);
    }

    public static interface OnErrorListener {
        public void onError(String message);
    }

    /**
     * Both listeners must be non-null. errorListener fires on a false success flag or an API
     * error, and unlockListener fires with the sku otherwise.
     */
    public static void postUnlock(final Context context, final Purchase purchase, final OnUnlockListener unlockListener, final OnErrorListener errorListener) {
        // Post stamp to server after checking purchase
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("platform", "android");
        // Hook data need to be jsonArray.
        params.put("signed_data", String.format("[%s]", purchase.getOriginalJson()));
        params.put("signature", purchase.getSignature());

        final String sku = purchase.getSku();
        API.postStoreStampUnlock(params, new API.DefaultAPICallback<APIRes.PostStoreStampUnlock>(context) {
            @Override
            public void onResponse(APIRes.PostStoreStampUnlock object) {
                super.onResponse(object);

                if (!object.success) {
                    errorListener.onError("Failed to unlock sku: " + sku + ". Success flag is false.");
                    return;
                }
                Timber.d("Purchase is " + sku);
                unlockListener.onUnlock(sku);
            }

            @Override
            public void onError(int status_code, String message) {
                super.onError(status_code, message);
                errorListener.onError("Failed to unlock sku: " + sku + " with api error. status code: " + status_code);
            }
        });
    }

    public static void postRestore(final Activity activity, Inventory inventory) {

        // An empty purchase list means nothing to restore; it is reported as success without any
        // request.
        final List<Purchase> purchaseList = inventory.getAllPurchases();
        final ArrayList<String> signedDataList = new ArrayList<>();
        final ArrayList<String> signatureList = new ArrayList<>();

        if (purchaseList != null && purchaseList.isEmpty()) {
            // No restore stamps
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run through runOnUiThread because a toast has to be shown from the UI
                    // thread.
                    Toast.makeText(activity.getApplicationContext(), R.string.lobi_restore_succeed, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // Signed data and signatures are appended in the same order, so index i of each list
        // belongs to the same purchase.
        for (Purchase item : purchaseList) {
            final String sku = item.getSku();
            final String signedData = item.getOriginalJson();
            final String signature = item.getSignature();

            Timber.i("restore stamp " + sku);
            signedDataList.add(signedData);
            signatureList.add(signature);
        }
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("platform", "android");
        // Hook data need to be jsonArray.
        params.put("signed_data", String.format("[%s]", TextUtils.join(",", signedDataList)));
        params.put("signature", TextUtils.join(",", signatureList));

        API.postStoreRestore(params, new API.DefaultAPICallback<APIRes.PostStoreRestore>(activity) {
            @Override
            public void onResponse(APIRes.PostStoreRestore object) {
                super.onResponse(object);

                // A failed restore is only logged; the user sees no toast and the caller gets no
                // notice.
                if (!object.success) {
                    Timber.i("Failed to restore.");
                    return;
                }
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.lobi_restore_succeed, Toast.LENGTH_LONG).show();
                    }
                });
                // Written only after a successful restore, after the toast has been queued.
                AccountDatastore.setKKValue("UPDATE_AT", "GET_STAMPS", -1L);
            }
        });
    }

    /**
     * The sku argument is not used, so every call returns the same value.
     */
    public static String createDeveloperPayload(String sku) {
        return "";
    }
}
