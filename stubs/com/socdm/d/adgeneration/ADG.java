// Stand-in for the ADG (Ad Generation) ad SDK's ad view (not served): an empty frame that never
// has an ad. Each start answers "no ad" to its listener on the main thread, so the app's own
// fallback runs.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.DTBAdResponse;

public class ADG extends FrameLayout {

    public enum AdFrameSize {
        SP(320, 50), RECT(300, 250), TABLET(728, 90), LARGE(320, 100), FREE(0, 0);

        private int width;
        private int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public AdFrameSize setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADGListener listener;
    private String locationId;
    private AdFrameSize adFrameSize = AdFrameSize.SP;
    private float adScale = 1f;
    private boolean informationIconViewDefault;
    private boolean usePartsResponse;
    /**
     * Stored only: test mode changes nothing here, since every request ends in NO_AD.
     */
    private boolean enableTestMode;
    private boolean started;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public AdFrameSize getAdFrameSize() {
        return adFrameSize;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
    }

    public float getAdScale() {
        return adScale;
    }

    public void setAdScale(float adScale) {
        this.adScale = adScale;
    }

    public boolean getInformationIconViewDefault() {
        return informationIconViewDefault;
    }

    public void setInformationIconViewDefault(boolean value) {
        informationIconViewDefault = value;
    }

    public boolean getUsePartsResponse() {
        return usePartsResponse;
    }

    public void setUsePartsResponse(boolean value) {
        usePartsResponse = value;
    }

    public boolean getEnableTestMode() {
        return enableTestMode;
    }

    public void setEnableTestMode(boolean value) {
        enableTestMode = value;
    }

    /**
     * Empty here, so the Amazon bid response is dropped and never affects a request.
     */
    public void addHeaderBiddingParamsWithAmznAdResponse(DTBAdResponse response) {
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    /** Requests an ad: there never is one, so the listener hears NO_AD. */
    public void start() {
        started = true;
        handler.post(() -> {
            if (started && listener != null) {
                started = false;
                listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
            }
        });
    }

    public void stop() {
        started = false;
    }

    public void destroyAdView() {
        stop();
        listener = null;
        removeAllViews();
    }

    /**
     * Returns the given view unchanged, with no mediation view built around it.
     */
    public View getNativeMediationView(ViewGroup adView) {
        return adView;
    }

    /**
     * Empty here, so nothing is removed on reload.
     */
    public void setAutomaticallyRemoveOnReload(View view) {
    }
}
