/*
 * Declares every ad place as a singleton bound to its container factory, along with the remote
 * config keys that pick each place's SSP. Each object builds its factories on first access, and
 * AdContainerFactory reads its key then, so the chosen SSP stays fixed for the process. Places
 * backed by WifiAdContainerFactory pair a normal and a fallback AdContainerFactory, and all four
 * normal ones share RECTANGLE_VIDEO, so one config value switches them together.
 */
package com.melvodor.nakamap.advertisement

import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationAdType
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationBannerSlot
import com.melvodor.nakamap.advertisement.adx.AdxAdType
import com.melvodor.nakamap.advertisement.five.FiveAdSlot
import com.melvodor.nakamap.model.repository.ad.Ssp

/**
 * The out variance lets any place be used as AdPlaces<AdFactory>, while factory keeps its concrete
 * type for callers that need WifiAdContainerFactory members. Because the class is sealed, a when
 * over places must list each object.
 */
sealed class AdPlaces<out Factory : AdFactory>(val factory: Factory) {
    /**
     * The fallback map has no LORLEVIK entry, so if SEARCH_INLINE selects LORLEVIK, the default
     * SSP's slot is used instead.
     */
    object SearchMiddle : AdPlaces<WifiAdContainerFactory>(
        WifiAdContainerFactory(
            normal = AdContainerFactory(
                RemoteConfigKey.RECTANGLE_VIDEO,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.SEARCH_TOP_INLINE_WIFI,
                    Ssp.LORLEVIK to AdxAdType.SEARCH_TOP_INLINE_WIFI,
                    Ssp.FIVE to FiveAdSlot.SEARCH_TOP_INLINE_WIFI
                )
            ),
            fallback = AdContainerFactory(
                RemoteConfigKey.SEARCH_INLINE,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.SEARCH_TOP_INLINE,
                    Ssp.FIVE to FiveAdSlot.SEARCH_TOP_INLINE
                )
            )
        )
    )

    /**
     * Same layout as SearchMiddle but with footer slots, and its fallback likewise omits LORLEVIK.
     */
    object SearchBottom : AdPlaces<WifiAdContainerFactory>(
        WifiAdContainerFactory(
            normal = AdContainerFactory(
                RemoteConfigKey.RECTANGLE_VIDEO,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.SEARCH_TOP_FOOTER_WIFI,
                    Ssp.LORLEVIK to AdxAdType.SEARCH_TOP_FOOTER_WIFI,
                    Ssp.FIVE to FiveAdSlot.SEARCH_TOP_FOOTER_WIFI
                )
            ),
            fallback = AdContainerFactory(
                RemoteConfigKey.SEARCH_FOOTER,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.SEARCH_TOP_FOOTER,
                    Ssp.FIVE to FiveAdSlot.SEARCH_TOP_FOOTER
                )
            )
        )
    )

    /**
     * Takes only a key, because AdCachedContainerFactory maps the SSP straight to a cached
     * container class with no slot map.
     */
    object PublicGroupChat : AdPlaces<AdCachedContainerFactory>(
        AdCachedContainerFactory(RemoteConfigKey.PUBLIC_GROUP_CHAT)
    )

    /**
     * Unlike the search places, both maps here list ADGENERATION, LORLEVIK and FIVE.
     */
    object PublicGroupReply : AdPlaces<WifiAdContainerFactory>(
        WifiAdContainerFactory(
            normal = AdContainerFactory(
                RemoteConfigKey.RECTANGLE_VIDEO,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.PUBLIC_GROUP_REPLY_WIFI,
                    Ssp.LORLEVIK to AdxAdType.PUBLIC_GROUP_REPLY_WIFI,
                    Ssp.FIVE to FiveAdSlot.PUBLIC_GROUP_REPLY_WIFI
                )
            ),
            fallback = AdContainerFactory(
                RemoteConfigKey.PUBLIC_GROUP_REPLY,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.PUBLIC_GROUP_REPLY,
                    Ssp.LORLEVIK to AdxAdType.PUBLIC_GROUP_REPLY,
                    Ssp.FIVE to FiveAdSlot.PUBLIC_GROUP_REPLY
                )
            )
        )
    )

    object PrivateGroupReply : AdPlaces<WifiAdContainerFactory>(
        WifiAdContainerFactory(
            normal = AdContainerFactory(
                RemoteConfigKey.RECTANGLE_VIDEO,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.PRIVATE_GROUP_REPLY_WIFI,
                    Ssp.LORLEVIK to AdxAdType.PRIVATE_GROUP_REPLY_WIFI,
                    Ssp.FIVE to FiveAdSlot.PRIVATE_GROUP_REPLY_WIFI
                )
            ),
            fallback = AdContainerFactory(
                RemoteConfigKey.PRIVATE_GROUP_REPLY,
                mapOf(
                    Ssp.ADGENERATION to AdGenerationAdType.PRIVATE_GROUP_REPLY,
                    Ssp.LORLEVIK to AdxAdType.PRIVATE_GROUP_REPLY,
                    Ssp.FIVE to FiveAdSlot.PRIVATE_GROUP_REPLY
                )
            )
        )
    )

    /**
     * Has no LORLEVIK entry, and if Ssp.default is also missing from this map, constructing the
     * factory throws on first access of ActivityAd.
     */
    object ActivityAd : AdPlaces<AdContainerFactory>(
        AdContainerFactory(
            RemoteConfigKey.ACTIVITY,
            mapOf(
                Ssp.ADGENERATION to AdGenerationAdType.ACTIVITY,
                Ssp.FIVE to FiveAdSlot.ACTIVITY
            )
        )
    )

    /**
     * ADGENERATION uses the banner slot type AdGenerationBannerSlot rather than
     * AdGenerationAdType, since both only need to implement AdSlot.
     */
    object HomeBanner : AdPlaces<AdContainerFactory>(
        AdContainerFactory(
            RemoteConfigKey.HOME_BANNER,
            mapOf(
                Ssp.ADGENERATION to AdGenerationBannerSlot.HOME_BANNER,
                Ssp.FIVE to FiveAdSlot.HOME_BANNER
            )
        )
    )

    /**
     * Compile-time constants passed to Ssp.valueOfRemoteConfig. Changing one string changes which
     * config value selects the SSP for every place that uses it.
     */
    private object RemoteConfigKey {
        const val RECTANGLE_VIDEO = "Android_adSSPSwitchingRectangleVideo"
        const val PUBLIC_GROUP_CHAT = "Android_adSSPSwitchingPublicGroupInline"
        const val PUBLIC_GROUP_REPLY = "Android_adSSPSwitchingRectangleInPublicGroupReply"
        const val PRIVATE_GROUP_REPLY = "Android_adSSPSwitchingRectangleInPrivateGroupReply"
        const val SEARCH_INLINE = "adSSPSwitchingRectangleSearch"
        const val SEARCH_FOOTER = "adSSPSwitchingRectangleSearchFooter"
        const val ACTIVITY = "adSSPSwitchingActivity"
        const val HOME_BANNER = "adSSPSwitchingHomeBanner"
    }
}
