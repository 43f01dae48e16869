/*
 * Renders a Facebook NativeAd into a layout supplied by a subclass. The subclass provides the
 * container, the image frame, the title, description and call-to-action views, and a dimension
 * resource for the image height. loadAd fills the texts, creates a MediaView sized from the cover
 * image and places it in the frame, puts an AdOptionsView inside that media view, and finally
 * registers the container for clicks.
 */
package com.melvodor.nakamap.advertisement.adgeneration.fan

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.melvodor.nakamap.R

abstract class FBAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * This is a dimension resource ID, not pixels; loadAd resolves it with getDimension.
     */
    abstract val fanMainImageHeightRes : Int
    abstract val container : RelativeLayout
    abstract val mainImageFrameView : RelativeLayout
    abstract val adDescriptionView : TextView
    abstract val adTitleTextView : TextView
    abstract val ctaLabel : TextView

    /**
     * Returns true whenever it finishes; if adCoverImage is null, the !! below throws instead.
     */
    fun loadAd(nativeAd: NativeAd): Boolean {
        if (!TextUtils.isEmpty(nativeAd.adHeadline)) {
            adTitleTextView.apply {
                visibility = View.VISIBLE
                text = this@FBAdView.resources.getString(R.string.lobi_ad_label, nativeAd.adHeadline)
            }
        } else {
            adTitleTextView.visibility = View.GONE
        }

        // Render the Cover Image
        val fbMediaView = MediaView(this.context)

        // set main image
        val coverImage = nativeAd.adCoverImage!!
        val coverWidth = coverImage.width
        val coverHeight = coverImage.height

        val mainImageHeight = fbMediaView.resources.getDimension(fanMainImageHeightRes).toInt()
        // The height is fixed and the width keeps the cover's aspect ratio. For example, a
        // 1200x628 cover with a 200px height gives 200/628*1200 = 382px. A zero cover height gives
        // Infinity, which toInt turns into Int.MAX_VALUE.
        val mainImageWidth = ((mainImageHeight.toDouble() / coverHeight.toDouble()) * coverWidth).toInt()

        fbMediaView.layoutParams = RelativeLayout.LayoutParams(mainImageWidth, mainImageHeight)
        mainImageFrameView.addView(fbMediaView)

        if (!TextUtils.isEmpty(nativeAd.adBodyText)) {
            adDescriptionView.visibility = View.VISIBLE
            adDescriptionView.text = nativeAd.adBodyText
        } else {
            adDescriptionView.visibility = View.GONE
        }

        val fbAdOptionsView = AdOptionsView(this.context, nativeAd, null)
        // This cast throws unless the options view already carries RelativeLayout.LayoutParams;
        // those params are then pinned to the top-right.
        val adOptionsViewLayoutParams = fbAdOptionsView.layoutParams as RelativeLayout.LayoutParams
        adOptionsViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        adOptionsViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        fbMediaView.addView(fbAdOptionsView, adOptionsViewLayoutParams)

        if (!TextUtils.isEmpty(nativeAd.adCallToAction)) {
            ctaLabel.text = nativeAd.adCallToAction
        } else {
            // Falls back to a fixed "see more" string resource when the ad has no call-to-action
            // text.
            ctaLabel.setText(R.string.lobi_see_more)
        }

        // Activate click zone for Facebook layout
        nativeAd.registerViewForInteraction(container, fbMediaView, listOf(adTitleTextView, adDescriptionView, ctaLabel))
        return true
    }
}
