/*
 * Enumerates ad slots served through Publisher ad views, each pairing an ad unit id, a display
 * name and a fixed medium rectangle size. As an AdSlot, each constant builds an AdxContainer bound
 * to itself and names no passback network.
 */
package com.melvodor.nakamap.advertisement.adx;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.melvodor.nakamap.advertisement.AdContainer;
import com.melvodor.nakamap.advertisement.AdSlot;
import com.melvodor.nakamap.model.repository.ad.Ssp;

/**
 * The four WIFI constants share the same unit id and name strings, so only the constant itself
 * tells them apart, for example as the type stored in a container.
 */
public enum AdxAdType implements AdSlot {
    PUBLIC_GROUP_REPLY("YOUR_AD_UNIT_ID_PUBLIC_GROUP_REPLY", "公返_下_r", AdSize.MEDIUM_RECTANGLE),
    PRIVATE_GROUP_REPLY("YOUR_AD_UNIT_ID_PRIVATE_GROUP_REPLY", "プラ返_下_r", AdSize.MEDIUM_RECTANGLE),
    PUBLIC_GROUP_REPLY_WIFI("YOUR_AD_UNIT_ID_WIFI", "W動_r", AdSize.MEDIUM_RECTANGLE),
    PRIVATE_GROUP_REPLY_WIFI("YOUR_AD_UNIT_ID_WIFI", "W動_r", AdSize.MEDIUM_RECTANGLE),
    SEARCH_TOP_INLINE_WIFI("YOUR_AD_UNIT_ID_WIFI", "W動_r", AdSize.MEDIUM_RECTANGLE),
    SEARCH_TOP_FOOTER_WIFI("YOUR_AD_UNIT_ID_WIFI", "W動_r", AdSize.MEDIUM_RECTANGLE),
    ;

    private String mAdUnitID;
    private String mAdName;
    private AdSize mAdSize;

    AdxAdType(String adUnitID, String adName, AdSize adSize) {
        mAdUnitID = adUnitID;
        mAdName = adName;
        mAdSize = adSize;
    }

    @Override
    public String getId() {
        return mAdUnitID;
    }
    /**
     * Returns the same value as getId.
     */
    public String getAdUnitID() {
        return mAdUnitID;
    }

    @Override
    public String getAdName() {
        return mAdName;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    @Override
    public AdContainer createContainer(Context context, AdSlot passbackFrom) {
        AdxContainer container = new AdxContainer(context);
        container.setAdType(this);
        return container;
    }

    @Override
    public Ssp getPassbackSsp() {
        return null;
    }
}
