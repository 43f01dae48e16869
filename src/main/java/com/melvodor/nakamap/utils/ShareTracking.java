/*
 * Records where a share started and whether its group is public; ShareUtils joins both into an
 * event name such as share_chat_public.
 */
package com.melvodor.nakamap.utils;

/**
 * Where a share started, for the share event ShareUtils logs.
 */
public class ShareTracking {

    public enum PlaceType {
        CHAT
    }

    /**
     * Defaults to false, so a share logged without a setGroupType call counts as private.
     */
    private boolean mIsPublicGroup;
    private PlaceType mPlaceType;

    public void setGroupType(boolean isPublicGroup) {
        mIsPublicGroup = isPublicGroup;
    }

    public boolean isPublicGroup() {
        return mIsPublicGroup;
    }

    public void setPlaceType(PlaceType placeType) {
        mPlaceType = placeType;
    }

    public PlaceType getPlaceType() {
        return mPlaceType;
    }
}
