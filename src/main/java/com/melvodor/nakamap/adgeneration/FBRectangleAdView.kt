/*
 * Sets up the rectangle variant of the ad view, with the same structure as the native one but its
 * own layout and main-image height. The layout is inflated into this vertical view, and the views
 * that FBAdView expects are then bound by their shared ids.
 */
package com.melvodor.nakamap.adgeneration

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvodor.nakamap.R

class FBRectangleAdView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0) :
    FBAdView(context, attrs, defStyleAttr) {

    /**
     * Picks the rectangle image height; the view lookups below are identical to the native
     * variant, so only this value and the layout differ.
     */
    override val fanMainImageHeightRes: Int = R.dimen.fan_rectangle_main_image_height
    override val container: RelativeLayout
    override val mainImageFrameView: RelativeLayout
    override val adDescriptionView: TextView
    override val adTitleTextView: TextView
    override val ctaLabel: TextView

    companion object {
        const val FAN_MAIN_IMAGE_HEIGHT_RES = R.dimen.fan_rectangle_main_image_height
    }

    /**
     * Inflation comes first so that findViewById can reach the children; both layouts must define
     * all five ids.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.ad_generation_fan_rectangle_view, this)
        orientation = LinearLayout.VERTICAL
        container = findViewById(R.id.fb_ad_generation_view)
        mainImageFrameView = findViewById(R.id.fb_ad_generation_view_main_image)
        adDescriptionView = findViewById(R.id.fb_ad_generation_view_ad_description)
        adTitleTextView = findViewById(R.id.fb_ad_generation_view_ad_title)
        ctaLabel = findViewById(R.id.fb_ad_generation_view_ad_cta)
    }
}
