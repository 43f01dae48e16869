/*
 * Lists banner slots by location id and ad name, with the default Ssp as passback. createContainer
 * does not read its passback argument and returns a banner view bound to its own slot.
 */
package com.melvodor.nakamap.advertisement.adgeneration

import android.content.Context

import com.melvodor.nakamap.advertisement.AdContainer
import com.melvodor.nakamap.advertisement.AdSlot
import com.melvodor.nakamap.model.repository.ad.Ssp

enum class AdGenerationBannerSlot(override val id:String, override val adName:String, override val passbackSsp: Ssp= Ssp.default):AdSlot{

    HOME_BANNER("104733", "家_上_m_a");

    override fun createContainer(context: Context, passback: AdSlot?): AdContainer {
        return AdGenerationBannerView(context).apply{
            init(this@AdGenerationBannerSlot)
        }
    }
}
