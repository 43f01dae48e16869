/*
 * Holds a normal and a fallback factory and builds a WifiAdContainer initialised with one
 * container from each, using the default repository.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context

class WifiAdContainerFactory(normal: AdContainerFactory, fallback: AdContainerFactory):AdFactory {
    val adFactoryForWifiEnabled = normal
    val adFactoryForWifiDisabled = fallback

    override fun create(context: Context): WifiAdContainer = WifiAdContainer(context).apply{
        init(adFactoryForWifiEnabled.create(context), adFactoryForWifiDisabled.create(context))
    }
}
