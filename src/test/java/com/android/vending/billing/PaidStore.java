package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Test code only: the store as it answers when the user pays. A purchase is started through a buy
 * intent and finished by {@link #paidResult}, the data the store hands back to the activity.
 */
public class PaidStore extends IInAppBillingService.Stub {
    private final Context mContext;
    private final ArrayList<String> mOwnedData = new ArrayList<>();
    private final ArrayList<String> mOwnedSignatures = new ArrayList<>();
    private String mPendingSku;

    public PaidStore(Context context) {
        mContext = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return response(0);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mPendingSku = sku;
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwnedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(mOwnedSignatures));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 0;
    }

    /** The user paid for the pending item: it is owned now, and this is the buy screen's result. */
    public Intent paidResult() throws JSONException {
        String json = new JSONObject().put("orderId", "order-" + mOwnedData.size()).put("productId", mPendingSku)
                .put("purchaseState", 0).put("purchaseToken", "token-" + mPendingSku).toString();
        String signature = PurchaseSignature.sign(json);
        mOwnedData.add(json);
        mOwnedSignatures.add(signature);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
