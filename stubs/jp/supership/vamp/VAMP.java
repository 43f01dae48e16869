// Stand-in for the VAMP rewarded video SDK (not served): never has an ad. Each load answers
// NO_ADSTOCK to its listener on the main thread, so the app's own failure path runs.
package jp.supership.vamp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class VAMP {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private VAMPListener listener;

    private VAMP(String placementId) {
        this.placementId = placementId;
    }

    public static void setDebugMode(boolean debug) {
    }

    public static VAMP getVampInstance(Activity activity, String placementId) {
        return new VAMP(placementId);
    }

    public void setVAMPListener(VAMPListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            if (listener != null) {
                listener.onFailedToLoad(VAMPError.NO_ADSTOCK, placementId);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
