/*
 * Grid of star images. setNumMaxStar rebuilds the stars, one for each possible reward.
 * setNumGetStar marks the first ones activated, so the drawable can light them through its
 * activated state. Call setNumMaxStar first, because setNumGetStar only touches stars that exist.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.melvodor.nakamap.R;

/** One star a video of the campaign: the stars of the videos watched are lit. */
public class StampVideoRewardCampaignNumStarGridLayout extends GridLayout {

    public StampVideoRewardCampaignNumStarGridLayout(Context context) {
        this(context, null);
    }

    public StampVideoRewardCampaignNumStarGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumMaxStar(int numMaxStar) {
        removeAllViews();
        for (int i = 0; i < numMaxStar; i++) {
            final ImageView star = new ImageView(getContext());
            star.setImageResource(R.drawable.lobi_stamp_video_reward_star);
            addView(star);
        }
    }

    public void setNumGetStar(int numGetStar) {
        for (int i = 0; i < getChildCount(); i++) {
            // With 5 stars and 2 got, indexes 0 and 1 are activated and 2 to 4 are not; a count
            // above the total lights them all.
            getChildAt(i).setActivated(i < numGetStar);
        }
    }
}
