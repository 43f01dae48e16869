/*
 * Base banner size in dp that the banner view scales to the screen width.
 */
@file:JvmName("AdGenerationBannerViewKt")

package com.melvodor.nakamap.advertisement.adgeneration

internal const val BANNER_BASE_WIDTH = 320
internal const val BANNER_BASE_HEIGHT = 50
