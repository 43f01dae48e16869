/*
 * Describes one ad slot, where a non-null passbackSsp makes AdContainerFactory look up a second
 * slot and pass it to createContainer.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context
import com.melvodor.nakamap.model.repository.ad.Ssp

interface AdSlot {
    val id: String
    val adName: String
    val passbackSsp: Ssp?
        get() = null
    fun createContainer(context: Context, passback: AdSlot?): AdContainer
}
