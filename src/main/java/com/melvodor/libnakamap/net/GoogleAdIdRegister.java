package com.melvodor.libnakamap.net;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder;

import java.util.Map;

/**
 * The device's advertising id: read from Google Play services, registered with the server
 * (POST /1/ad/idents) and remembered as the value ADVERTISING_ID once the server has it.
 */
public class GoogleAdIdRegister {

    private static final GoogleAdIdRegister INSTANCE = new GoogleAdIdRegister();

    private Context mContext;

    public interface GetGoogleAdIdCallBack {
        /** adId is null when the device has none. */
        void onSuccess(String adId, boolean isLimitAdTrackingEnabled);

        void onError(Exception e);
    }

    private GoogleAdIdRegister() {}

    public static GoogleAdIdRegister getInstance() {
        return INSTANCE;
    }

    /** The application context that Play services are asked with; set when the app starts. */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Reads the id on the calling thread, which must not be the main thread. */
    public void getGoogleAdId(GetGoogleAdIdCallBack callback) {
        AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess(info.getId(), info.isLimitAdTrackingEnabled());
    }

    /** Reads the id on a worker thread. */
    public void registerGoogleAdId(final GetGoogleAdIdCallBack callback) {
        API.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                getGoogleAdId(callback);
            }
        });
    }

    public void saveGoogleAdId(String adId) {
        TransactionDatastore.setValue("ADVERTISING_ID", adId == null ? "" : adId);
    }

    /** Registers the id for the current user and remembers it once the server has it. */
    public void sendServerGoogleAdId(final String adId) {
        Map<String, String> params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build();
        params.put("vendor", "google");
        params.put("ident", adId);
        API.postAdIdents(params, new API.APICallback<APIRes.Success>() {
            @Override
            public void onRequest() {
            }

            @Override
            public void onResponse(APIRes.Success response) {
                saveGoogleAdId(adId);
            }

            @Override
            public void onError(int statusCode, String body) {
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onInvalidTokenError(String body) {
            }
        });
    }
}
