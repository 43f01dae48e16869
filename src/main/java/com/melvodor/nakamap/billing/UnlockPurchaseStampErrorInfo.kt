/*
 * Models the ways that unlocking a purchased stamp can fail, and each variant reduces to one
 * message string for logging. Two variants build the message from an IabResult's response and
 * message plus purchase SKUs, and the other two take a ready-made message.
 */
package com.melvodor.nakamap.billing

sealed class UnlockPurchaseStampErrorInfo {
    abstract val message: String

    /**
     * A null purchaseInfo appears as "purchase: null" in the message.
     */
    data class FailedIabPurchaseFlow(val result: IabResult, val purchaseInfo: Purchase?) : UnlockPurchaseStampErrorInfo() {
        override val message: String
            get() = "result response: ${result.response}, result message: ${result.message}, purchase: ${purchaseInfo?.sku}"
    }

    data class FailedGetPurchasedStampInventory(val result: IabResult, val inv: Inventory?) : UnlockPurchaseStampErrorInfo() {
        override val message: String
            get() {
                // A null inventory gives an empty SKU list, so the message ends with "purchases: "
                // and nothing after it.
                val purchaseInfoMessage = inv?.allPurchases.orEmpty().joinToString(",") {
                    it.sku
                }
                return "result response: ${result.response}, result message: ${result.message}," +
                        " purchases: $purchaseInfoMessage"
            }
    }

    data class FailedUnlockPurchaseStamp(override val message: String) : UnlockPurchaseStampErrorInfo()

    data class FailedUnlockAlreadyPurchasedStamp(override val message: String) : UnlockPurchaseStampErrorInfo()
}
