package com.melvodor.nakamap.api.respose

/**
 * One reservation ad banner: its picture, the pre-order page it opens and its ad id.
 */
data class AdBanner(
    val bannerUrl: String,
    val link: String,
    val adId: String
)

/**
 * The reservation ad banners the server offers now.
 */
class AdBanners(val ads: List<AdBanner>)
