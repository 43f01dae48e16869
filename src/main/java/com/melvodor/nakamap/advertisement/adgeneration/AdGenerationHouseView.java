/*
 * Draws an ADG native house ad as a single main image inside its image frame. When the ad's
 * description parses as an in-app intent scheme or a custom HTTP scheme, clicks on the image run
 * that action. loadAd also sends the load events on behalf of the container. AB impression and
 * click events go to the tracking API and Firebase only when the ad has a sponsored field and a
 * current user exists.
 */
package com.melvodor.nakamap.advertisement.adgeneration;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.net.tracking.TrackingApiKt;
import com.melvodor.libnakamap.net.tracking.UserTrackingParams;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.RoundClipFrameLayout;
import com.melvodor.nakamap.tracking.answers.HouseAdTransitionInAppEventManager;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory;
import com.melvodor.nakamap.utils.schemes.intent.GroupIntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;
import com.socdm.d.adgeneration.nativead.ADGData;
import com.socdm.d.adgeneration.nativead.ADGMediaView;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

class AdGenerationHouseView extends FrameLayout {
    private final RoundClipFrameLayout mMainImageFrameView;

    public AdGenerationHouseView(Context context) {
        this(context, null);
    }

    public AdGenerationHouseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdGenerationHouseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.ad_generation_house_view, this);
        mMainImageFrameView = findViewById(R.id.ad_generation_view_main_image);
    }

    /**
     * Returns false only when the media cannot load, after sending the failure event; the
     * container then calls onLoadFailed. Every other path sends one success event and returns
     * true, with or without a click action.
     */
    public boolean loadAd(AdGenerationAdType type, ADGNativeAd adgNativeAd) {
        AdGenerationEventSender event = new AdGenerationEventSender(getContext());
        if (!adgNativeAd.canLoadMedia()) {
            event.sendEventFailure(type, "CantUseAdMainImage");
            return false;
        }

        // The impression is recorded once per accepted ad, before the image is built.
        sendBannerABTestImpressionEvent(adgNativeAd);

        View imageView;
        // GIF main images are loaded by URL through ImageLoaderView; other images use the SDK's
        // media view.
        if (adgNativeAd.getMainImage().getUrl().endsWith(".gif")) {
            imageView = new ImageLoaderView(getContext());
            ((ImageLoaderView)imageView).loadImage(adgNativeAd.getMainImage().getUrl());
        } else {
            imageView = new ADGMediaView(getContext());
            ((ADGMediaView) imageView).setAdgNativeAd(adgNativeAd);
            ((ADGMediaView) imageView).load();
        }
        // Stamp and settings banners drop the frame's corner radius.
        if (type.isStampBanner()) {
            mMainImageFrameView.setCornerRadius(0);
        }
        mMainImageFrameView.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The SDK click event covers the whole view; an image listener set below takes clicks on
        // the image itself.
        adgNativeAd.setClickEvent(getContext(), this, null);

        // The description value is read as a URI. The intent scheme is tried before the custom
        // HTTP scheme, and if neither parses, the image keeps only the SDK click handling.
        if (adgNativeAd.getDesc() != null) {
            Uri uri = Uri.parse(adgNativeAd.getDesc().getValue());
            IntentScheme scheme = IntentSchemeFactory.parseScheme(uri);
            if (scheme != null) {
                // Each click sends the transition tracking event and the AB click event before
                // running the scheme.
                imageView.setOnClickListener(v -> {
                    sendTrackingEvent(type, uri.toString());
                    sendBannerABTestClickEvent(adgNativeAd);

                    // Group schemes take the variant that checks the reply scheme; all others use
                    // doAction with true.
                    if (scheme instanceof GroupIntentScheme) {
                        ((GroupIntentScheme) scheme).doActionWithCheckReplyScheme(getContext());
                    } else {
                        scheme.doAction(getContext(), true);
                    }
                });
                event.sendEventSuccess(type);
                return true;
            }
            CustomHttpScheme customHttpScheme = CustomHttpSchemeFactory.parseScheme(uri);
            if (customHttpScheme != null) {
                imageView.setOnClickListener(v -> {
                    sendTrackingEvent(type, uri.toString());
                    sendBannerABTestClickEvent(adgNativeAd);

                    customHttpScheme.doAction(getContext());
                });
                event.sendEventSuccess(type);
                return true;
            }
        }
        event.sendEventSuccess(type);
        return true;
    }

    /**
     * Forwards the slot's ad name and the clicked URI to HouseAdTransitionInAppEventManager.
     */
    private void sendTrackingEvent(AdGenerationAdType adType, String clickUrl) {
        HouseAdTransitionInAppEventManager.sendTrackingEvent(adType.getAdName(), clickUrl);
    }

    // 検索AB結果取得用の広告バナー(自社広告)のimpression,click計測
    private void sendBannerABTestImpressionEvent(ADGNativeAd adgNativeAd) {
        UserValue user = AccountRepository.getCurrentUser();
        ADGData sponsored = adgNativeAd.getSponsored();
        // Without a sponsored value or a current user, nothing is sent to either the tracking API
        // or Firebase.
        if (sponsored == null || user == null) {
            return;
        }
        TrackingApiKt.postTrackingUserId(user.getUid(), new UserTrackingParams.SearchTopHeaderABImpression(sponsored.getValue()));
        // FireBaseの方はログ計測のみ
        Bundle bundle = new Bundle();
        bundle.putString("sponsored", sponsored.getValue());
        FirebaseAnalytics.getInstance(getContext().getApplicationContext()).logEvent("adg_自社広告_load_ok", bundle);
    }

    private void sendBannerABTestClickEvent(ADGNativeAd adgNativeAd) {
        // Same rule as the impression event, but this one is sent once per click.
        UserValue user = AccountRepository.getCurrentUser();
        ADGData sponsored = adgNativeAd.getSponsored();
        if (sponsored == null || user == null) {
            return;
        }
        // 自社広告のclickイベント
        TrackingApiKt.postTrackingUserId(user.getUid(), new UserTrackingParams.SearchTopHeaderABClick(sponsored.getValue()));
        // FireBaseはログ計測のみ
        Bundle bundle = new Bundle();
        bundle.putString("sponsored", sponsored.getValue());
        FirebaseAnalytics.getInstance(getContext().getApplicationContext()).logEvent("adg_自社広告_clickHouseAd", bundle);
    }
}
