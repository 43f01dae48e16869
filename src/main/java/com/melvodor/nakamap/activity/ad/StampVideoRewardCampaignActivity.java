/*
 * Shows a video reward campaign screen where the user plays ads from three play buttons to earn
 * stars toward a stamp. Each onResume fetches campaign data through StampVideoRewardManager and
 * either closes the screen or refreshes the views through setCampaignData. A tap runs a chain:
 * playAd fetches the campaign again, playRewardVideo prepares and plays an ad through
 * VideoRewardManager, and postVideoRewardStatus reports the view before a result screen opens. A
 * static array remembers which of the three buttons were used, and the flags mIsPreparingAd and
 * mShouldCancelPlayAd coordinate taps, pausing and ad preparation.
 */
package com.melvodor.nakamap.activity.ad;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.libnakamap.value.StampVideoRewardCampaignValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.activity.stamp.StampStoreDetailActivity;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.components.ProgressDialogFragment;
import com.melvodor.nakamap.components.StampVideoRewardCampaignNumStarGridLayout;
import com.melvodor.nakamap.reward.VideoRewardManager;
import com.melvodor.nakamap.stampvideoreward.StampVideoRewardHelper;
import com.melvodor.nakamap.stampvideoreward.StampVideoRewardManager;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.AnalyticsUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class StampVideoRewardCampaignActivity extends BaseActivity {
    /**
     * Each constant is both a button id and an index into the pushed-button cache, so the three
     * values must stay 0, 1 and 2.
     */
    public static final int PLAY_BUTTON_TYPE_LEFT = 0;
    public static final int PLAY_BUTTON_TYPE_MIDDLE = 1;
    public static final int PLAY_BUTTON_TYPE_RIGHT = 2;
    /**
     * Milliseconds waited before the button animation set starts; because the set restarts itself
     * when it ends, this pause also separates every loop.
     */
    private static final int PLAY_BUTTON_ANIMATION_START_DELAY = 2000;
    /**
     * Set after the first successful setCampaignData, so the campaign time list, stamp link and
     * maximum star count are built once per activity instance while the rest refreshes on every
     * resume.
     */
    private boolean mIsLoadedCampaignDataOnce = false;
    /**** UI ****/
    private View mDuringCampaignLabel;
    private View mNotDuringCampaignLabel;
    private View mGetStarMarkOnFirst;
    private View mGetStarMarkOnSecond;
    private View mPlayButtonArea;
    private View mPlayButtonPopLeft;
    private View mPlayButtonPushedLeft;
    private View mPlayButtonPopMiddle;
    private View mPlayButtonPushedMiddle;
    private View mPlayButtonPopRight;
    private View mPlayButtonPushedRight;
    private TextView mCampaignTimeInfoDescription;
    private TextView mCampaignDescription;
    private TextView mNoticeNumLeftCampaignTime;
    private TextView mCampaignNotes;
    private LinearLayout mCampaignTimeList;
    private TextView mNoticeNumLockedStamp;
    private View mAnnounceStampPageButton;
    private StampVideoRewardCampaignNumStarGridLayout mNumGetStarGridLayout;
    /**
     * Non-null only while a looping animation is live; the cancel listener nulls it, and that is
     * what stops the loop.
     */
    private AnimatorSet mPlayButtonAnimatorSet;
    /**** UI ****/
    /**** Data ****/
    private UserValue mCurrentUser;
    private VideoRewardManager mVideoRewardManager;
    /**** Data ****/
    private ProgressDialogFragment mProgressDialog;

    /**
     * True from a play tap until the ad is prepared or a failure path runs, so playAd ignores
     * repeated taps in between.
     */
    private boolean mIsPreparingAd;
    /**
     * Set by onPause while an ad is still being prepared; onPreparedAd then resets the ad manager
     * instead of playing, and clears both flags.
     */
    private boolean mShouldCancelPlayAd;

    /**
     * Source-only annotation that limits button arguments to the three constants; lint checks it
     * and it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            PLAY_BUTTON_TYPE_LEFT,
            PLAY_BUTTON_TYPE_MIDDLE,
            PLAY_BUTTON_TYPE_RIGHT
    })
    private @interface PlayButtonType {
    }

    /**** Button Push Cache ****/
    private static final boolean[] sPlayButtonPushedCache = {false, false, false};


    /**
     * Launches the screen with no extras; all data is fetched in onResume.
     */
    public static void startActivity(@NonNull Context context) {
        Intent intent = new Intent(context, StampVideoRewardCampaignActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; the same user is used for every campaign fetch, ad preparation and
        // reward post during this instance.
        mCurrentUser = AccountDatastore.getCurrentUser();
        setContentView(R.layout.stamp_video_reward_campaign_activity);

        initUIComponents();

        AnalyticsUtil.sendScreen("StampVideoRewardCampaignActivity");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);

        StampVideoRewardHelper.cancelNewCampaignTimeNotice();
        // Created once per instance and released in onDestroy through reset.
        mVideoRewardManager = VideoRewardManager.createStampVideoRewardManager();
    }

    private void initUIComponents() {
        mDuringCampaignLabel = findViewById(R.id.during_campaign_time_title);
        mNotDuringCampaignLabel = findViewById(R.id.see_you_next_title);
        // The left and center areas reuse one star layout, so the star view is looked up inside
        // each area to get two distinct views.
        mGetStarMarkOnFirst = findViewById(R.id.stamp_video_reward_campaign_get_star_left_area)
                .findViewById(R.id.stamp_video_reward_campaign_star_on);
        mGetStarMarkOnSecond = findViewById(R.id.stamp_video_reward_campaign_get_star_center_area)
                .findViewById(R.id.stamp_video_reward_campaign_star_on);

        mPlayButtonArea = findViewById(R.id.play_button_area);
        View leftPlayButtonArea = findViewById(R.id.stamp_video_reward_campaign_play_button_left_area);
        // Each area holds a pop view and a pushed view with the same ids; updatePlayButtonState
        // keeps exactly one of them visible.
        mPlayButtonPushedLeft = leftPlayButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_push);
        mPlayButtonPopLeft = leftPlayButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_pop);
        View middlePlayButtonArea = findViewById(R.id.stamp_video_reward_campaign_play_button_middle_area);
        mPlayButtonPushedMiddle = middlePlayButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_push);
        mPlayButtonPopMiddle = middlePlayButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_pop);
        View rightPlayButtonArea = findViewById(R.id.stamp_video_reward_campaign_play_button_right_area);
        mPlayButtonPushedRight = rightPlayButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_push);
        mPlayButtonPopRight = rightPlayButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_pop);

        mCampaignTimeList = (LinearLayout) findViewById(R.id.stamp_video_reward_campaign_campaign_time_list);

        mCampaignTimeInfoDescription = (TextView) findViewById(R.id.stamp_video_reward_campaign_time_info_description);
        mCampaignDescription = (TextView) findViewById(R.id.stamp_video_reward_campaign_description);
        mNoticeNumLeftCampaignTime = (TextView) findViewById(R.id.stamp_video_reward_campaign_notice_num_left_campaign_time);
        mCampaignNotes = (TextView) findViewById(R.id.stamp_video_reward_campaign_notes);
        mNoticeNumLockedStamp = (TextView) findViewById(R.id.stamp_video_reward_campaign_notice_num_locked_stamp);
        mAnnounceStampPageButton = findViewById(R.id.stamp_video_reward_campaign_announce_stamp_page);
        mNumGetStarGridLayout = (StampVideoRewardCampaignNumStarGridLayout) findViewById(R.id.stamp_video_reward_campaign_num_get_star_grid_view);

        // A click anywhere on an area starts an ad for that button index; playAd drops it while
        // another ad is in preparation.
        leftPlayButtonArea.setOnClickListener(v -> playAd(PLAY_BUTTON_TYPE_LEFT));
        middlePlayButtonArea.setOnClickListener(v -> playAd(PLAY_BUTTON_TYPE_MIDDLE));
        rightPlayButtonArea.setOnClickListener(v -> playAd(PLAY_BUTTON_TYPE_RIGHT));
        // disable play button pushed view
        mPlayButtonPushedLeft.setOnClickListener(v -> {});
        // A clickable child consumes the tap before it reaches the area's own listener, so a
        // button showing its pushed view no longer starts an ad.
        mPlayButtonPushedMiddle.setOnClickListener(v -> {});
        mPlayButtonPushedRight.setOnClickListener(v -> {});

        LobiSwitchCompat switchCompat = (LobiSwitchCompat) findViewById(R.id.stamp_video_reward_campaign_display_popup_setting_switch);
        // The stored setting is applied without firing a callback, and the listener is attached
        // only afterwards, so opening the screen never writes the preference back.
        switchCompat.setCheckedWithoutCallback(StampVideoRewardHelper.isAllowShowCampaignTimeDialog());
        switchCompat.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (buttonView, isChecked) -> StampVideoRewardHelper.setAllowShowCampaignTimeDialog(isChecked));

        ScrollView scrollView = (ScrollView) findViewById(R.id.stamp_video_reward_campaign_scroll_view);
        // The lambda captures the local scroll view; FOCUS_UP scrolls it to the top.
        findViewById(R.id.stamp_video_reward_campaign_go_top_button).setOnClickListener(
                v -> scrollView.fullScroll(ScrollView.FOCUS_UP)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs a fresh fetch on every resume, including returns from the result screen, so stars,
        // counts and button states reflect the latest posted view.
        StampVideoRewardManager.GetCampaignCallback callback = new StampVideoRewardManager.GetCampaignCallback() {
            @Override
            public void onGetCampaign(@NonNull StampVideoRewardCampaignValue value) {
                // stamp video reward 情報取得
                if (!value.isDuringCampaign()) {
                    // Outside the campaign the screen has nothing to show, so it tells the user
                    // and closes.
                    Toast.makeText(StampVideoRewardCampaignActivity.this,
                            getString(R.string.lobi_stamp_video_reward_campaign_not_during_campaign),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    setCampaignData(value);
                }
            }

            @Override
            public void onError() {
                // A failed fetch also closes the screen, without a message.
                finish();
            }
        };
        StampVideoRewardManager.getInstance().fetchCampaignData(this, mCurrentUser, callback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ad preparation may still be running; the dialog is dropped now and the pending play is
        // only marked for cancellation, which onPreparedAd acts on.
        closeProgressDialog();
        if (mIsPreparingAd) {
            mShouldCancelPlayAd = true;
        }
        if (mPlayButtonAnimatorSet != null) {
            // Cancelling fires the listener that nulls the field; the explicit assignment clears
            // it even if no cancel callback runs.
            mPlayButtonAnimatorSet.cancel();
            mPlayButtonAnimatorSet = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ad manager before the base class tears down.
        mVideoRewardManager.reset();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initActionBar just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBarWithAssertNotNull();
        actionBar.setTitle(R.string.lobi_stamp_video_reward_label);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setCampaignData(@NonNull StampVideoRewardCampaignValue value) {
        if (!mIsLoadedCampaignDataOnce) {
            setCampaignTimeList(value);
            setStampData(value);
            setNumMaxStar(value);
            mIsLoadedCampaignDataOnce = true;
        }

        // The cache must match the server's view count before setCampaignTimeInfo reads it to draw
        // the buttons, so this call has to come first.
        updatePlayButtonPushedCache(value);

        setCampaignTimeInfo(value);
        setNumStarAtNextStamp(value);
        setCampaignDescription(value);
        setNumLockedStamp(value);

        // Refreshed on each load, while the maximum it is drawn against was set only on the first
        // load.
        setNumGetStar(value);
    }

    private void setCampaignTimeInfo(@NonNull StampVideoRewardCampaignValue value) {
        // The play area appears only when a current time slot exists and the server allows a
        // reward; a missing slot and a slot without a reward both show the later message.
        if (value.getCurrentCampaignTime() != null) {
            if (value.canGetReward()) {
                setCampaignTimeInfoDuringCampaignTime();
            } else {
                setCampaignTimeInfoNotDuringCampaignTime();
            }
        } else {
            setCampaignTimeInfoNotDuringCampaignTime();
        }
    }

    private void setCampaignTimeInfoDuringCampaignTime() {
        mDuringCampaignLabel.setVisibility(View.VISIBLE);
        mNotDuringCampaignLabel.setVisibility(View.GONE);
        mPlayButtonArea.setVisibility(View.VISIBLE);
        mCampaignTimeInfoDescription.setText(getString(R.string.lobi_stamp_video_reward_campaign_lets_play_video));
        // Buttons already used in this slot show their pushed view.
        updatePlayButtonState(mPlayButtonPopLeft, mPlayButtonPushedLeft, sPlayButtonPushedCache[PLAY_BUTTON_TYPE_LEFT]);
        updatePlayButtonState(mPlayButtonPopMiddle, mPlayButtonPushedMiddle, sPlayButtonPushedCache[PLAY_BUTTON_TYPE_MIDDLE]);
        updatePlayButtonState(mPlayButtonPopRight, mPlayButtonPushedRight, sPlayButtonPushedCache[PLAY_BUTTON_TYPE_RIGHT]);
        // stop previous animation
        if (mPlayButtonAnimatorSet != null) {
            // Its cancel listener nulls the field before the new set is assigned below, so the old
            // set cannot restart itself.
            mPlayButtonAnimatorSet.cancel();
        }
        // set new animation
        List<Animator> animatorList = new ArrayList<>();
        // Only unused buttons are animated; with left used and the others unused, the set plays
        // middle then right, one after the other.
        if (!sPlayButtonPushedCache[PLAY_BUTTON_TYPE_LEFT]) {
            Animator animator = AnimatorInflater
                    .loadAnimator(this, R.animator.stamp_video_reward_campaign_play_button_animation);
            animator.setTarget(mPlayButtonPopLeft);
            animatorList.add(animator);
        }
        if (!sPlayButtonPushedCache[PLAY_BUTTON_TYPE_MIDDLE]) {
            Animator animator = AnimatorInflater
                    .loadAnimator(this, R.animator.stamp_video_reward_campaign_play_button_animation);
            animator.setTarget(mPlayButtonPopMiddle);
            animatorList.add(animator);
        }
        if (!sPlayButtonPushedCache[(PLAY_BUTTON_TYPE_RIGHT)]) {
            Animator animator = AnimatorInflater
                    .loadAnimator(this, R.animator.stamp_video_reward_campaign_play_button_animation);
            animator.setTarget(mPlayButtonPopRight);
            animatorList.add(animator);
        }
        mPlayButtonAnimatorSet = new AnimatorSet();
        mPlayButtonAnimatorSet.playSequentially(animatorList);
        // The listener makes the set loop: each end restarts it unless the field was cleared.
        mPlayButtonAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Android reports onAnimationCancel before onAnimationEnd when a set is cancelled,
                // so a cancelled set finds the field null here and stops; a normal end starts it
                // again after the same start delay.
                if (mPlayButtonAnimatorSet != null) {
                    mPlayButtonAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Clearing the field is the only stop signal for the loop in onAnimationEnd.
                mPlayButtonAnimatorSet = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mPlayButtonAnimatorSet.setStartDelay(PLAY_BUTTON_ANIMATION_START_DELAY);
        mPlayButtonAnimatorSet.start();
    }

    /**
     * Hides the play area entirely, so no play tap is possible outside a rewardable slot.
     */
    private void setCampaignTimeInfoNotDuringCampaignTime() {
        mDuringCampaignLabel.setVisibility(View.GONE);
        mNotDuringCampaignLabel.setVisibility(View.VISIBLE);
        mCampaignTimeInfoDescription.setText(R.string.lobi_stamp_video_reward_campaign_see_you_later);
        mPlayButtonArea.setVisibility(View.GONE);
    }

    private void setNumStarAtNextStamp(@NonNull StampVideoRewardCampaignValue value) {
        // numStar 0 hides both marks, 1 shows the first, and 2 or more shows both.
        int numStar = value.getNumStar();
        mGetStarMarkOnFirst.setVisibility(numStar >= 1 ? View.VISIBLE : View.GONE);
        mGetStarMarkOnSecond.setVisibility(numStar >= 2 ? View.VISIBLE : View.GONE);
    }

    private void setCampaignDescription(@NonNull StampVideoRewardCampaignValue value) {
        // Both texts format the same campaign time count.
        mCampaignDescription.setText(getString(R.string.lobi_stamp_video_reward_campaign_star_description, value.getNumCampaignTime()));
        mNoticeNumLeftCampaignTime.setText(getString(R.string.lobi_stamp_video_reward_campaign_notice_num_left_campaign_time, value.getNumCampaignTime()));
        mCampaignNotes.setText(value.getCampaignDescription());
    }

    private void setCampaignTimeList(@NonNull StampVideoRewardCampaignValue value) {
        // Cleared first so a rebuild never duplicates rows; a count of zero leaves the list empty.
        mCampaignTimeList.removeAllViews();
        int numCampaignTime = value.getNumCampaignTime();
        if (numCampaignTime == 0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        List<StampVideoRewardCampaignValue.CampaignTime> campaignTimes = value.getCampaignTimes();
        // Two times per row, rounded up: 5 times give 3 rows, holding indices 0-1, 2-3 and 4.
        int loopCount = (numCampaignTime + 1) / 2;
        for (int i = 0; i < loopCount; i++) {
            LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.stamp_video_reward_campaign_campaign_time_list_item, mCampaignTimeList, false);
            mCampaignTimeList.addView(layout);
            int leftItemIndex = i * 2;
            StampVideoRewardCampaignValue.CampaignTime leftItem = campaignTimes.get(leftItemIndex);
            String timeInfo = getString(R.string.lobi_stamp_video_reward_campaign_time_info_format,
                    leftItem.getStartTimeStr(), leftItem.getEndTimeStr());
            ((TextView) layout.findViewById(R.id.campaign_time_left_item)).setText(timeInfo);
            int rightItemIndex = leftItemIndex + 1;
            // With an odd count the last row keeps only its left item, and its right container is
            // not made visible.
            if (rightItemIndex >= numCampaignTime) {
                break;
            }
            layout.findViewById(R.id.campaign_time_right_item_container).setVisibility(View.VISIBLE);
            StampVideoRewardCampaignValue.CampaignTime rightItem = campaignTimes.get(rightItemIndex);
            timeInfo = getString(R.string.lobi_stamp_video_reward_campaign_time_info_format,
                    rightItem.getStartTimeStr(), rightItem.getEndTimeStr());
            ((TextView) layout.findViewById(R.id.campaign_time_right_item)).setText(timeInfo);
        }
    }

    private void setNumLockedStamp(@NonNull StampVideoRewardCampaignValue value) {
        mNoticeNumLockedStamp.setText(getString(R.string.lobi_stamp_video_reward_campaign_notice_num_locked_stamp, value.getNumLeftStampItem()));
    }

    private void setStampData(@NonNull StampVideoRewardCampaignValue value) {
        // The stamp comes from the first loaded value, since this setup runs only once per
        // instance.
        mAnnounceStampPageButton.setOnClickListener((l) -> StampStoreDetailActivity.startStampStoreDetailActivityFromReward(value.getStamp()));
    }

    private void setNumMaxStar(@NonNull StampVideoRewardCampaignValue value) {
        // Sizes the grid once from the maximum views; setNumGetStar fills it from the total views
        // on each load.
        mNumGetStarGridLayout.setNumMaxStar(value.getMaxViews());
    }

    private void setNumGetStar(@NonNull StampVideoRewardCampaignValue value) {
        mNumGetStarGridLayout.setNumGetStar(value.getTotalViews());
    }

    // Campaign情報を取得 -> 広告のPre-cache -> 広告を再生 -> 広告完了後に視聴結果を送信
    private void playAd(@PlayButtonType int pushedButton) {
        // Drops taps while an earlier request is in flight; the flag is cleared on every failure
        // path and when the ad is prepared.
        if (mIsPreparingAd) {
            return;
        }
        mIsPreparingAd = true;
        // A non-cancelable dialog blocks the screen until the ad is prepared or a failure path
        // closes it.
        mProgressDialog = ProgressDialogFragment.build(this)
                .setCancelable(false)
                .show();
        StampVideoRewardManager.GetCampaignCallback callback = new StampVideoRewardManager.GetCampaignCallback() {
            @Override
            public void onGetCampaign(@NonNull StampVideoRewardCampaignValue value) {
                // The reward check uses data fetched at tap time rather than the data from
                // onResume; when the server refuses, its alert text is shown and both flags are
                // reset.
                if (value.canGetReward()) {
                    playRewardVideo(value, pushedButton);
                } else {
                    mIsPreparingAd = false;
                    mShouldCancelPlayAd = false;
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), value.getCampaignAlert(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                // On fetch failure the dialog closes silently and taps are accepted again.
                mIsPreparingAd = false;
                mShouldCancelPlayAd = false;
                closeProgressDialog();
            }
        };
        StampVideoRewardManager.getInstance().fetchCampaignData(this, mCurrentUser, callback);
    }

    private void playRewardVideo(@NonNull StampVideoRewardCampaignValue campaignValue, @PlayButtonType int pushedButton) {
        // The config is prepared before prepareAd on each play.
        mVideoRewardManager.prepareVideoRewardConfig();
        VideoRewardManager.Callback callback = new VideoRewardManager.Callback() {
            @Override
            public void onPreparedAd(@NonNull String adType) {
                // The dialog closes whether the ad plays or is discarded; a pause during
                // preparation leads to reset, so no ad appears after the user left.
                closeProgressDialog();
                if (!mShouldCancelPlayAd) {
                    mVideoRewardManager.playAd();
                } else {
                    mVideoRewardManager.reset();
                }
                mIsPreparingAd = false;
                mShouldCancelPlayAd = false;
            }

            @Override
            public void onCompletedAd(@NonNull String adType) {
                // Only a completed ad is reported; the button is marked pushed when the post's
                // callback reaches onPostRewardStatus.
                postVideoRewardStatus(campaignValue, adType, pushedButton);
            }

            @Override
            public void onError(@NonNull String adType) {
                // Clears both flags and the dialog, so the next tap can start over.
                onPlayAdError();
            }

            // A skipped ad posts nothing and leaves its button unpushed.
            @Override
            public void onSkippedAd(@NonNull String adType) {

            }
        };
        // Preparation is keyed to the current user's uid.
        mVideoRewardManager.prepareAd(this, AccountUtils.getUserUid(mCurrentUser), callback);
    }

    private void postVideoRewardStatus(@NonNull StampVideoRewardCampaignValue value, @NonNull String adType, @PlayButtonType int pushedButton) {
        // The pushed button index travels through the callback so the matching cache slot is
        // marked.
        StampVideoRewardManager.postVideoRewardStatus(
                this, mCurrentUser, value, adType,
                (rValue, nextItem) -> onPostRewardStatus(rValue, nextItem, pushedButton)
        );
    }

    /**
     * Both flags are cleared here, so a later tap on a play button can start a new ad.
     */
    private void onPlayAdError() {
        mIsPreparingAd = false;
        mShouldCancelPlayAd = false;

        closeProgressDialog();
    }

    /**
     * A second call finds the field null and does nothing.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void onPostRewardStatus(@NonNull StampVideoRewardCampaignValue value, StampValue.Item nextItem, @PlayButtonType int pushedButton) {
        // 広告は再生済みなので、再生ボタンの状態をキャッシュ
        sPlayButtonPushedCache[pushedButton] = true;
        // The cache slot is set first so it is in place when onResume redraws the buttons after
        // the result screen; a null next item picks the star screen, otherwise the stamp screen
        // opens with that item.
        if (nextItem == null) {
            displayGetOneStarScreen(value);
        } else {
            displayGetStampScreen(value, nextItem);
        }
    }

    private void displayGetOneStarScreen(@NonNull StampVideoRewardCampaignValue value) {
        // Passes the star count from the value posted back.
        StampVideoRewardCampaignResultActivity.startActivityGetStar(this, value.getNumStar());
    }

    private void displayGetStampScreen(@NonNull StampVideoRewardCampaignValue value, @NonNull StampValue.Item nextItem) {
        StampVideoRewardCampaignResultActivity.startActivityGetStamp(this, value.getStamp(), nextItem);
    }


    // campaignTimeViews = 現在のキャンペーン期間内で再生した回数
    private static void updatePlayButtonPushedCache(@NonNull StampVideoRewardCampaignValue value) {
        // sPlayButtonPushedCache is static, so it outlives this activity and keeps which buttons
        // were used across visits; the server count decides whether it still holds. Example: 1
        // view with cache {false, true, false} matches, so the middle button stays pushed; 2 views
        // with cache {true, false, false} do not, so it is cleared and rebuilt as {true, true,
        // false}.
        int campaignTimeViews = value.getCampaignTimeViews();
        int pushedButtonNum = 0;
        for (boolean isPushedButton : sPlayButtonPushedCache) {
            if (isPushedButton) {
                pushedButtonNum++;
            }
        }
        // キャンペーン期間外かキャンペーンページの情報が変わった場合にキャッシュをクリア
        if (!value.isDuringCampaignTime() || campaignTimeViews == 0 || campaignTimeViews != pushedButtonNum) {
            // Any mismatch, zero views or being outside a time slot clears every slot, since the
            // remembered positions no longer agree with the count.
            for (int i = 0; i < sPlayButtonPushedCache.length; i++) {
                sPlayButtonPushedCache[i] = false;
            }
            pushedButtonNum = 0;
        }
        // 押下済みのボタンがなければ、現在のキャンペーン期間の再生回数からキャッシュを復元
        if (pushedButtonNum == 0 && campaignTimeViews > 0) {
            // Rebuilding only knows the count, not which buttons were tapped, so used buttons fill
            // from the left; 3 or more views mark all three.
            sPlayButtonPushedCache[PLAY_BUTTON_TYPE_LEFT] = campaignTimeViews >= 1;
            sPlayButtonPushedCache[PLAY_BUTTON_TYPE_MIDDLE] = campaignTimeViews >= 2;
            sPlayButtonPushedCache[PLAY_BUTTON_TYPE_RIGHT] = campaignTimeViews >= 3;
        }
    }

    private void updatePlayButtonState(View playButtonPop, View playButtonPush, boolean isPlayButtonPushed) {
        // Exactly one of the two views is visible, so the pushed view replaces the pop view in
        // place.
        if (isPlayButtonPushed) {
            playButtonPop.setVisibility(View.GONE);
            playButtonPush.setVisibility(View.VISIBLE);
        } else {
            playButtonPop.setVisibility(View.VISIBLE);
            playButtonPush.setVisibility(View.GONE);
        }
    }
}
