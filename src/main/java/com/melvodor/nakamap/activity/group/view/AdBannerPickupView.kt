/*
 * Shows a single ad banner image, loaded with Glide, and reacts to taps on it. A tap records an
 * analytics event and then opens the pre-order screen with the banner's parsed link and ad id.
 * load must run first, because it stores the banner and attaches the click listener.
 */
package com.melvodor.nakamap.activity.group.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.benefit.AdPreOrderActivity
import com.melvodor.nakamap.api.respose.AdBanner
import com.melvodor.nakamap.databinding.ViewAdBannerPickupBinding
import com.melvodor.nakamap.utils.AnalyticsUtil

class AdBannerPickupView constructor(
        context: Context,
        attrs: AttributeSet? = null
) : RelativeLayout(context, attrs), View.OnClickListener {

    private val binding: ViewAdBannerPickupBinding

    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
        // attachToRoot is true, so the layout's views are added straight into this RelativeLayout.
        binding = DataBindingUtil.inflate(inflater, R.layout.view_ad_banner_pickup, this, true)
    }

    private lateinit var adBanner: AdBanner

    fun load(adBanner: AdBanner) {
        this.adBanner = adBanner

        Glide.with(context)
            .load(adBanner.bannerUrl)
            .into(binding.imageView)

        // The listener is attached only here, so taps on the image cannot reach onClick before
        // adBanner is set.
        binding.imageView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // GA
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.TAPPED_RESERVATION_AD_BANNER)

        val uri: Uri
        uri = Uri.parse(adBanner.link)
        AdPreOrderActivity.startAdPreOrder(uri, adBanner.adId)
    }
}
