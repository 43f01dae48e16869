/*
 * Interleaves inline ad rows into a chat list. initAds must run first: it drops recommend ads
 * whose app is already installed, builds weighted lottery ranges for each ad type and draws an
 * initial queue of ads. insertAds then places ad rows at fixed early positions and every eight
 * chat rows after that, taking each ad from the queue through getNextAd. When the queue runs out,
 * it is redrawn. Ids of handed-out recommend and reservation ads are gathered and flushed to
 * AdUtil.countUpImpression after each insertAds pass and on each redraw.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.melvodor.libnakamap.value.InlineAdValue;
import com.melvodor.libnakamap.value.RecommendAdValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.chat.viewholder.ChatListItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections4.CollectionUtils;

public class InlineAds {
    /**
     * Number of chat rows kept between consecutive ads after the third fixed position; the
     * insertAds loop steps by this plus one so it also skips the ad row itself.
     */
    private static final int AD_INTERVAL = 8;
    /**
     * The first three ads go at these fixed list positions, each one only if the list is long
     * enough and the previous fixed ad was placed.
     */
    private static final int INSERT_AD_INDEX_FOR_FIRST_VIEW = 2;
    private static final int INSERT_AD_INDEX_FOR_SECOND_VIEW = 6;
    private static final int INSERT_AD_INDEX_FOR_THIRD_VIEW = 11;
    /**
     * isEnabled reports false until the initial chat count reaches this value.
     */
    private static final int NEED_DISPLAY_CHAT_COUNT = 30;
    /**
     * Queue of drawn ads still to be shown; getAdValue takes from its head and moves each ad to
     * mDidDisplayAds.
     */
    private final List<InlineAdValue.AdValue> mWillDisplayAds = new ArrayList<>();
    private final List<InlineAdValue.AdValue> mDidDisplayAds = new ArrayList<>();
    /**
     * Ids of impression-type ads handed out since the last flush to AdUtil.countUpImpression.
     */
    private final ArrayList<String> mCountUpImpressionAdIds = new ArrayList<>();
    private int mInitialChatCount;
    private HashMap<String, InlineAdValue> mInlineAdValueMap = null;
    /**
     * One entry per ad type, each with an inclusive integer range sized by the type's weight;
     * rebuilt on every initAds call.
     */
    private final ArrayList<LotteryData> mLotteryList = new ArrayList<>();
    /**
     * Per-type working copy of that type's ads; prepareDisplayingAds takes from its front and
     * refills it from mInlineAdValueMap when it is empty, so a type's ads repeat in a cycle.
     */
    private final HashMap<String, List<InlineAdValue.AdValue>> mTempAdValueMap = new HashMap<>();
    private boolean mIsEnabled = false;

    public void setInitialChatCount(final int count) {
        mInitialChatCount = count;
    }

    public void setEnabled(final boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    /**
     * Returns the live mWillDisplayAds list, not a copy, so later insertAds calls change what the
     * caller holds. A null argument leaves all state untouched.
     */
    public List<InlineAdValue.AdValue> initAds(final Context context, final RecommendAdValue recommendAdValue) {
        if (recommendAdValue == null) {
            return mWillDisplayAds;
        }

        mInlineAdValueMap = recommendAdValue.getInlineAdValueMap();

        final InlineAdValue recommendAd = mInlineAdValueMap.get("recommend");
        if (recommendAd != null) {
            // Only recommend ads are filtered. Ads with a banner whose package is not installed
            // survive, in shuffled order; if none survive, the type is removed so it gets no
            // lottery range.
            final List<InlineAdValue.AdValue> filteredAds = filterGameRecommendAdsToDisplay(context, recommendAd.getAdValues());
            if (filteredAds.size() <= 0) {
                mInlineAdValueMap.remove("recommend");
            } else {
                recommendAd.getAdValues().clear();
                recommendAd.putAdValues(filteredAds);
            }
        }

        // Ranges are contiguous and inclusive, each starting one past the previous end: weights 3
        // and 5 give [0,3] and [4,9]. Their order follows the map's iteration order.
        int counter = 0;
        mLotteryList.clear();
        for (InlineAdValue adValue : mInlineAdValueMap.values()) {
            mLotteryList.add(new LotteryData(adValue, counter, counter + adValue.getWeight()));
            counter = counter + adValue.getWeight() + 1;
            mTempAdValueMap.put(adValue.getType(), new ArrayList<InlineAdValue.AdValue>());
        }

        // 初期表示されるタイミングで抽選する
        if (mInlineAdValueMap != null && mInlineAdValueMap.size() > 0
                && CollectionUtils.isEmpty(mWillDisplayAds)
                && CollectionUtils.isEmpty(mDidDisplayAds)) {

            // Draws only on the first call, when no ads are queued or shown; later calls rebuild
            // the lottery but keep the existing queue.
            final ArrayList<InlineAdValue.AdValue> ads = prepareDisplayingAds();
            if (!CollectionUtils.isEmpty(ads)) {
                mWillDisplayAds.clear();
                mWillDisplayAds.addAll(ads);
            }
        }

        return mWillDisplayAds;
    }

    /**
     * インライン広告を表示するかどうかを返す
     * インライン広告を表示する条件をチェックする
     * @return true: ADを表示する / false: ADを表示しない
     */
    public boolean isEnabled() {
        // insertAds checks only mIsEnabled, so this chat-count rule applies only where callers
        // consult this method.
        final boolean canDisplayAd = (mInitialChatCount >= NEED_DISPLAY_CHAT_COUNT);

        return (mIsEnabled && canDisplayAd);
    }

    /**
     * Draws as many ads as all types hold together, with one lottery draw per slot. A draw that
     * yields no type, or a type with no ads, uses up its slot without adding anything, so the
     * result can be shorter than the total. A heavily weighted type may repeat its ads.
     */
    private ArrayList<InlineAdValue.AdValue> prepareDisplayingAds() {
        final ArrayList<InlineAdValue.AdValue> displayingAds = new ArrayList<>();
        if (mInlineAdValueMap == null || mInlineAdValueMap.size() <= 0) {
            return displayingAds;
        }

        int adCount = 0;
        for (final String key : mInlineAdValueMap.keySet()) {
            final InlineAdValue adValue = mInlineAdValueMap.get(key);
            final int weight = adValue.getWeight();
            if (adValue.getAdValues() != null) {
                adCount += adValue.getAdValues().size();
            }
        }

        while (adCount > 0) {
            adCount--;
            final String type = getRandomAdType(mLotteryList);
            if (!TextUtils.isEmpty(type)) {
                final List<InlineAdValue.AdValue> tempAdValues = mTempAdValueMap.get(type);
                if (tempAdValues.size() <= 0) {
                    tempAdValues.addAll(mInlineAdValueMap.get(type).getAdValues());
                }

                if (tempAdValues.size() <= 0) {
                    continue;
                }

                final InlineAdValue.AdValue adValue = tempAdValues.remove(0);
                displayingAds.add(adValue);
            }
        }

        return displayingAds;
    }

    /**
     * Picks a number in [0, maxBorder) using the last entry's max border, then returns the type of
     * the first entry whose inclusive range contains it; with ranges [0,3] and [4,9], a draw of 5
     * gives the second type. Returns null for a null or empty list.
     */
    public static String getRandomAdType(final List<LotteryData> lotteryList) {
        String adType = null;

        if (lotteryList != null && lotteryList.size() > 0) {
            final int maxBorder = lotteryList.get(lotteryList.size() - 1).getMaxBorder();
            final int randNum = new Random().nextInt(maxBorder);

            for (LotteryData lotteryData : lotteryList) {
                if (lotteryData.getMinBorder() <= randNum && randNum <= lotteryData.getMaxBorder()) {
                    adType = lotteryData.getAdValue().getType();
                    break;
                }
            }
        }

        return adType;
    }

    /**
     * Scans from the end, so it returns the index of the last TYPE_AD row, or -1 when there is
     * none or the list is empty.
     */
    private int findLastAd(final List<ChatListItemData> chatList) {
        int adIndex = chatList.size() - 1;
        while (adIndex >= 0) {
            if (TextUtils.equals(chatList.get(adIndex).getType(), "TYPE_AD")) {
                break;
            }
            adIndex--;
        }
        return adIndex;
    }

    /**
     * Modifies original in place. Example with 30 chat rows and no ads: rows go in at 2, 6 and 11
     * (size 33), then lastAdIndex is 19 and an ad goes there (size 34). The next target, 28, has
     * fewer than 8 rows after it, so that ad is appended at 34. The following target, 43, exceeds
     * the size of 35 and the loop ends.
     */
    public void insertAds(final List<ChatListItemData> original, final UserValue user, final String roomID) {
        if (original == null || !mIsEnabled || TextUtils.isEmpty(roomID)) {
            return;
        }

        int lastAdIndex = findLastAd(original);
        // The fixed positions chain: each applies only if the previous one was just placed or
        // holds the last existing ad, so a list whose last ad sits elsewhere goes straight to
        // interval spacing.
        if (lastAdIndex == -1 && original.size() >= INSERT_AD_INDEX_FOR_FIRST_VIEW) {
            insertAd(original, INSERT_AD_INDEX_FOR_FIRST_VIEW, user, roomID);
            lastAdIndex = INSERT_AD_INDEX_FOR_FIRST_VIEW;
        }
        if (lastAdIndex == INSERT_AD_INDEX_FOR_FIRST_VIEW && original.size() >= INSERT_AD_INDEX_FOR_SECOND_VIEW) {
            insertAd(original, INSERT_AD_INDEX_FOR_SECOND_VIEW, user, roomID);
            lastAdIndex = INSERT_AD_INDEX_FOR_SECOND_VIEW;
        }
        if (lastAdIndex == INSERT_AD_INDEX_FOR_SECOND_VIEW && original.size() >= INSERT_AD_INDEX_FOR_THIRD_VIEW) {
            insertAd(original, INSERT_AD_INDEX_FOR_THIRD_VIEW, user, roomID);
            lastAdIndex = INSERT_AD_INDEX_FOR_THIRD_VIEW;
        }

        // Inline ad
        lastAdIndex += AD_INTERVAL;
        while (true) {
            final int count = original.size();
            // Leaving the loop is where this pass flushes its collected impression ids.
            if (count < lastAdIndex) {
                AdUtil.countUpImpression(mCountUpImpressionAdIds, "inline");
                mCountUpImpressionAdIds.clear();
                break;
            } else {
                // When fewer than AD_INTERVAL rows follow the target, the ad goes at the very end
                // of the list instead.
                if (count - lastAdIndex < AD_INTERVAL) {
                    lastAdIndex = count;
                }

                insertAd(original, lastAdIndex, user, roomID);
            }
            // The extra one steps over the ad row just inserted; the step is also applied when
            // getNextAd returned null and nothing was inserted.
            lastAdIndex += AD_INTERVAL + 1;
        }
    }

    /**
     * index must be at least 1 because the row before it supplies the id; appending the letter a
     * to that id gives the ad row an id distinct from its neighbour.
     */
    private void insertAd(final List<ChatListItemData> original, final int index,
            final UserValue user, final String roomID) {
        final InlineAdValue.AdValue adValue = getNextAd();
        if (adValue == null) {
            return;
        }

        final ChatListItemData prevChat = original.get(index - 1);
        final String id = prevChat.getId() + "a";   // prevent duplicate
        ChatListItemData data = new ChatListItemData("", id, "TYPE_AD",
                adValue, null, AccountUtils.getUserUid(user), roomID, false, false, 0, false);
        original.add(index, data);
    }

    private List<InlineAdValue.AdValue> filterGameRecommendAdsToDisplay(final Context context, final List<InlineAdValue.AdValue> source) {
        List<InlineAdValue.AdValue> filteredAds = new ArrayList<>();
        for (InlineAdValue.AdValue ad : source) {
            if (ad.getBanner() != null) {
                if (!AppUtil.isInstalledApp(context, ad.getPackageName())) {
                    filteredAds.add(ad);
                }
            }
        }

        // 配列をシャッフルして広告の順番を変える
        Collections.shuffle(filteredAds);

        return filteredAds;
    }

    /**
     * Returns null only when both lists are empty, which is the state before initAds has drawn
     * anything; otherwise an empty queue triggers a full redraw first.
     */
    private InlineAdValue.AdValue getNextAd() {
        if (CollectionUtils.isEmpty(mWillDisplayAds)) {
            if (CollectionUtils.isEmpty(mDidDisplayAds)) {
                return null;
            }

            reloadAds();
        }

        return getAdValue();
    }

    /**
     * Starts a new cycle: a fresh draw, a cleared shown list and a flush of the impression ids
     * gathered so far.
     */
    private void reloadAds() {
        mWillDisplayAds.clear();
        mWillDisplayAds.addAll(prepareDisplayingAds());
        mDidDisplayAds.clear();

        // ImpressionAd のcount up を呼ぶ
        AdUtil.countUpImpression(mCountUpImpressionAdIds, "inline");
        mCountUpImpressionAdIds.clear();
    }

    /**
     * The caller must ensure mWillDisplayAds is non-empty. Moves the head ad to the shown list and
     * records its id when it is an impression type.
     */
    private InlineAdValue.AdValue getAdValue() {
        final InlineAdValue.AdValue adValue = mWillDisplayAds.remove(0);
        mDidDisplayAds.add(adValue);
        if (isImpressionAdType(adValue)) {
            mCountUpImpressionAdIds.add(adValue.getId());
        }

        return adValue;
    }

    /**
     * True only for ads of type recommend or reservation; a null ad or an empty type gives false.
     */
    public static boolean isImpressionAdType(final InlineAdValue.AdValue adValue) {
        if (adValue != null && !TextUtils.isEmpty(adValue.getType())) {
            return (TextUtils.equals("recommend", adValue.getType())
                    || TextUtils.equals("reservation", adValue.getType()));
        }

        return false;
    }

    /**
     * Inclusive range [min, max] of lottery numbers assigned to one ad type.
     */
    public static class LotteryData {
        private InlineAdValue mAdValue;
        private int mMinBorder;
        private int mMaxBorder;

        public LotteryData(InlineAdValue adValue, int minBorder, int maxBorder) {
            mAdValue = adValue;
            mMinBorder = minBorder;
            mMaxBorder = maxBorder;
        }

        public InlineAdValue getAdValue() {
            return mAdValue;
        }

        public int getMinBorder() {
            return mMinBorder;
        }

        public int getMaxBorder() {
            return mMaxBorder;
        }
    }
}
