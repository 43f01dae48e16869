/*
 * Shows a native AdX ad with a loading indicator while it loads, and switches to an
 * AdGenerationContainer fallback when the AdX request fails. The ad unit comes from the layout
 * attribute through AdxNativeAdType. loadAd creates the PublisherAdView on its first call and
 * reuses it afterwards, and the ad listener toggles the ad view, the progress view and the
 * fallback, so after a load completes either the ad view or the fallback is left visible.
 */
package com.melvodor.nakamap.adx;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.adgeneration.AdGenerationContainer;

public class AdxNativeContainer extends FrameLayout {
    @Nullable
    private PublisherAdView mPublisherAdView = null;
    @NonNull
    private final View mProgressContainer;
    @NonNull
    private final AdGenerationContainer mAdGenerationContainer;
    @Nullable
    private AdxNativeAdType mAdType = null;

    @SuppressWarnings("WeakerAccess")
    public AdxNativeContainer(Context context) {
        this(context, null);
    }

    @SuppressWarnings("WeakerAccess")
    public AdxNativeContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdxNativeContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // layoutファイルを呼び出し
        LayoutInflater.from(context).inflate(R.layout.adx_native_container, this);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdxNativeContainer,
                defStyleAttr, 0);
        int enumType = a.getInt(0, -1);
        // Unlike AdxContainer, the raw value, including -1 when the attribute is absent, is passed
        // straight to the converter.
        mAdType = AdxNativeAdType.convertStyleableEnumToType(enumType);

        mProgressContainer = findViewById(R.id.adx_loading_container);
        mAdGenerationContainer = (AdGenerationContainer) findViewById(R.id.adx_native_ad_generation_container);
        a.recycle();
    }

    /**
     * Each call resets to the loading state, with progress shown and the fallback hidden; on reuse
     * the ad view is made invisible rather than gone, so it keeps its space until the listener
     * shows it again.
     */
    public void loadAd() {
        mProgressContainer.setVisibility(View.VISIBLE);
        mAdGenerationContainer.setVisibility(View.GONE);
        if (mPublisherAdView != null) {
            mPublisherAdView.setVisibility(View.INVISIBLE);
            // 広告を設定・ロード
            PublisherAdRequest request = new PublisherAdRequest.Builder().build();
            mPublisherAdView.loadAd(request);
        } else {
            // AdxSDKの広告インスタンスを作成
            final PublisherAdView publisherAdView = new PublisherAdView(getContext());
            publisherAdView.setAdUnitId(mAdType.getAdUnitID());
            // Accepts either a fluid-sized native ad or a 300x250 rectangle for this unit.
            publisherAdView.setAdSizes(AdSize.FLUID, AdSize.MEDIUM_RECTANGLE);

            publisherAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    publisherAdView.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    publisherAdView.setVisibility(View.GONE);
                    mProgressContainer.setVisibility(View.GONE);
                    loadAdGenerationAd();
                }
            });

            // 広告を設定・ロード
            PublisherAdRequest request = new PublisherAdRequest.Builder().build();
            publisherAdView.loadAd(request);

            addView(publisherAdView);
            mPublisherAdView = publisherAdView;
        }
    }

    /**
     * Only hides the ad view; a request still in flight will make it visible again when onAdLoaded
     * fires.
     */
    public void stopAd() {
        if (mPublisherAdView != null) {
            mPublisherAdView.setVisibility(View.INVISIBLE);
        }
    }

    private void loadAdGenerationAd() {
        mAdGenerationContainer.setVisibility(View.VISIBLE);
        mAdGenerationContainer.reload();
    }
}
