/*
 * Renders one native ad from the ADG SDK into a vertical layout that the constructor inflates and
 * whose child views it looks up. loadAd first checks that the ad's media can be loaded and gives
 * up early if not. Otherwise it stacks a media view and an information icon in the main image
 * frame and binds the ad's click handling to this whole view. It then fills or hides the
 * description, title and call-to-action texts, and reports the outcome through an event sender
 * tagged with the ad type.
 */
package com.melvodor.nakamap.advertisement.adgeneration;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.R;
import com.socdm.d.adgeneration.nativead.ADGInformationIconView;
import com.socdm.d.adgeneration.nativead.ADGMediaView;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

class AdGenerationView extends LinearLayout {
    private final FrameLayout mMainImageFrameView;
    private final TextView mAdDescriptionView;
    private final TextView mAdTitleTextView;
    private final TextView mCTALabel;

    public AdGenerationView(Context context) {
        this(context, null);
    }

    public AdGenerationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdGenerationView(Context context,
            AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.ad_generation_view, this);

        setOrientation(LinearLayout.VERTICAL);

        mMainImageFrameView = (FrameLayout) findViewById(R.id.ad_generation_view_main_image);
        mAdDescriptionView = (TextView) findViewById(R.id.ad_generation_view_ad_description);
        mAdTitleTextView = (TextView) findViewById(R.id.ad_generation_view_ad_title);
        mCTALabel = (TextView) findViewById(R.id.ad_generation_view_ad_cta);
    }

    /**
     * Returns false after sending a failure event with a fixed reason when media cannot be loaded,
     * touching no child view; otherwise binds every part and returns true. The media view is built
     * with the context cast to Activity, so a non-Activity context throws ClassCastException here.
     */
    public boolean loadAd(AdGenerationAdType adType, final ADGNativeAd ad) {
        final AdGenerationEventSender eventSender = new AdGenerationEventSender(getContext());

        if (!ad.canLoadMedia()) {
            eventSender.sendEventFailure(adType, "CantUseAdMainImage");
            return false;
        }

        // Media View
        ADGMediaView mediaView = new ADGMediaView((Activity) getContext());
        mediaView.setAdgNativeAd(ad);
        mediaView.load();
        // Both children are added to the same frame, so the information icon added next is drawn
        // above the full-size media view.
        mMainImageFrameView.addView(mediaView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

        ADGInformationIconView infoView =
                new ADGInformationIconView(getContext(), ad);
        mMainImageFrameView.addView(infoView);
        // Passing this view as the target makes a tap anywhere in the ad layout count as an ad
        // click, not only a tap on the media.
        ad.setClickEvent(getContext(), AdGenerationView.this, null);

        // Missing fields are hidden with GONE rather than left empty, so the layout closes up
        // around them.
        if (ad.getDesc() != null) {
            mAdDescriptionView.setVisibility(View.VISIBLE);
            mAdDescriptionView.setText(ad.getDesc().getValue());
        } else {
            mAdDescriptionView.setVisibility(View.GONE);
        }

        if (ad.getTitle() != null) {
            mAdTitleTextView.setVisibility(View.VISIBLE);
            // The title is not shown raw; it is inserted as the format argument of the ad-label
            // string resource.
            String adTitle = getResources().getString(R.string.lobi_ad_label, ad.getTitle().getText());
            mAdTitleTextView.setText(adTitle);
        } else {
            mAdTitleTextView.setVisibility(View.GONE);
        }

        // The call-to-action label is never hidden; when the ad has no CTA text, the fixed
        // see-more string resource is shown instead.
        if (ad.getCtatext() != null) {
            mCTALabel.setText(ad.getCtatext().getValue());
        } else {
            mCTALabel.setText(R.string.lobi_see_more);
        }

        // Success is reported only after every view has been bound.
        eventSender.sendEventSuccess(adType);

        return true;
    }
}
