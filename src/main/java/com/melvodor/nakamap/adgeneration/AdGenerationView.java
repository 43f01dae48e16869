/*
 * A vertical LinearLayout that inflates ad_generation_view and fills it from an ADGNativeAd. The
 * constructors chain to the three-argument one, which inflates the layout and finds the image
 * frame, description, title and call-to-action views. loadAd checks that the ad's media can load,
 * then puts a media view and an information icon in the frame and registers the whole view for
 * clicks. It then shows or hides each text field depending on which assets the ad supplies.
 */
package com.melvodor.nakamap.adgeneration;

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

    public AdGenerationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.ad_generation_view, this);
        setOrientation(VERTICAL);
        mMainImageFrameView = (FrameLayout) findViewById(R.id.ad_generation_view_main_image);
        mAdDescriptionView = (TextView) findViewById(R.id.ad_generation_view_ad_description);
        mAdTitleTextView = (TextView) findViewById(R.id.ad_generation_view_ad_title);
        mCTALabel = (TextView) findViewById(R.id.ad_generation_view_ad_cta);
    }

    public boolean loadAd(AdGenerationAdType adType, ADGNativeAd ad) {
        // When the media can't load, the failure is logged against the ad type and no views are
        // touched. The false return lets the caller drop this view.
        if (!ad.canLoadMedia()) {
            AdGenerationAnswersEventHelper.sendAnswersErrorLog(adType, "CantUseAdMainImage");
            return false;
        }

        // The cast needs the view to have been built with an Activity context; any other context
        // throws ClassCastException here.
        ADGMediaView adgMediaView = new ADGMediaView((Activity) getContext());
        adgMediaView.setAdgNativeAd(ad);
        adgMediaView.load();
        // Views are added but never removed, so a second loadAd on the same view stacks another
        // media view and icon in the frame.
        mMainImageFrameView.addView(adgMediaView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Setting ADG InformationIconView
        ADGInformationIconView iconView = new ADGInformationIconView(getContext(), ad);
        mMainImageFrameView.addView(iconView);

        // Passing this makes the whole ad view the click target.
        ad.setClickEvent(getContext(), this, null);

        if (ad.getDesc() != null) {
            mAdDescriptionView.setVisibility(View.VISIBLE);
            mAdDescriptionView.setText(ad.getDesc().getValue());
        } else {
            mAdDescriptionView.setVisibility(View.GONE);
        }

        if (ad.getTitle() != null) {
            mAdTitleTextView.setVisibility(View.VISIBLE);
            // The title is shown through the lobi_ad_label format string, not as raw text.
            String adTitle = getResources().getString(R.string.lobi_ad_label, ad.getTitle().getText());
            mAdTitleTextView.setText(adTitle);
        } else {
            mAdTitleTextView.setVisibility(View.GONE);
        }

        // The CTA label is never hidden; when the ad gives no CTA text, the lobi_see_more string
        // is used.
        if (ad.getCtatext() != null) {
            mCTALabel.setText(ad.getCtatext().getValue());
        } else {
            mCTALabel.setText(R.string.lobi_see_more);
        }
        return true;
    }
}
