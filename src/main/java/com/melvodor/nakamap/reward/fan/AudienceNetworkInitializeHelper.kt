/*
 * Starts the Audience Network ads SDK only if it does not already report itself initialized,
 * registering a new helper as the init listener; onInitialized then logs the result message at
 * debug level.
 */
package com.melvodor.nakamap.reward.fan

import android.content.Context
import com.facebook.ads.AudienceNetworkAds
import timber.log.Timber

// Facebook Audience Network Ads initializer
class AudienceNetworkInitializeHelper : AudienceNetworkAds.InitListener {
    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        // The result is nullable, so a null message can reach the logger.
        Timber.d(result?.message)
    }

    companion object {
        @JvmStatic
        fun initialize(context: Context) {
            if (!AudienceNetworkAds.isInitialized(context)) {
                AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(AudienceNetworkInitializeHelper())
                    .initialize()
            }
        }
    }
}
