/*
 * Hosts one banner Publisher ad view that spans the full display width at the medium rectangle
 * aspect ratio. The first reload builds the ad view, attaches a listener and adds it as a child;
 * later reloads only send a new request on it. Each load reports request, success and failure
 * events, and a failure also runs an optional callback. setAdType must be called before loading
 * because the unit id and events come from it, and destroy drops the view so the next reload
 * builds a fresh one.
 */
package com.melvodor.nakamap.advertisement.adx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.advertisement.ObservableAdContainer;
import com.melvodor.nakamap.utils.schemes.LayoutUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import timber.log.Timber;

public class AdxContainer extends FrameLayout implements ObservableAdContainer {

    private AdxAdType mAdType = null;
    private PublisherAdView mPublisherAdView = null;
    private Function0<Unit> mOnLoadFailed = null;
    /**
     * Display width and the matching medium-rectangle height in dp, recomputed before each measure
     * and before the ad view is first built.
     */
    private float expandDpWidth = 0;
    private float expandDpHeight = 0;

    public AdxContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.adx_container, this);
    }

    public AdxContainer(Context context) {
        this(context, null);
    }

    public AdxContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void loadAd() {
        reload();
    }

    /**
     * Once a view exists, a reload only issues a new request on it, keeping the listener and ad
     * size from the first build, so a later change in display width does not change the requested
     * ad size.
     */
    public void reload() {
        final AdxEventSender event = new AdxEventSender(getContext());

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        if (mPublisherAdView != null) {
            mPublisherAdView.loadAd(adRequest);
            event.sendEventRequest(mAdType);
            return;
        }

        updateExpandRate();

        final PublisherAdView publisherAdView = new PublisherAdView(getContext());
        // The dp sizes are truncated to ints. For example, a display 1080 px wide at density 3.0
        // gives 360 dp, and 360 / 300 * 250 gives a 300 dp height.
        publisherAdView.setAdSizes(new AdSize((int) expandDpWidth, (int) expandDpHeight));
        publisherAdView.setAdUnitId(mAdType.getAdUnitID());
        publisherAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Timber.v("AdxContainer: onAdLoad");
                event.sendEventSuccess(mAdType);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Timber.e("AdxContainer: onAdFailedToLoad with Error Code " + i);

                // The callback is optional and runs before the failure event is sent.
                if (mOnLoadFailed != null) {
                    mOnLoadFailed.invoke();
                }

                event.sendEventFailure(mAdType, i);
            }
        });
        publisherAdView.loadAd(adRequest);
        event.sendEventRequest(mAdType);
        mPublisherAdView = publisherAdView;

        addView(publisherAdView);
    }

    public void setAdType(AdxAdType adType) {
        mAdType = adType;
    }

    @Override
    public Function0<Unit> getOnLoadFailed() {
        return mOnLoadFailed;
    }

    @Override
    public void setOnLoadFailed(Function0<Unit> mOnLoadFailed) {
        this.mOnLoadFailed = mOnLoadFailed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateExpandRate();

        // The height is derived with integer arithmetic in the 300:250 ratio, so 1080 px wide
        // gives 1080 * 250 / 300 = 900 px. Both specs are EXACTLY, so the parent's measure specs
        // are ignored entirely.
        int viewWidth = (int) (expandDpWidth * getContext().getResources().getDisplayMetrics().density);
        int viewHeight = viewWidth * AdSize.MEDIUM_RECTANGLE.getHeight() / AdSize.MEDIUM_RECTANGLE.getWidth();

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void destroy() {
        // Clearing the reference makes the next reload build a new ad view instead of reusing the
        // destroyed one.
        if (mPublisherAdView != null) {
            mPublisherAdView.destroy();
            mPublisherAdView = null;
        }
    }

    /**
     * The width comes from the display size reported by LayoutUtils, not from this view's own
     * measured width.
     */
    private void updateExpandRate() {
        float density = getContext().getResources().getDisplayMetrics().density;

        float pxWidth = LayoutUtils.getDisplaySize(getContext()).x;
        expandDpWidth = pxWidth / density;

        float rateWidth =  expandDpWidth / AdSize.MEDIUM_RECTANGLE.getWidth();
        expandDpHeight = rateWidth * AdSize.MEDIUM_RECTANGLE.getHeight();
    }
}
