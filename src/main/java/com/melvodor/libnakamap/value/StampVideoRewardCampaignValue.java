/*
 * Holds the state of a video-reward campaign for one stamp set: its period, view counters, star
 * count and a list of CampaignTime windows, with all times in epoch seconds. Time checks read the
 * system clock on each call and convert milliseconds to seconds by integer division. Every range
 * is start-inclusive and end-exclusive. canGetReward combines the window lookup in
 * getCurrentCampaignTime with the view counters, and getCurrentCampaignTime asks each CampaignTime
 * in list order. Parsing and the nested builders follow the same pattern as the sibling value
 * classes, with the stamp and the window list taken whole.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * A stamp video-reward campaign: watch ads in its campaign times to collect stars that unlock the stamp's items.
 */
public class StampVideoRewardCampaignValue implements Serializable, Cloneable {
    private String campaignId;
    private String campaignAlert;
    private String campaignDescription;
    /**
     * Epoch seconds, both 0 when missing, which makes isDuringCampaign false at any present time.
     */
    private long startAt;
    private long endAt;
    private int maxViews;
    private int totalViews;
    private int campaignTimeViews;
    private int numStar;
    private int numLeftStampItem;
    private StampValue stamp;
    private List<CampaignTime> campaignTimes;

    public StampVideoRewardCampaignValue() {}

