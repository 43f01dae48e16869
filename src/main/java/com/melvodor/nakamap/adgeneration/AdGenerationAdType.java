/*
 * Describes each ad slot the app can show and the settings a load needs for it: an ADG location
 * ID, a display name used as the analytics label, and a frame size that is set only for rectangle
 * slots. Layout XML picks a slot through an integer attribute, and convertStyleableEnumToType maps
 * that integer to a constant. The predicate methods then decide how AdGenerationContainer loads
 * and renders the slot: whether to ask the DTB server for a bid first, whether to use the house-ad
 * view, and whether to square the stamp banner's corners. Several constants share one location ID
 * and differ only in their name.
 */
package com.melvodor.nakamap.adgeneration;

import com.melvodor.libnakamap.utils.DebugAssert;
import com.socdm.d.adgeneration.ADG;

/**
 * 広告主から広告が配信されている場所を示す定義です
 */
public enum AdGenerationAdType {
    /**
     * アクティビティ
     */
    ACTIVITY("58867", "アクティビティ", null),
    /**
     * （公開）グループ(チャットルーム)インライン広告
     */
    PUBLIC_GROUP_INLINE_FIRST("58865", "公開グループインライン_first", null),
    PUBLIC_GROUP_INLINE_SECOND("86817", "公開グループインライン_second", null),
    PUBLIC_GROUP_INLINE_THIRD("86816", "公開グループインライン_third", null),
    /**
     * 矩形（ADG.AdFrameSize.RECT)
     * （公開）グループの返信
     */
    PUBLIC_GROUP_REPLY("50007", "公開グループ返信_レクタングル", ADG.AdFrameSize.RECT),
    /**
     * 矩形（ADG.AdFrameSize.RECT)
     * （プライベート）グループの返信
     */
    PRIVATE_GROUP_REPLY("59859", "プライベートグループ返信_レクタングル", ADG.AdFrameSize.RECT),
    /**
     * さがすヘッダー ネイティブ
     */
    SEARCH_TOP_HEADER("63838", "さがすヘッダー_Androidアプリ_ネイティブ", null),
    /**
     * 矩形（ADG.AdFrameSize.RECT)
     * さがす中段
     */
    SEARCH_TOP_INLINE("63747", "さがす中段_Androidアプリ_レクタングル", ADG.AdFrameSize.RECT),
    /**
     * 矩形（ADG.AdFrameSize.RECT)
     * さがすトップ（フッター）
     */
    SEARCH_TOP_FOOTER("59288", "さがすトップ-フッター-レクタングル", ADG.AdFrameSize.RECT),
    /**
     * スタンプストア
     */
    STAMP_STORE_HEADER("70991", "スタンプストア", null),
    /*
     * マイスタンプ
     */
    MY_STAMP_HEADER("70991", "マイスタンプ", null),
    /**
     * スタンプ投稿
     */
    STAMP_ACTIVITY_HEADER("70991", "スタンプ投稿", null),
    /* Wifi */
    /**
     * 矩形（ADG.AdFrameSize.RECT)
     */
    ACTIVITY_WIFI("64083", "アクティビティ_Wifi", ADG.AdFrameSize.RECT),
    /**
     * 矩形（ADG.AdFrameSize.RECT)
     */
    PUBLIC_GROUP_REPLY_WIFI("64083", "公開グループ返信_レクタングル_Wifi", ADG.AdFrameSize.RECT),
    PRIVATE_GROUP_REPLY_WIFI("64083", "プライベートグループ返信_レクタングル_Wifi", ADG.AdFrameSize.RECT),
    SEARCH_TOP_INLINE_WIFI("64083", "さがす中段_Androidアプリ_レクタングル_Wifi", ADG.AdFrameSize.RECT),
    /**
     * 矩形（ADG.AdFrameSize.RECT)
     * さがすトップ（フッター）
     */
    SEARCH_TOP_FOOTER_WIFI("64083", "さがすトップ-フッター-レクタングル_Wifi", ADG.AdFrameSize.RECT);

    private String mLocationId;
    private String mAdName;
    /**
     * Null for every non-rectangle slot. The nine slots that carry ADG.AdFrameSize.RECT are
     * exactly the ones listed in isNeedRequestDTBAd, so loadDTBAd can read the width and height
     * without a null check.
     */
    private ADG.AdFrameSize mAdFrameSize;

    AdGenerationAdType(String locationId, String adName, ADG.AdFrameSize adFrameSize) {
        mLocationId = locationId;
        mAdName = adName;
        mAdFrameSize = adFrameSize;
    }

    /**
     * コンテンツのサイズを取得する。矩形のみ設定される。
     */
    public ADG.AdFrameSize getAdFrameSize() {
        return mAdFrameSize;
    }

    /**
     * 広告IDを取得する
     */
    public String getLocationId() {
        return mLocationId;
    }

