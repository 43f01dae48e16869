/*
 * Renders a house native ad from ADG as one clickable image and sends the tracking events around
 * it. AdGenerationContainer creates one view per received ADGNativeAd for house slots and calls
 * loadAd; a false result makes the container fail the load. loadAd sends the impression event,
 * loads the media view into the rounded frame and binds ADG's click handling to the whole view.
 * The ad's description, read as a URI, may also add an in-app click action on the image.
 */
package com.melvodor.nakamap.adgeneration;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.RoundClipFrameLayout;
import com.melvodor.nakamap.tracking.answers.HouseAdTransitionInAppEventManager;
import com.melvodor.nakamap.tracking.answers.SearchTopHouseAdClickManager;
import com.melvodor.nakamap.tracking.answers.SearchTopHouseAdImpressionManager;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory;
import com.melvodor.nakamap.utils.schemes.intent.GroupIntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;
import com.socdm.d.adgeneration.nativead.ADGMediaView;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

/**
 * The constructor inflates the house layout, and loadAd then fills its image frame.
 */
class AdGenerationHouseView extends FrameLayout {
    /**
     * Rounded frame that receives the ADGMediaView; its corners are squared for stamp banners.
     */
    private final RoundClipFrameLayout mMainImageFrameView;

    public AdGenerationHouseView(Context context) {
        this(context, null);
    }

    public AdGenerationHouseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdGenerationHouseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(getContext()).inflate(R.layout.ad_generation_house_view, this);
        mMainImageFrameView = (RoundClipFrameLayout) findViewById(R.id.ad_generation_view_main_image);
    }


    public boolean loadAd(AdGenerationAdType adType, final ADGNativeAd adgNativeAd) {
        // Without loadable media there is nothing to show. The CantUseAdMainImage error is logged,
        // and false is returned before any view or event is produced.
        if (!adgNativeAd.canLoadMedia()) {
            AdGenerationAnswersEventHelper.sendAnswersErrorLog(adType, AdGenerationAnswersEventHelper.AD_GENERATION_ERROR_CANT_USE_AD_MAIN_IMAGE);
            return false;
        }
        // The impression is counted as soon as the media is loadable, before the image has loaded.
        sendBannerABTestImpressionEvent(adgNativeAd);

        final ADGMediaView mediaView = new ADGMediaView(getContext());
        mediaView.setAdgNativeAd(adgNativeAd);
        mediaView.load();
        if (adType.isStampBanner()) {
            mMainImageFrameView.setCornerRadius(0);
        }

        // The media view fills the frame; ADG's click event is then bound to this whole view.
        mMainImageFrameView.addView(mediaView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 第3引数は使用しないので null を渡す
        adgNativeAd.setClickEvent(getContext(), this, null);

        // The description value is read as a link: an in-app intent scheme is tried first, then
        // the custom HTTP scheme. If neither parses, or there is no description, the image gets no
        // extra listener.
        if (adgNativeAd.getDesc() != null) {
            final Uri headerUri = Uri.parse(adgNativeAd.getDesc().getValue());
            final IntentScheme scheme = IntentSchemeFactory.parseScheme(headerUri);
            if (scheme != null) {
                // The click sends the transition event, with the slot name and URL, and the A/B
                // click event before acting.
                mediaView.setOnClickListener(v -> {
                    sendTrackingEvent(adType, headerUri.toString());
                    sendBannerABTestClickEvent(adgNativeAd);
                    // Group links go through doActionWithCheckReplyScheme; every other intent
                    // scheme uses doAction with true.
                    if (scheme instanceof GroupIntentScheme) {
                        GroupIntentScheme groupIntentScheme = (GroupIntentScheme) scheme;
                        groupIntentScheme.doActionWithCheckReplyScheme(getContext());
                    } else {
                        scheme.doAction(getContext(), true);
                    }
                });
            } else {
                final CustomHttpScheme customHttpScheme = CustomHttpSchemeFactory.parseScheme(headerUri);
                if (customHttpScheme != null) {
                    mediaView.setOnClickListener(v -> {
                        sendTrackingEvent(adType, headerUri.toString());
                        sendBannerABTestClickEvent(adgNativeAd);
                        customHttpScheme.doAction(getContext());
                    });
                }
            }
        }

        return true;
    }

    private void sendTrackingEvent(AdGenerationAdType adType, String url) {
        HouseAdTransitionInAppEventManager.sendTrackingEvent(adType.getAdName(), url);
    }


    private void sendBannerABTestImpressionEvent(ADGNativeAd adgNativeAd) {
        // The sponsored field carries the A/B test label. When it is null, no impression is sent,
        // and the click helper below follows the same rule.
        if (adgNativeAd.getSponsored() != null) {
            SearchTopHouseAdImpressionManager.sendTrackingEvent(adgNativeAd.getSponsored().getValue());
        }
    }

    private void sendBannerABTestClickEvent(ADGNativeAd adgNativeAd) {
        if (adgNativeAd.getSponsored() != null) {
            SearchTopHouseAdClickManager.sendTrackingEvent(adgNativeAd.getSponsored().getValue());
        }
    }

}
