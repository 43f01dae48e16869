/*
 * Holds the fixed set of AdX rectangle ad placements, each pairing an ad unit ID, a display name
 * and an AdSize, and maps the integer enum value read from a layout attribute to one of them.
 * AdxContainer reads that integer in its constructor, then takes the unit ID and size from the
 * chosen constant when it builds its ad view and when it measures its height.
 */
package com.melvodor.nakamap.adx;

import com.google.android.gms.ads.AdSize;
import com.melvodor.libnakamap.utils.DebugAssert;

/**
 * AdX広告タイプ.
 */
public enum AdxAdType {
    /**
     * Every constant uses AdSize.MEDIUM_RECTANGLE, and the five Wifi constants share one ad unit
     * ID string, differing only in name.
     */
    PUBLIC_GROUP_REPLY("/62532913/a_lobi.and_300x250_kokaigroup_24670",
            "公開グループ返信_レクタングル",
            AdSize.MEDIUM_RECTANGLE),

    PRIVATE_GROUP_REPLY("/62532913/a_lobi.and_300x250_burapegroup_24670",
            "プライベートグループ返信_レクタングル",
            AdSize.MEDIUM_RECTANGLE),

    ACTIVITY_WIFI("/62532913/a_lobi.and_300x250_wifi_24670",
            "アクティビティ_Wifi",
            AdSize.MEDIUM_RECTANGLE),

    PUBLIC_GROUP_REPLY_WIFI("/62532913/a_lobi.and_300x250_wifi_24670",
            "公開グループ返信_レクタングル_Wifi",
            AdSize.MEDIUM_RECTANGLE),

    PRIVATE_GROUP_REPLY_WIFI("/62532913/a_lobi.and_300x250_wifi_24670",
            "プライベートグループ返信_レクタングル_Wifi",
            AdSize.MEDIUM_RECTANGLE),

    SEARCH_TOP_INLINE_WIFI("/62532913/a_lobi.and_300x250_wifi_24670",
            "さがす中段_Androidアプリ_レクタングル_Wifi",
            AdSize.MEDIUM_RECTANGLE),
    SEARCH_TOP_FOOTER_WIFI("/62532913/a_lobi.and_300x250_wifi_24670",
            "さがすトップ-フッター-レクタングル_Wifi",
            AdSize.MEDIUM_RECTANGLE);

    private String mAdUnitID;
    private String mAdName;
    private AdSize mAdSize;

    AdxAdType(String adUnitID, String adName, AdSize adSize) {
        mAdUnitID = adUnitID;
        mAdName = adName;
        mAdSize = adSize;
    }

    /**
     * Maps the styleable value to a constant; only 1, 3, 4, 5, 6, 8 and 10 are recognised, so for
     * example 4 yields PUBLIC_GROUP_REPLY_WIFI and 10 yields SEARCH_TOP_FOOTER_WIFI.
     */
    static AdxAdType convertStyleableEnumToType(int adType) {
        switch (adType) {
            /** 公開グループ返信_レクタングル */
            case 3:
                return PUBLIC_GROUP_REPLY;

            /** 公開グループ返信_レクタングル_Wifi */
            case 4:
                return PUBLIC_GROUP_REPLY_WIFI;

            /** プライベートグループ返信_レクタングル */
            case 5:
                return PRIVATE_GROUP_REPLY;

            /** プライベートグループ返信_レクタングル_Wifi */
            case 6:
                return PRIVATE_GROUP_REPLY_WIFI;

            /** さがす中段_Androidアプリ_レクタングル_Wifi */
            case 8:
                return SEARCH_TOP_INLINE_WIFI;

            /** さがすトップ-フッター-レクタングル_Wifi */
            case 10:
                return SEARCH_TOP_FOOTER_WIFI;

            /** アクティビティ_Wifi */
            case 1:
                return ACTIVITY_WIFI;
            // Any other value, such as 0, 2, 7 or 9, is reported through DebugAssert.failOrLog
            // before the fallback below.
            default:
                DebugAssert.failOrLog("adType must be specified valid type at layout file.");
                // 不正な値の場合はデフォルト値を返しておく。
                return PUBLIC_GROUP_REPLY;
        }
    }

    public String getAdUnitID() {
        return mAdUnitID;
    }

    public String getAdName() {
        return mAdName;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }
}
