/*
 * Maps the remote-config string for an ad slot to a known SSP, and falls back to the default for
 * values it does not recognize.
 */
package com.melvodor.nakamap.model.repository.ad

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import timber.log.Timber

/**
 * SSP
 */
enum class Ssp(val sspName: String) {
    ADGENERATION("adgeneration"),
    LORLEVIK("lorlevik"),
    FIVE("five");

    companion object {
        fun valueOfRemoteConfig(
            remoteConfigKeyOfAdSlot: String,
            remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        ): Ssp {
            val keyValue = remoteConfig.getString(remoteConfigKeyOfAdSlot)
            // Matches sspName exactly, so any other string gives null here.
            val knownSsp = values().find { it.sspName == keyValue }
            // An unmatched value, for example "admob", becomes ADGENERATION and is logged with an
            // Unknown tag.
            val ssp = knownSsp ?: Ssp.default
            Timber.d("valueOfRemoteConfig " +
                    "Key: $remoteConfigKeyOfAdSlot, " +
                    "Value: $keyValue${if (knownSsp == null) " (Unknown)" else ""}, " +
                    "SSP: $ssp")
            return ssp
        }

        val default: Ssp = ADGENERATION
    }
}
