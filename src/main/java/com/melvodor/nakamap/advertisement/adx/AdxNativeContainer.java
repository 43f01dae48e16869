/*
 * Shows a Publisher ad for a slot chosen by an XML attribute, and falls back to an ADG ad
 * container when that ad fails. Each loadAd shows the progress view and hides the fallback. It
 * then either sends a new request on the existing ad view or builds one that accepts fluid or
 * medium rectangle sizes. The listener swaps progress for the ad on success, or hides both and
 * reloads the fallback on failure, and destroy releases both ad sources.
 */
package com.melvodor.nakamap.advertisement.adx;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.advertisement.AdContainer;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer;

public class AdxNativeContainer extends FrameLayout implements AdContainer {
    private PublisherAdView mPublisherAdView = null;
    private AdxNativeAdType mAdType = null;
    private final View mProgressContainer;
    private final AdGenerationContainer mAdGenerationContainer;

    public AdxNativeContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.adx_native_container, this);

        // The ad type is fixed here and has no setter. When no attribute is given, as with the
        // shorter constructors, getInt returns the default -1 and the conversion decides the type.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdxNativeContainer, defStyleAttr, 0);
        try {
            mAdType = AdxNativeAdType.convertStyleableEnumToType(typedArray.getInt(0, -1));
        } finally {
            // Recycling in finally returns the array even if the conversion throws.
            typedArray.recycle();
        }

        mProgressContainer = findViewById(R.id.adx_loading_container);
        mAdGenerationContainer = (AdGenerationContainer) findViewById(R.id.adx_native_ad_generation_container);
    }

    public AdxNativeContainer(Context context) {
        this(context, null);
    }

    public AdxNativeContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void loadAd() {
        final AdxEventSender event = new AdxEventSender(getContext());

        // Every load starts in the loading state with the fallback hidden, so an earlier fallback
        // ad is not left showing over a new request.
        mProgressContainer.setVisibility(VISIBLE);
        mAdGenerationContainer.setVisibility(GONE);

        if (mPublisherAdView != null) {
            // INVISIBLE keeps the old ad's space while the new request runs. The listener from the
            // first build refers to this same view, so it is shown again on success.
            mPublisherAdView.setVisibility(INVISIBLE);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mPublisherAdView.loadAd(adRequest);
            event.sendEventRequest(mAdType);
            return;
        }

        final PublisherAdView publisherAdView = new PublisherAdView(getContext());
        publisherAdView.setAdUnitId(mAdType.getId());
        // The request accepts either a fluid-size creative or a 300x250 one.
        publisherAdView.setAdSizes(AdSize.FLUID, AdSize.MEDIUM_RECTANGLE);
        publisherAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                event.sendEventSuccess(mAdType);
                publisherAdView.setVisibility(VISIBLE);
                // On success the progress view becomes INVISIBLE and keeps its space. On failure
                // both views become GONE, so only the fallback takes up room.
                mProgressContainer.setVisibility(INVISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                event.sendEventFailure(mAdType, errorCode);
                publisherAdView.setVisibility(GONE);
                mProgressContainer.setVisibility(GONE);
                loadAdGenerationAd();
            }
        });
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        publisherAdView.loadAd(adRequest);
        event.sendEventRequest(mAdType);
        addView(publisherAdView);

        mPublisherAdView = publisherAdView;
    }

    @Override
    public void destroy() {
        if (mPublisherAdView != null) {
            mPublisherAdView.destroy();
            mPublisherAdView = null;
        }

        // The fallback container comes from the layout and always exists, so it is destroyed
        // unconditionally, unlike the ad view, which may be null.
        mAdGenerationContainer.destroy();
    }

    private void loadAdGenerationAd() {
        mAdGenerationContainer.setVisibility(VISIBLE);
        mAdGenerationContainer.reload();
    }
}
