/*
 * Picks one cached ad container type from a remote config key and builds a new container of that
 * type on each create call.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationCachedContainer
import com.melvodor.nakamap.advertisement.adx.AdxCachedContainer
import com.melvodor.nakamap.advertisement.five.FiveAdCachedContainer
import com.melvodor.nakamap.model.repository.ad.Ssp

class AdCachedContainerFactory(
    remoteConfigKey: String
) : AdFactory {
    /**
     * Read once at construction, so later config changes do not affect this factory.
     */
    private val ssp = Ssp.valueOfRemoteConfig(remoteConfigKey)

    /**
     * The when must cover every Ssp value. LORLEVIK is served by the Adx container.
     */
    override fun create(context: Context): AdCachedContainer = when (ssp) {
        Ssp.ADGENERATION -> AdGenerationCachedContainer(context)
        Ssp.LORLEVIK -> AdxCachedContainer(context)
        Ssp.FIVE -> FiveAdCachedContainer(context)
    }
}
