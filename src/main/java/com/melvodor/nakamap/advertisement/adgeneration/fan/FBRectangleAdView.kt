/*
 * Rectangle-size variant of FBAdView. It inflates the rectangle layout, lays it out vertically and
 * fills the base class's abstract views by ID from that layout. Its image height comes from
 * fan_rectangle_main_image_height.
 */
package com.melvodor.nakamap.advertisement.adgeneration.fan

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.melvodor.nakamap.R

class FBRectangleAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FBAdView(context, attrs, defStyleAttr) {
    override val fanMainImageHeightRes : Int = R.dimen.fan_rectangle_main_image_height

    init {
        LayoutInflater.from(context).inflate(R.layout.ad_generation_fan_rectangle_view, this)
        orientation = LinearLayout.VERTICAL
    }

    // Views are looked up after the layout above has been inflated
    override val container : RelativeLayout = findViewById<RelativeLayout>(R.id.fb_ad_generation_view)
    /**
     * These lookups depend on coming after init, since initializers run top to bottom; earlier
     * placement would find no children.
     */
    override val mainImageFrameView: RelativeLayout = findViewById<RelativeLayout>(R.id.fb_ad_generation_view_main_image)
    override val adDescriptionView : TextView = findViewById<TextView>(R.id.fb_ad_generation_view_ad_description)
    override val adTitleTextView : TextView = findViewById<TextView>(R.id.fb_ad_generation_view_ad_title)
    override val ctaLabel : TextView = findViewById<TextView>(R.id.fb_ad_generation_view_ad_cta)

    companion object {
        // Same resource as fanMainImageHeightRes, exposed for code that has no instance of this
        // view.
        const val FAN_MAIN_IMAGE_HEIGHT_RES : Int = R.dimen.fan_rectangle_main_image_height
    }
}