    /**
     * 広告名を取得する。
     */
    public String getAdName() {
        return mAdName;
    }

    /**
     * StyleableのEnum値から広告種別を取得する
     *
     * @param ordinal StyleableのEnum値
     * @return 広告種別
     */
    static AdGenerationAdType convertStyleableEnumToType(int ordinal) {
        // The argument is the integer value of the layout enum attribute, not Java's ordinal().
        // For example, ACTIVITY_WIFI is value 1 here although it is declared thirteenth.
        // Reordering the constants is therefore harmless, but these cases must stay in step with
        // the attribute definition. Values 0 through 16 map to all 17 constants, one each.
        switch (ordinal) {
            case 0: {
                return ACTIVITY;
            }
            case 1: {
                return ACTIVITY_WIFI;
            }
            case 2: {
                return PUBLIC_GROUP_INLINE_FIRST;
            }
            case 3: {
                return PUBLIC_GROUP_REPLY;
            }
            case 4: {
                return PUBLIC_GROUP_REPLY_WIFI;
            }
            case 5: {
                return PRIVATE_GROUP_REPLY;
            }
            case 6: {
                return PRIVATE_GROUP_REPLY_WIFI;
            }
            case 7: {
                return SEARCH_TOP_INLINE;
            }
            case 8: {
                return SEARCH_TOP_INLINE_WIFI;
            }
            case 9: {
                return SEARCH_TOP_FOOTER;
            }
            case 10: {
                return SEARCH_TOP_FOOTER_WIFI;
            }
            case 11: {
                return SEARCH_TOP_HEADER;
            }
            case 12: {
                return STAMP_STORE_HEADER;
            }
            case 13: {
                return MY_STAMP_HEADER;
            }
            case 14: {
                return STAMP_ACTIVITY_HEADER;
            }
            case 15: {
                return PUBLIC_GROUP_INLINE_SECOND;
            }
            case 16: {
                return PUBLIC_GROUP_INLINE_THIRD;
            }
            default: {
                // Reached for any value outside 0–16, such as 17. The failure is reported through
                // DebugAssert before the fallback below.
                DebugAssert.failOrLog("adType must be specified valid type at layout file.");
                // 不正な値の場合は PUBLIC_GROUP_INLINE_FIRST を返す
                return PUBLIC_GROUP_INLINE_FIRST;
            }
        }
    }

    /**
     * スタンプの一覧のバナー(一番上に表示されるバナー)かどうかを取得する
     *
     * @return スタンプの一覧のバナーの場合は {@code true}<br/>スタンプの一覧のバナーではない場合は {@code false}
     */
    public boolean isStampBanner() {
        // True only for the three stamp-screen headers. AdGenerationHouseView uses it to draw
        // their image with a corner radius of 0.
        return this == STAMP_STORE_HEADER || this == MY_STAMP_HEADER || this == STAMP_ACTIVITY_HEADER;
    }

    /**
     * 広告のタイプが矩形かどうかを取得する
     *
     * @return 矩型の場合は {@code true}<br/>矩型ではない場合は {@code false}
     */
    public boolean isRectangle() {
        // Compares the stored frame size, so a constant built with a null size, such as
        // SEARCH_TOP_HEADER, is not a rectangle.
        return mAdFrameSize == ADG.AdFrameSize.RECT;
    }

    /**
     * 自社ネイティブ広告かどうかを取得する
     *
     * @return 自社ネイティブ広告の場合は {@code true}<br/>自社ネイティブ広告ではない場合は {@code false}
     */
    public boolean isHouseAdNative() {
        // The three stamp headers plus SEARCH_TOP_HEADER. For these slots a received ADGNativeAd
        // is shown in AdGenerationHouseView instead of AdGenerationView. None of them has a frame
        // size.
        return this == SEARCH_TOP_HEADER || this == STAMP_STORE_HEADER || this == MY_STAMP_HEADER || this == STAMP_ACTIVITY_HEADER;
    }

    /**
     * DTB(Amazon Ad Server)への問い合わせが必要かどうかを取得する
     *
     * @return 問い合わせが必要な場合は {@code true}<br/>不要な場合は {@code false}
     */
    public boolean isNeedRequestDTBAd() {
        // The same nine slots that have a RECT frame size. For them reload() first asks the DTB
        // server for a bid at the rectangle size, and it may reuse an earlier answer for ten
        // minutes.
        return this == PUBLIC_GROUP_REPLY
                || this == PRIVATE_GROUP_REPLY
                || this == SEARCH_TOP_INLINE
                || this == SEARCH_TOP_FOOTER
                || this == ACTIVITY_WIFI
                || this == PUBLIC_GROUP_REPLY_WIFI
                || this == PRIVATE_GROUP_REPLY_WIFI
                || this == SEARCH_TOP_INLINE_WIFI
                || this == SEARCH_TOP_FOOTER_WIFI;
    }
}
