/*
 * Abstract layout that fills views supplied by a subclass from an Audience Network NativeAd. It
 * sets the title, a cover image scaled to a fixed height, the body text, an AdChoices label and a
 * call-to-action, then registers the views for interaction. Subclasses provide the views and the
 * image-height resource through abstract properties. loadAd reads these, so they must already
 * resolve when it is called.
 */
package com.melvodor.nakamap.adgeneration

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.melvodor.nakamap.R

abstract class FBAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Returns true once the views are filled and registered. No path in the shown code returns
     * false.
     */
    @Suppress("LeakingThis")
    fun loadAd(nativeAd: NativeAd): Boolean {

        // ad title
        if (!TextUtils.isEmpty(nativeAd.adTitle)) {
            adTitleTextView.visibility = View.VISIBLE
            // Wraps the ad title in the lobi_ad_label format string rather than showing it bare.
            val adTitle = resources.getString(R.string.lobi_ad_label, nativeAd.adTitle)
            adTitleTextView.text = adTitle
        } else {
            adTitleTextView.visibility = View.GONE
        }

        // main image
        val mainImageView = MediaView(context)
        val adCoverImage = nativeAd.adCoverImage
        val intrinsicWidth = adCoverImage.width
        val intrinsicHeight = adCoverImage.height
        // The dimension resource is resolved to pixels and truncated to an int. It fixes the image
        // height.
        val boundaryHeight = mainImageView.resources.getDimension(fanMainImageHeightRes).toInt()
        // Keeps the cover's aspect ratio at the fixed height. For example, a 1200x628 cover with a
        // 200 px height gives 200 / 628 * 1200 ≈ 382 px wide.
        val layoutParams = RelativeLayout.LayoutParams((boundaryHeight.toDouble() / intrinsicHeight * intrinsicWidth).toInt(), boundaryHeight)
        mainImageView.layoutParams = layoutParams
        mainImageView.setNativeAd(nativeAd)
        mainImageFrameView.addView(mainImageView)

        // description
        if (!TextUtils.isEmpty(nativeAd.adBody)) {
            adDescriptionView.visibility = View.VISIBLE
            adDescriptionView.text = nativeAd.adBody
        } else {
            adDescriptionView.visibility = View.GONE
        }

        // sponsored
        val sponsorLabel = AdChoicesView(context, nativeAd, true)
        // The cast requires the label's existing params to be RelativeLayout params. These are
        // reused to pin the label to the image's top-right corner.
        val lp = sponsorLabel.layoutParams as RelativeLayout.LayoutParams
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        mainImageView.addView(sponsorLabel, lp)

        // cta
        if (!TextUtils.isEmpty(nativeAd.adCallToAction)) {
            ctaLabel.text = nativeAd.adCallToAction
        } else {
            // Falls back to a generic "see more" string when the ad supplies no call-to-action.
            ctaLabel.setText(R.string.lobi_see_more)
        }

        // register views
        nativeAd.registerViewForInteraction(container, listOf(mainImageFrameView, adTitleTextView, adDescriptionView, ctaLabel))

        return true
    }

    /**
     * Supplied by subclasses and read only inside loadAd.
     */
    abstract val adTitleTextView: TextView
    abstract val mainImageFrameView: RelativeLayout
    abstract val adDescriptionView: TextView
    abstract val ctaLabel: TextView
    abstract val container: RelativeLayout

    /**
     * Dimension resource id whose value sets the cover image height.
     */
    abstract val fanMainImageHeightRes: Int
}
