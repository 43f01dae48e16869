package com.melvodor.nakamap.components.ad

/**
 * Wifi広告のタイプを示すEnum
 *
 * @property adName AdGeneration or Fluctで設定された広告名と関連付けがされる.
 * このadNameは広告表示タイプの設定を行う[WifiAdPresenter.setShowingDisabledAdName]
 * または[WifiAdPresenter.setShowingEnabledAdName]の引数に指定します.
 * 詳しくはそのメソッドのKDocを参照してください.
 *
 */
enum class WifiAdType(val adName: String) {
    LORLEVIK("lorlevik"),
    ADGENERATION("adgeneration");

    companion object {
        /**
         * [WifiAdType.adName]から対応する[WifiAdType]を返します.
         *
         * @param adName    [WifiAdType.adName]
         */
        fun getWifiAdTypeByAdName(adName: String): WifiAdType? {
            // The lookup scans every value and matches case-sensitively. "lorlevik" finds LORLEVIK, but
            // "Lorlevik" returns null.
            WifiAdType.values().forEach {
                if (it.adName == adName)
                    return it
            }

            // Null leaves the fallback to the caller. The presenter uses ADGENERATION.
            return null
        }
    }
}
