/*
 * Reports ad-generation failure events. Each failure becomes a Bundle holding an error type
 * string, which is passed to the sendEventFailure overload that takes a Bundle. Callers either
 * name an error type directly or pass an ADGErrorCode from the SDK, which is first mapped onto one
 * of the string constants declared here.
 */
package com.melvodor.nakamap.advertisement.adgeneration

import android.content.Context
import android.os.Bundle

import androidx.annotation.StringDef

import com.melvodor.nakamap.advertisement.AdEventSender
import com.melvodor.nakamap.advertisement.AdSlot
import com.socdm.d.adgeneration.ADGConsts.ADGErrorCode

/**
 * 広告イベントを送信する
 */
class AdGenerationEventSender(context: Context) : AdEventSender(context) {

    companion object {
        /**
         * Public so callers can use the same prefix without an instance; the prefix property below
         * returns this same value.
         */
        const val PREFIX = "adg"
        /**
         * This Bundle key is private, so only the string overload below writes the error type into
         * a Bundle.
         */
        private const val ERROR_ATTRIBUTE_ERROR_TYPE = "ErrorType"
        const val AD_GENERATION_ERROR_COMMUNICATION = "Communication"
        const val AD_GENERATION_ERROR_NO_AD = "NoAd"
        const val AD_GENERATION_ERROR_EXCEED_LIMIT = "ExceedLimit"
        const val AD_GENERATION_ERROR_TEMPLATE_FAILED = "TemplateFailed"
        const val AD_GENERATION_ERROR_UNKNOWN = "Unknown"
        const val AD_GENERATION_ERROR_RECEIVED_FILLER = "ReceivedFiller"
        const val AD_GENERATION_ERROR_CANT_USE_AD_MAIN_IMAGE = "CantUseAdMainImage"
        const val AD_GENERATION_ERROR_LOAD_INVALID_AD = "LoadInvalidAd"

        /**
         * With StringDef, lint flags any String argument marked ErrorType that is not one of the
         * eight constants listed here.
         */
        @Retention(AnnotationRetention.RUNTIME)
        @StringDef(AD_GENERATION_ERROR_COMMUNICATION, AD_GENERATION_ERROR_NO_AD, AD_GENERATION_ERROR_EXCEED_LIMIT, AD_GENERATION_ERROR_TEMPLATE_FAILED, AD_GENERATION_ERROR_UNKNOWN, AD_GENERATION_ERROR_RECEIVED_FILLER, AD_GENERATION_ERROR_CANT_USE_AD_MAIN_IMAGE, AD_GENERATION_ERROR_LOAD_INVALID_AD)
        annotation class ErrorType
    }

    override val prefix: String = PREFIX

    /**
     * Builds a new Bundle per call; for example, NoAd becomes a Bundle with ErrorType set to NoAd.
     */
    fun sendEventFailure(adType: AdSlot, @ErrorType errorType: String) {
        val bundle = Bundle()
        bundle.putString(ERROR_ATTRIBUTE_ERROR_TYPE, errorType)
        sendEventFailure(adType, bundle)
    }

    /**
     * Maps six SDK codes onto their constants. No code here leads to CantUseAdMainImage or
     * LoadInvalidAd, so those two are sent only through the string overload.
     */
    fun sendEventFailure(adType: AdSlot, code : ADGErrorCode) {
        // Any code without a branch falls to else and sends no event.
        when (code) {
            ADGErrorCode.COMMUNICATION_ERROR -> {
                sendEventFailure(adType, AdGenerationEventSender.AD_GENERATION_ERROR_COMMUNICATION); return
            }
            ADGErrorCode.UNKNOWN -> {
                sendEventFailure(adType, AdGenerationEventSender.AD_GENERATION_ERROR_UNKNOWN); return
            }
            ADGErrorCode.NO_AD -> {
                sendEventFailure(adType, AdGenerationEventSender.AD_GENERATION_ERROR_NO_AD); return
            }
            ADGErrorCode.TEMPLATE_FAILED -> {
                sendEventFailure(adType, AdGenerationEventSender.AD_GENERATION_ERROR_TEMPLATE_FAILED); return
            }
            ADGErrorCode.EXCEED_LIMIT -> {
                sendEventFailure(adType, AdGenerationEventSender.AD_GENERATION_ERROR_EXCEED_LIMIT); return
            }
            ADGErrorCode.RECEIVED_FILLER -> {
                sendEventFailure(adType, AdGenerationEventSender.AD_GENERATION_ERROR_RECEIVED_FILLER); return
            }
            else -> return
        }
    }
}
