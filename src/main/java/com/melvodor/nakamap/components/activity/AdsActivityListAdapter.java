/*
 * Shifts the parent's rows down by one and puts a lazily built ad view at position 0, so the
 * parent's items sit at positions 1 to n. The ad container lives until destroy releases it.
 * reloadAds acts only after the ad row has been built.
 */
package com.melvodor.nakamap.components.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.melvodor.libnakamap.value.activity.ActivityValue;
import com.melvodor.nakamap.advertisement.AdContainer;
import com.melvodor.nakamap.advertisement.AdPlaces;
import com.melvodor.nakamap.advertisement.Destroyable;
import com.melvodor.nakamap.advertisement.ObservableAdContainer;

/**
 * The ACTIVITY tab's rows with the timeline's ad on top, once there are rows.
 */
public class AdsActivityListAdapter extends ActivityListAdapter implements Destroyable {
    /**
     * Type 0 is the parent's row type; giving the ad its own type keeps the list from handing an
     * ad view to the parent as a row to reuse.
     */
    private static final int VIEW_TYPE_AD = 1;

    private AdContainer mAdContainer;

    public AdsActivityListAdapter(Activity activity) {
        super(activity);
    }

    private AdContainer getAdContainer() {
        if (mAdContainer == null) {
            // Created on the first request only and loaded once; later getView calls return the
            // same view.
            mAdContainer = AdPlaces.ActivityAd.INSTANCE.getFactory().create(mActivity);
            if (mAdContainer instanceof ObservableAdContainer) {
                // A failed load hides the row, as the other banners do.
                ((ObservableAdContainer) mAdContainer).setOnLoadFailed(() -> {
                    ((View) mAdContainer).setVisibility(View.GONE);
                    return null;
                });
            }
            mAdContainer.loadAd();
        }
        return mAdContainer;
    }

    public void reloadAds() {
        if (mAdContainer != null) {
            mAdContainer.loadAd();
        }
    }

    @Override
    public void destroy() {
        if (mAdContainer != null) {
            mAdContainer.destroy();
            mAdContainer = null;
        }
    }

    @Override
    public int getCount() {
        final int count = super.getCount();
        // No ad row without items: an empty list stays empty, and three items give four rows.
        return count == 0 ? 0 : count + 1;
    }

    @Override
    public ActivityValue getItem(int position) {
        // Position 0 is the ad and has no item; position 3 reads parent item 2.
        return position == 0 ? null : super.getItem(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_AD : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            return (View) getAdContainer();
        }
        return super.getView(position, view, parent);
    }
}
