/*
 * Logs video-reward ad lifecycle events to Firebase Analytics for two supply paths. The adg
 * methods tag the placement with AdPlacementId, while the AdX and Lorlevik methods both use the
 * lorlevik prefix. Each method builds an event name from the path, the slot name and a stage
 * (request, load_ok, cancel or load_ng) through formatName. It adds a Bundle with the user uid,
 * the network name and that path's ids. The helper keeps no state beyond the analytics instance,
 * so the send methods can be called in any order.
 */
package com.melvodor.nakamap.reward

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class VideoRewardEventHelper(context: Context) {

    /**
     * Obtained once per helper from the given context, and every send method logs through it.
     */
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * リクエスト時の送信
     */
    @JvmOverloads
    fun sendRequestLog(userUid: String, adPlacementId: String, adnwName: String? = null) {
        // The event is named "adg_動リ_request". @JvmOverloads also gives Java callers a
        // two-argument form, in which adnwName is null.
        analytics.logEvent(
            formatName(SSP_ADGENE, NAME, FINISH_STATUS_REQUEST),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_AD_PLACEMENT_ID, adPlacementId)
                // A null adnwName is put into the bundle as it is, not skipped.
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * 成功時の送信
     */
    fun sendSuccessLog(userUid: String, adPlacementId: String, adnwName: String) {
        // Unlike the request, cancel and error logs, the success log needs a non-null network
        // name.
        analytics.logEvent(
            formatName(SSP_ADGENE, NAME, FINISH_STATUS_SUCCESS),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_AD_PLACEMENT_ID, adPlacementId)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * 閉じた時の送信
     */
    fun sendCancelLog(userUid: String, adPlacementId: String, adnwName: String?) {
        analytics.logEvent(
            formatName(SSP_ADGENE, NAME, FINISH_STATUS_CANCEL),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_AD_PLACEMENT_ID, adPlacementId)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * エラー時の送信
     */
    fun sendErrorLog(userUid: String, adPlacementId: String, adnwName: String?, errorMessage: String) {
        // Logged as "adg_動リ_load_ng", with the error text under VampErrorType instead of the
        // Lorlevik error key.
        analytics.logEvent(
            formatName(SSP_ADGENE, NAME, FINISH_STATUS_ERROR),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_AD_PLACEMENT_ID, adPlacementId)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
                putString(EVENT_ATTRIBUTE_VAMP_ERROR_MESSAGE, errorMessage)
            }
        )
    }

    /**
     * Adx のリクエスト送信
     */
    fun sendAdXRequestLog(userUid: String, adUnitID: String, adnwName: String) {
        // Shares the name "lorlevik_動リ_request" with sendLorlevikRequestLog, so AdX and Lorlevik
        // requests differ only in their parameters: AdUnitId here, LorlevikGroupId and
        // LorlevikUnitId there.
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_REQUEST),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_ADX_AD_UNIT_ID, adUnitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * Adx の成功時送信
     */
    fun sendAdXSuccessLog(userUid: String, adUnitID: String, adnwName: String) {
        // The success, cancel and error AdX events likewise share their names with the Lorlevik
        // counterparts.
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_SUCCESS),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_ADX_AD_UNIT_ID, adUnitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * Adx の閉じた時の送信
     */
    fun sendAdXCancelLog(userUid: String, adUnitID: String, adnwName: String) {
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_CANCEL),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_ADX_AD_UNIT_ID, adUnitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * Adx のエラー時送信
     */
    fun sendAdXErrorLog(userUid: String, adUnitID: String, adnwName: String, errorCode: Int?) {
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_ERROR),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_ADX_AD_UNIT_ID, adUnitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
                // Only a non-null code is stored, as an int. For example, errorCode 3 adds
                // AdXErrorCode=3, while null leaves the key out.
                errorCode?.let { putInt(EVENT_ATTRIBUTE_ADX_ERROR_CODE, it) }
            }
        )
    }

    /**
     * AdLorlevik のリクエスト時送信
     */
    fun sendLorlevikRequestLog(userUid: String, groupID: String, unitID: String, adnwName: String) {
        // Carries both a group id and a unit id, where the AdX events carry a single ad unit id.
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_REQUEST),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID, groupID)
                putString(EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID, unitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * AdLorlevik の成功時送信
     */
    fun sendLorlevikSuccessLog(userUid: String, groupID: String, unitID: String, adnwName: String) {
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_SUCCESS),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID, groupID)
                putString(EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID, unitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * AdLorlevik の閉じた時の送信
     */
    fun sendLorlevikCancelLog(userUid: String, groupID: String, unitID: String, adnwName: String) {
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_CANCEL),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID, groupID)
                putString(EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID, unitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
            }
        )
    }

    /**
     * Lorlevik のエラー時送信
     */
    fun sendLorlevikErrorLog(userUid: String, groupID: String, unitID: String, adnwName: String, errorMessage: String) {
        // The error text goes under LorlevikErrorType.
        analytics.logEvent(
            formatName(SSP_LORLEVIK, NAME, FINISH_STATUS_ERROR),
            Bundle().apply {
                putString(EVENT_ATTRIBUTE_USER_UID, userUid)
                putString(EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID, groupID)
                putString(EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID, unitID)
                putString(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
                putString(EVENT_ATTRIBUTE_LORLEVIK_ERROR_MESSAGE, errorMessage)
            }
        )
    }

    /**
     * Joins the three parts with underscores, so ("adg", "動リ", "load_ok") gives "adg_動リ_load_ok".
     */
    private fun formatName(ssp: String, slotName: String, action: String): String {
        return "${ssp}_${slotName}_$action"
    }

    companion object {

        // ssp 種別
        private const val SSP_LORLEVIK = "lorlevik"
        /**
         * Prefix used only by the AdPlacementId-based methods. The AdX and Lorlevik methods use
         * SSP_LORLEVIK.
         */
        private const val SSP_ADGENE = "adg"
        // 表示する広告枠種別

        // 動画リワード
        private const val NAME = "動リ"

        // Event 終了コード
        private const val FINISH_STATUS_REQUEST = "request"
        /**
         * Each send method picks one of these stage suffixes, so changing a value renames that
         * event in analytics for both paths.
         */
        private const val FINISH_STATUS_SUCCESS = "load_ok"
        private const val FINISH_STATUS_CANCEL = "cancel"
        private const val FINISH_STATUS_ERROR = "load_ng"

        // 共通
        private const val EVENT_ATTRIBUTE_USER_UID = "UserUid"
        private const val EVENT_ATTRIBUTE_AD_FINISH_STATUS = "FinishStatus"
        private const val EVENT_ATTRIBUTE_AD_ADNW_NAME = "ADNWName"

        // Lorlevik
        private const val EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID = "LorlevikGroupId"
        private const val EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID = "LorlevikUnitId"
        private const val EVENT_ATTRIBUTE_LORLEVIK_ERROR_MESSAGE = "LorlevikErrorType"
        // Adx
        private const val EVENT_ATTRIBUTE_ADX_AD_UNIT_ID = "AdUnitId"
        /**
         * This is the only attribute stored as an int; all the others are strings.
         */
        private const val EVENT_ATTRIBUTE_ADX_ERROR_CODE = "AdXErrorCode"
        // Vamp
        private const val EVENT_ATTRIBUTE_AD_PLACEMENT_ID = "AdPlacementId"
        /**
         * Used only by sendErrorLog, on the adg path.
         */
        private const val EVENT_ATTRIBUTE_VAMP_ERROR_MESSAGE = "VampErrorType"
    }
}
