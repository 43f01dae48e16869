/*
 * Inflates the native-format ad layout into this vertical view and binds the views that FBAdView
 * expects, each looked up by id in that layout. The main-image height resource is given both as an
 * instance override and as a companion constant, so callers can read it without an instance.
 */
package com.melvodor.nakamap.adgeneration

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvodor.nakamap.R

class FBNativeAdView @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0) :
    FBAdView(context, attrs, defStyleAttr) {

    override val fanMainImageHeightRes: Int = R.dimen.fan_native_main_image_height
    override val container: RelativeLayout
    override val mainImageFrameView: RelativeLayout
    override val adDescriptionView: TextView
    override val adTitleTextView: TextView
    override val ctaLabel: TextView

    companion object {
        /**
         * Holds the same resource id as fanMainImageHeightRes; keep the two in step when changing
         * either.
         */
        const val FAN_MAIN_IMAGE_HEIGHT_RES = R.dimen.fan_native_main_image_height
    }

    /**
     * The inflate must run before the lookups, because the ids only exist in this view once the
     * layout has been added to it as children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.ad_generation_fan_native_view, this)
        orientation = LinearLayout.VERTICAL
        container = findViewById(R.id.fb_ad_generation_view)
        mainImageFrameView = findViewById(R.id.fb_ad_generation_view_main_image)
        adDescriptionView = findViewById(R.id.fb_ad_generation_view_ad_description)
        adTitleTextView = findViewById(R.id.fb_ad_generation_view_ad_title)
        ctaLabel = findViewById(R.id.fb_ad_generation_view_ad_cta)
    }

}
