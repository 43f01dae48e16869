/*
 * Lists the ad slots served through the ADG SDK. Each slot holds a location ID, an ad name and a
 * frame size, which is null for slots that are not rectangles. A slot creates its own
 * AdGenerationContainer, and that container reads the predicates below to choose sizing, the
 * bidding step and the view that draws a native ad. Layouts pick a slot by an integer style code,
 * which convertStyleableEnumToType maps to a constant.
 */
package com.melvodor.nakamap.advertisement.adgeneration;

import android.content.Context;

import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.nakamap.advertisement.AdContainer;
import com.melvodor.nakamap.advertisement.AdSlot;
import com.melvodor.nakamap.model.repository.ad.Ssp;
import com.socdm.d.adgeneration.ADG;

public enum AdGenerationAdType implements AdSlot {
    // group
    ACTIVITY("58867", "アク_下_n", null),
    PUBLIC_GROUP_INLINE_FIRST("58865", "公チャ_first_n", null),
    PUBLIC_GROUP_INLINE_SECOND("86817", "公チャ_second_n", null),
    PUBLIC_GROUP_INLINE_THIRD("86816", "公チャ_third_n", null),
    PUBLIC_GROUP_REPLY("50007", "公返_下_r", ADG.AdFrameSize.RECT),
    PRIVATE_GROUP_REPLY("59859", "プラ返_下_r", ADG.AdFrameSize.RECT),
    // search
    SEARCH_TOP_HEADER("63838", "さがすヘッダー_Androidアプリ_ネイティブ", null),
    SEARCH_TOP_INLINE("63747", "探_中_r", ADG.AdFrameSize.RECT),
    SEARCH_TOP_FOOTER("59288", "探_下_r", ADG.AdFrameSize.RECT),
    // stamp
    STAMP_STORE_HEADER("70991", "スタンプストア", null),
    /**
     * The stamp and settings slots share one location ID and differ only in ad name, which the
     * house view passes on to click tracking.
     */
    MY_STAMP_HEADER("70991", "マイスタンプ", null),
    STAMP_ACTIVITY_HEADER("70991", "スタンプ投稿", null),
    OTHER_SETTINGS_FOOTER("70991", "その他画面", null),

    HOME_BANNER("104733", "家_上_m_a", null),

    // AdGeneration AdNetwork WiFi
    PUBLIC_GROUP_REPLY_WIFI("64083", "W動_r", ADG.AdFrameSize.RECT),
    /**
     * The four WiFi slots share location ID and name with each other; only enum identity tells
     * them apart, as in isNeedRequestDTBAd and the style-code mapping.
     */
    PRIVATE_GROUP_REPLY_WIFI("64083", "W動_r", ADG.AdFrameSize.RECT),
    SEARCH_TOP_INLINE_WIFI("64083", "W動_r", ADG.AdFrameSize.RECT),
    SEARCH_TOP_FOOTER_WIFI("64083", "W動_r", ADG.AdFrameSize.RECT),
    ;

    private String mLocationId;
    private String mAdName;
    private ADG.AdFrameSize mAdFrameSize;

    private AdGenerationAdType(String locationId, String adName, ADG.AdFrameSize size){
        mLocationId = locationId;
        mAdName = adName;
        mAdFrameSize = size;
    }

    public ADG.AdFrameSize getAdFrameSize() {
        return mAdFrameSize;
    }

    /**
     * The adSlot argument is ignored: the new container is bound to this constant.
     */
    @Override
    public AdContainer createContainer(Context context, AdSlot adSlot) {
        AdGenerationContainer container = new AdGenerationContainer(context);
        container.setAdType(this);
        return container;
    }

    @Override
    public Ssp getPassbackSsp() {
        // None of these slots names a passback SSP.
        return null;
    }

    @Override
    public String getId() {
        return mLocationId;
    }

    public String getLocationId() {
        return mLocationId;
    }

    @Override
    public String getAdName() {
        return mAdName;
    }

    /**
     * Maps the layout's adType attribute code to a constant. Codes are not ordinal positions, e.g.
     * 4 gives PUBLIC_GROUP_REPLY_WIFI and 15 gives PUBLIC_GROUP_INLINE_SECOND. No code maps to
     * HOME_BANNER.
     */
    static AdGenerationAdType convertStyleableEnumToType(int styleId) {
        switch (styleId) {
            case 0: return AdGenerationAdType.ACTIVITY;
            case 2: return AdGenerationAdType.PUBLIC_GROUP_INLINE_FIRST;
            case 15: return AdGenerationAdType.PUBLIC_GROUP_INLINE_SECOND;
            case 16: return AdGenerationAdType.PUBLIC_GROUP_INLINE_THIRD;
            case 3: return AdGenerationAdType.PUBLIC_GROUP_REPLY;
            case 4: return AdGenerationAdType.PUBLIC_GROUP_REPLY_WIFI;
            case 5: return AdGenerationAdType.PRIVATE_GROUP_REPLY;
            case 6: return AdGenerationAdType.PRIVATE_GROUP_REPLY_WIFI;
            case 7: return AdGenerationAdType.SEARCH_TOP_INLINE;
            case 8: return AdGenerationAdType.SEARCH_TOP_INLINE_WIFI;
            case 9: return AdGenerationAdType.SEARCH_TOP_FOOTER;
            case 10: return AdGenerationAdType.SEARCH_TOP_FOOTER_WIFI;
            case 11: return AdGenerationAdType.SEARCH_TOP_HEADER;
            case 12: return AdGenerationAdType.STAMP_STORE_HEADER;
            case 13: return AdGenerationAdType.MY_STAMP_HEADER;
            case 14: return AdGenerationAdType.STAMP_ACTIVITY_HEADER;
            case 17: return AdGenerationAdType.OTHER_SETTINGS_FOOTER;
            // Any unlisted code, such as 1, is reported through DebugAssert and still yields
            // PUBLIC_GROUP_INLINE_FIRST, so the view still gets a type.
            default:
                DebugAssert.failOrLog("adType must be specified valid type at layout file.");
                return AdGenerationAdType.PUBLIC_GROUP_INLINE_FIRST;
        }
    }

    public boolean isStampBanner() {
        return this == STAMP_STORE_HEADER || this == MY_STAMP_HEADER || this == STAMP_ACTIVITY_HEADER || this == OTHER_SETTINGS_FOOTER;
    }

    public boolean isRectangle() {
        return mAdFrameSize == ADG.AdFrameSize.RECT;
    }

    public boolean isHouseAdNative() {
        // For these slots the container draws ADG native ads with AdGenerationHouseView instead of
        // AdGenerationView.
        return this == SEARCH_TOP_HEADER || isStampBanner();
    }

    /**
     * Covers exactly the eight slots whose frame size is RECT, so loadDTBAd, which builds the bid
     * size from getAdFrameSize, never meets a null frame size.
     */
    public boolean isNeedRequestDTBAd() {
        return this == PUBLIC_GROUP_REPLY
                || this == PRIVATE_GROUP_REPLY
                || this == SEARCH_TOP_INLINE
                || this == SEARCH_TOP_FOOTER
                || this == PUBLIC_GROUP_REPLY_WIFI
                || this == PRIVATE_GROUP_REPLY_WIFI
                || this == SEARCH_TOP_INLINE_WIFI
                || this == SEARCH_TOP_FOOTER_WIFI;
    }
}
