/*
 * Fetches one bid-lift ad for a group and unit and reports the result through a Listener. load
 * builds a fetcher from the injected AdRequestFactory and runs it on the AsyncTask thread pool.
 * Its success callback goes into handleResponse, which turns the response's adStatus into a
 * failure code or a parsed Creative. The listener then gets onSucceeded with a Creative, or
 * onFailed with NO_ADS or SERVER_ERROR.
 */
package jp.lorlevik.fluctsdk.internal.bidlift;

import android.content.Context;
import android.os.AsyncTask;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.network.AdFetcher;
import jp.lorlevik.fluctsdk.internal.network.AdRequestFactory;
import jp.lorlevik.fluctsdk.internal.network.AdResponse;
import jp.lorlevik.fluctsdk.shared.MediaId;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest {
    public static final String tag = "c";

    /**
     * onFailed carries NO_ADS when no usable ad came back, and SERVER_ERROR for transport, status
     * or JSON problems.
     */
    public interface Listener {
        void onFailed(LorlevikErrorCode errorCode);
        void onSucceeded(Creative creative);
    }

    public final String groupId;
    public final String unitId;
    public final int height;
    public final int width;
    public final AdRequestFactory requestFactory;
    public final Listener listener;

    public AdRequest(String groupId, String unitId, int height, int width, AdRequestFactory requestFactory, Listener listener) {

        this.groupId = groupId;
        this.unitId = unitId;

        this.height = height;
        this.width = width;

        this.requestFactory = requestFactory;

        this.listener = listener;
    }

    public void load(Context context) {
        // The factory takes width before height, as decimal strings, though this constructor takes
        // height first; a 320x50 request passes "320" then "50".
        final AdFetcher fetcher = requestFactory.create(context, new MediaId(groupId, unitId), String.valueOf(width), String.valueOf(height));
        fetcher.setListener(new AdFetcher.FetcherListener() {
            @Override
            public void onSuccess(AdResponse response, AdFetcher.FetchMeta fetchMeta) {
                try {
                    LorlevikInternalLog.d(tag, "success request g: %s, u: %s", groupId, unitId);
                    handleResponse(response);
                } catch (JSONException e) {
                    LorlevikInternalLog.d(tag, "invalid json, error: %s", e.toString());
                    listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(AdResponse adResponse, Exception e, AdFetcher.FetchMeta fetchMeta) {
                LorlevikInternalLog.d(tag, "failed request g: %s, u: %s", groupId, unitId);
                listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
            }
        });

        // The shared thread pool lets several requests run at once instead of queueing on
        // AsyncTask's serial default executor.
        fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Throws JSONException instead of reporting it, so a direct caller must turn it into a
     * failure, as load does. Status 204 and an empty parse both mean NO_ADS; any other status but
     * 200 means SERVER_ERROR.
     */
    public void handleResponse(AdResponse response) throws JSONException {
        JSONObject json = new JSONObject(response.getBody());
        final int adStatus = json.getInt("adStatus");

        if (adStatus == 204) {
           LorlevikInternalLog.d(tag, "no ad");
           listener.onFailed(LorlevikErrorCode.NO_ADS);
           return;
        }

        if (adStatus != 200) {
            LorlevikInternalLog.d(tag, "invalid ad status, ad status: %s", adStatus);
            listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
            return;
        }

        Creative creative = Creative.parse(json, unitId);
        if (creative == null) {
            listener.onFailed(LorlevikErrorCode.NO_ADS);
            return;
        }

        listener.onSucceeded(creative);
    }
}