    public StampVideoRewardCampaignValue(JSONObject json) {
        if (json == null) return;
        campaignId = JSONUtil.getString(json, "campaign_id", null);
        campaignAlert = JSONUtil.getString(json, "campaign_alert", null);
        campaignDescription = JSONUtil.getString(json, "campaign_description", null);
        startAt = json.optLong("start_at", 0L);
        endAt = json.optLong("end_at", 0L);
        maxViews = json.optInt("max_views", 0);
        totalViews = json.optInt("total_views", 0);
        campaignTimeViews = json.optInt("campaign_time_views", 0);
        numStar = json.optInt("num_star", 0);
        numLeftStampItem = json.optInt("num_left_stamp_item", 0);
        // optJSONObject is called twice and gives null when stamp is absent or is not an object.
        // In that case stamp stays null rather than becoming an empty StampValue.
        stamp = (json.optJSONObject("stamp") == null ? null : new StampValue(json.optJSONObject("stamp")));
        // Each element of campaign_times becomes a CampaignTime through its JSON constructor, and
        // the list order is the order getCurrentCampaignTime searches.
        campaignTimes = list(json.optJSONArray("campaign_times"), CampaignTime::new);
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCampaignAlert() {
        return campaignAlert;
    }

    public String getCampaignDescription() {
        return campaignDescription;
    }

    public long getStartAt() {
        return startAt;
    }

    public long getEndAt() {
        return endAt;
    }

    public int getMaxViews() {
        return maxViews;
    }

    public int getTotalViews() {
        return totalViews;
    }

    public int getCampaignTimeViews() {
        return campaignTimeViews;
    }

    public int getNumStar() {
        return numStar;
    }

    public int getNumLeftStampItem() {
        return numLeftStampItem;
    }

    public StampValue getStamp() {
        return stamp;
    }

    public List<CampaignTime> getCampaignTimes() {
        return campaignTimes;
    }

    public boolean isDuringCampaign() {
        // Compares against the clock in seconds. Example: with startAt 1000 and endAt 2000, at
        // 1,999,999 ms now is 1999 and the result is true; at 2,000,000 ms now is 2000 and the
        // result is false.
        long now = System.currentTimeMillis() / 1000;
        return startAt <= now && now < endAt;
    }

    /** The campaign time running now, or null. */
    public CampaignTime getCurrentCampaignTime() {
        // Returns the first window in list order that contains the present time, so with
        // overlapping windows the one listed earlier wins. Each window reads the clock itself.
        if (campaignTimes == null) return null;
        for (CampaignTime time : campaignTimes) {
            if (time.isDuringCampaignTime()) return time;
        }
        return null;
    }

    public boolean isDuringCampaignTime() {
        return getCurrentCampaignTime() != null;
    }

    /** During a campaign time, while stars are still to be had. */
    public boolean canGetReward() {
        // With maxViews still at its default of 0 this is false even inside a window;
        // campaignTimeViews plays no part in the check.
        return isDuringCampaignTime() && totalViews < maxViews;
    }

    public int getNumCampaignTime() {
        // Counts all configured windows, not only those running now; 0 when the list is null.
        return campaignTimes == null ? 0 : campaignTimes.size();
    }

    public int getNumStarWithoutExtraStar(int numExtraStar) {
        // Plain subtraction without clamping: numStar 5 with 3 extra gives 2, while numStar 1 with
        // 3 extra gives -2.
        return numStar - numExtraStar;
    }

    public static StampVideoRewardCampaignValueBuilder builder() {
        return new StampVideoRewardCampaignValueBuilder(new StampVideoRewardCampaignValue());
    }

    public StampVideoRewardCampaignValueBuilder toBuilder() {
        try {
            // The clone is shallow: the copy shares the stamp object and the campaignTimes list
            // with this value.
            return new StampVideoRewardCampaignValueBuilder((StampVideoRewardCampaignValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class StampVideoRewardCampaignValueBuilder {
        private final StampVideoRewardCampaignValue value;

        private StampVideoRewardCampaignValueBuilder(StampVideoRewardCampaignValue value) {
            this.value = value;
        }

        public StampVideoRewardCampaignValueBuilder campaignId(String campaignId) {
            value.campaignId = campaignId;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder campaignAlert(String campaignAlert) {
            value.campaignAlert = campaignAlert;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder campaignDescription(String campaignDescription) {
            value.campaignDescription = campaignDescription;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder startAt(long startAt) {
            value.startAt = startAt;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder endAt(long endAt) {
            value.endAt = endAt;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder maxViews(int maxViews) {
            value.maxViews = maxViews;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder totalViews(int totalViews) {
            value.totalViews = totalViews;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder campaignTimeViews(int campaignTimeViews) {
            value.campaignTimeViews = campaignTimeViews;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder numStar(int numStar) {
            value.numStar = numStar;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder numLeftStampItem(int numLeftStampItem) {
            value.numLeftStampItem = numLeftStampItem;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder stamp(StampValue stamp) {
            value.stamp = stamp;
            return this;
        }

        public StampVideoRewardCampaignValueBuilder campaignTimes(List<CampaignTime> campaignTimes) {
            value.campaignTimes = campaignTimes;
            return this;
        }

        public StampVideoRewardCampaignValue build() {
            return value;
        }
    }

    /**
     * One time window of a campaign (epoch seconds).
     */
    public static class CampaignTime implements Serializable, Cloneable {
        private long startAt;
        private long endAt;

        public CampaignTime() {}

        public CampaignTime(JSONObject json) {
            if (json == null) return;
            startAt = json.optLong("start_at", 0L);
            endAt = json.optLong("end_at", 0L);
        }

        public long getStartAt() {
            return startAt;
        }

        public long getEndAt() {
            return endAt;
        }

        public boolean isDuringCampaignTime() {
            // Passes milliseconds; the overload converts them to seconds.
            return isDuringCampaignTime(System.currentTimeMillis());
        }

        /** Whether the epoch time timeMillis falls in this window. */
        public boolean isDuringCampaignTime(long timeMillis) {
            // Integer division drops the milliseconds before comparing. Example: for a window from
            // 3600 to 7200 seconds, 7,199,999 ms gives 7199 and is inside, while 7,200,000 ms
            // gives 7200 and is outside.
            return startAt <= timeMillis / 1000 && timeMillis / 1000 < endAt;
        }

        public String getStartTimeStr() {
            return format(startAt);
        }

        public String getEndTimeStr() {
            return format(endAt);
        }

        private static String format(long epochSeconds) {
            // A new SimpleDateFormat is made per call, so no formatter is shared across threads.
            // Output is hour and minute only, in the device's default time zone, and the date is
            // dropped; for example, 3600 seconds shows as 01:00 when that zone is UTC.
            return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new java.util.Date(epochSeconds * 1000));
        }

        public static CampaignTimeBuilder builder() {
            return new CampaignTimeBuilder(new CampaignTime());
        }

        public CampaignTimeBuilder toBuilder() {
            try {
                // CampaignTime holds only two longs, so the clone is fully independent.
                return new CampaignTimeBuilder((CampaignTime) clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public static class CampaignTimeBuilder {
            private final CampaignTime value;

            private CampaignTimeBuilder(CampaignTime value) {
                this.value = value;
            }

            public CampaignTimeBuilder startAt(long startAt) {
                value.startAt = startAt;
                return this;
            }

            public CampaignTimeBuilder endAt(long endAt) {
                value.endAt = endAt;
                return this;
            }

            public CampaignTime build() {
                return value;
            }
        }
    }
}
