/*
 * At construction, resolves the ad slot for the SSP named by a remote config key, plus that slot's
 * passback slot, then has the slot build each container.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context
import com.melvodor.nakamap.model.repository.ad.Ssp
import java.util.EnumMap
import timber.log.Timber

class AdContainerFactory(
    remoteConfigKey: String,
    adSlotMap: Map<Ssp, AdSlot>,
    defaultSsp: Ssp = Ssp.default
) : AdFactory {
    private val slot: AdSlot = run {
        val slotMap = EnumMap(adSlotMap)
        // Throws IllegalArgumentException at construction if adSlotMap lacks defaultSsp, even when
        // the configured SSP is present.
        val defaultSlot = requireNotNull(adSlotMap[defaultSsp])
        slotMap.getOrElse(Ssp.valueOfRemoteConfig(remoteConfigKey)) {
            Timber.d("Unhandled SSP. Use default $defaultSlot")
            defaultSlot
        }
    }

    private val passback: AdSlot? = run {
        val slotMap = EnumMap(adSlotMap)
        slotMap[slot.passbackSsp]
    }

    override fun create(context: Context): AdContainer {
        return slot.createContainer(context, passback)
    }
}
