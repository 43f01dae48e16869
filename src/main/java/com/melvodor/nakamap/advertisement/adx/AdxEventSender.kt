/*
 * Sends ad events under the "lorlevik" prefix through AdEventSender, adding an overload that
 * reports a failure with its integer error code packed into a Bundle.
 */
package com.melvodor.nakamap.advertisement.adx

import android.content.Context
import android.os.Bundle
import com.melvodor.nakamap.advertisement.AdEventSender
import com.melvodor.nakamap.advertisement.AdSlot

class AdxEventSender(context: Context) : AdEventSender(context) {
    companion object {
        const val PREFIX = "lorlevik"

        private const val ERROR_ATTRIBUTE_ERROR_CODE = "Error code"
    }

    override val prefix: String = PREFIX

    fun sendEventFailure(adType: AdSlot, errorCode: Int) {
        val bundle = Bundle()
        bundle.putInt(ERROR_ATTRIBUTE_ERROR_CODE, errorCode)
        sendEventFailure(adType, bundle)
    }
}
