/*
 * Runs a campaign screen where watching reward videos earns stars toward a stamp. Each onResume
 * fetches the campaign through StampVideoRewardManager and either closes the screen or passes the
 * value to setCampaignData. Tapping one of three play buttons fetches the campaign again, prepares
 * an ad with VideoRewardManager and plays it. A finished ad is posted to the server, whose reply
 * arrives in onPostVideoRewardStatus; that opens a result screen and may queue an extra-star
 * dialog for the next onResume. Which buttons look pressed lives in a static array shared by every
 * instance and is reconciled with the server's view count on each load.
 */
package com.melvodor.nakamap.activity.reward;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.appcompat.app.ActionBar;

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
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardHelper;
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardManager;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.AnalyticsUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class StampVideoRewardCampaignActivity extends BaseActivity implements StampVideoRewardManager.PostVideoRewardStatusCallback {

    /**
     * These values index sPlayButtonPushedCache and are passed to playAd; the three values 0 to 2
     * match the array's three slots.
     */
    public static final int PLAY_BUTTON_TYPE_LEFT = 0;
    public static final int PLAY_BUTTON_TYPE_MIDDLE = 1;
    public static final int PLAY_BUTTON_TYPE_RIGHT = 2;

    @IntDef({
            PLAY_BUTTON_TYPE_LEFT,
            PLAY_BUTTON_TYPE_MIDDLE,
            PLAY_BUTTON_TYPE_RIGHT
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface PlayButtonType {
    }

    /**
     * Milliseconds the animator set waits after start() before its first pop animation.
     */
    private static final int PLAY_BUTTON_ANIMATION_START_DELAY = 2000;

    /**
     * Static, so pressed state outlives this activity instance and is shared with any other
     * instance; updatePlayButtonPushedCache rebuilds it whenever it disagrees with the server's
     * count.
     */
    private static final boolean[] sPlayButtonPushedCache = {false, false, false};

    private UserValue mCurrentUser;
    private View mDuringCampaignLabel;
    private View mNotDuringCampaignLabel;
    private View mGetStarMarkOnFirst;
    private View mGetStarMarkOnSecond;
    private View mPlayButtonArea;
    private View mPlayButtonPushedLeft;
    private View mPlayButtonPopLeft;
    private View mPlayButtonPushedMiddle;
    private View mPlayButtonPopMiddle;
    private View mPlayButtonPushedRight;
    private View mPlayButtonPopRight;
    private LinearLayout mCampaignTimeList;
    private TextView mCampaignTimeInfoDescription;
    private TextView mCampaignDescription;
    private TextView mNoticeNumLeftCampaignTime;
    private TextView mCampaignNotes;
    private TextView mNoticeNumLockedStamp;
    private LobiSwitchCompat mDisplayPopupSettingSwitch;
    private View mAnnounceStampPageButton;
    private StampVideoRewardCampaignNumStarGridLayout mNumGetStarGridLayout;
    /**
     * Loops the pop animation; set to null when cancelled, and that null is what stops the loop.
     */
    private AnimatorSet mPlayButtonAnimatorSet;

    private ProgressDialogFragment mProgressDialog;
    private VideoRewardManager mVideoRewardManager;
    /**
     * True from a play tap until the ad is prepared or the attempt fails; while true, playAd
     * ignores further taps.
     */
    private boolean mIsPreparingAd;
    /**
     * Set by onPause during preparation so onPreparedAd resets the manager instead of playing an
     * ad on a hidden screen.
     */
    private boolean mShouldCancelPlayAd;
    /**
     * Slot the current ad was started from; onPostVideoRewardStatus marks this slot pressed.
     */
    private int mPushedButton = PLAY_BUTTON_TYPE_LEFT;
    /**
     * Dialog queued by onPostVideoRewardStatus and posted by onResume; it nulls this field after
     * showing, so it runs once.
     */
    private Runnable mExtraStarRunnable;
    /**
     * Guards the parts of setCampaignData that run only on the first successful load.
     */
    private boolean mIsLoadedCampaignDataOnce = false;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, StampVideoRewardCampaignActivity.class);
        // With SINGLE_TOP, an instance already on top is reused instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and reused for every campaign fetch, ad preparation and status post.
        mCurrentUser = AccountDatastore.getCurrentUser();
        setContentView(R.layout.stamp_video_reward_campaign_activity);
        mDuringCampaignLabel = findViewById(R.id.during_campaign_time_title);
        mNotDuringCampaignLabel = findViewById(R.id.see_you_next_title);
        mGetStarMarkOnFirst = findViewById(R.id.stamp_video_reward_campaign_get_star_left_area).
                findViewById(R.id.stamp_video_reward_campaign_star_on);
        mGetStarMarkOnSecond = findViewById(R.id.stamp_video_reward_campaign_get_star_center_area).
                findViewById(R.id.stamp_video_reward_campaign_star_on);
        mPlayButtonArea = findViewById(R.id.play_button_area);
        View playLeftButtonArea = findViewById(R.id.stamp_video_reward_campaign_play_button_left_area);
        mPlayButtonPushedLeft = playLeftButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_push);
        mPlayButtonPopLeft = playLeftButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_pop);
        View playMiddleButtonArea = findViewById(R.id.stamp_video_reward_campaign_play_button_middle_area);
        mPlayButtonPushedMiddle = playMiddleButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_push);
        mPlayButtonPopMiddle = playMiddleButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_pop);
        View playRightButtonArea = findViewById(R.id.stamp_video_reward_campaign_play_button_right_area);
        mPlayButtonPushedRight = playRightButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_push);
        mPlayButtonPopRight = playRightButtonArea.findViewById(R.id.stamp_video_reward_campaign_play_button_pop);
        mCampaignTimeList = (LinearLayout) findViewById(R.id.stamp_video_reward_campaign_campaign_time_list);
        mCampaignTimeInfoDescription = (TextView) findViewById(R.id.stamp_video_reward_campaign_time_info_description);
        mCampaignDescription = (TextView) findViewById(R.id.stamp_video_reward_campaign_description);
        mNoticeNumLeftCampaignTime = (TextView) findViewById(R.id.stamp_video_reward_campaign_notice_num_left_campaign_time);
        mCampaignNotes = (TextView) findViewById(R.id.stamp_video_reward_campaign_notes);
        mNoticeNumLockedStamp = (TextView) findViewById(R.id.stamp_video_reward_campaign_notice_num_locked_stamp);
        mAnnounceStampPageButton = findViewById(R.id.stamp_video_reward_campaign_announce_stamp_page);
        mNumGetStarGridLayout = (StampVideoRewardCampaignNumStarGridLayout) findViewById(R.id.stamp_video_reward_campaign_num_get_star_grid_view);

        // Each whole area starts an ad for its own slot.
        playLeftButtonArea.setOnClickListener(v -> playAd(PLAY_BUTTON_TYPE_LEFT));
        playMiddleButtonArea.setOnClickListener(v -> playAd(PLAY_BUTTON_TYPE_MIDDLE));
        playRightButtonArea.setOnClickListener(v -> playAd(PLAY_BUTTON_TYPE_RIGHT));
        // 押下済みのボタンを誤って押さないように
        mPlayButtonPushedLeft.setOnClickListener(v -> { });
        mPlayButtonPushedMiddle.setOnClickListener(v -> { });
        mPlayButtonPushedRight.setOnClickListener(v -> { });

        mDisplayPopupSettingSwitch = (LobiSwitchCompat) findViewById(R.id.stamp_video_reward_campaign_display_popup_setting_switch);
        // Persists whether the campaign-time dialog may be shown; onResume restores the switch
        // without calling this listener.
        mDisplayPopupSettingSwitch.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> {
            StampVideoRewardHelper.setAllowShowCampaignTimeDialog(isChecked);
        });

        ScrollView scrollView = (ScrollView) findViewById(R.id.stamp_video_reward_campaign_scroll_view);
        findViewById(R.id.stamp_video_reward_campaign_go_top_button).setOnClickListener(v -> {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        });

        AnalyticsUtil.sendScreen("StampVideoRewardCampaignActivity");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);
        // Opening this screen dismisses any pending new-campaign-time notice.
        StampVideoRewardHelper.cancelNewCampaignTimeNotice();
        // Released in onDestroy through reset().
        mVideoRewardManager = VideoRewardManager.createStampVideoRewardManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume so star counts and button state reflect videos watched in the
        // meantime, including on return from the result screen. Outside the campaign the screen
        // shows a toast and closes; on error it just closes.
        StampVideoRewardManager.GetCampaignCallback getCampaignCallback = new StampVideoRewardManager.GetCampaignCallback() {
            @Override
            public void onGetCampaign(StampVideoRewardCampaignValue value) {
                if(!value.isDuringCampaign()) {
                    Toast.makeText(StampVideoRewardCampaignActivity.this, getString(R.string.lobi_stamp_video_reward_campaign_not_during_campaign), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                setCampaignData(value);
            }

            @Override
            public void onError() {
                finish();
            }
        };
        StampVideoRewardManager.getInstance().fetchCampaignData(this, mCurrentUser, getCampaignCallback);
        mDisplayPopupSettingSwitch.setCheckedWithoutCallback(StampVideoRewardHelper.isAllowShowCampaignTimeDialog());

        // Posting defers the queued extra-star dialog until after onResume has finished.
        if (mExtraStarRunnable != null) {
            new Handler().post(mExtraStarRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If an ad is still being prepared, only a cancel mark is set here; onPreparedAd later
        // sees it and discards the ad.
        closeProgressDialog();
        if (mIsPreparingAd) {
            mShouldCancelPlayAd = true;
        }
        if (mPlayButtonAnimatorSet != null) {
            // cancel() fires onAnimationCancel, which also nulls the field, so the set does not
            // restart.
            mPlayButtonAnimatorSet.cancel();
            mPlayButtonAnimatorSet = null;
        }
    }

    @Override
    protected void onDestroy() {
        mVideoRewardManager.reset();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow set in initActionBar just closes this screen.
            case android.R.id.home:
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

    @Override
    public void onPostVideoRewardStatus(StampVideoRewardCampaignValue value, StampValue.Item item, int numExtraStar) {
        // The slot used for this ad is marked pressed at once; the next load keeps it if the
        // server's view count matches the number of pressed slots.
        sPlayButtonPushedCache[mPushedButton] = true;
        // A count of zero stars without extras is treated as the stamp being earned, so the
        // get-stamp screen opens; any other count opens the star screen with that number. Either
        // way, extra stars greater than zero queue a dialog that is shown when this screen
        // resumes; only the star branch passes the stamp and item to it.
        if (value.getNumStarWithoutExtraStar(numExtraStar) == 0) {
            displayGetStampScreen(value, item);

            if (numExtraStar > 0) {
                mExtraStarRunnable = () -> {
                    ExtraStarDialogFragment.startFragment(getSupportFragmentManager(), numExtraStar, null, null);
                    mExtraStarRunnable = null;
                };
            }
        } else {
            displayGetOneStarScreen(value.getNumStarWithoutExtraStar(numExtraStar));
            if (numExtraStar > 0) {
                mExtraStarRunnable = () -> {
                    ExtraStarDialogFragment.startFragment(getSupportFragmentManager(), numExtraStar, value.getStamp(), item);
                    mExtraStarRunnable = null;
                };
            }
        }
    }

    private void setCampaignData(StampVideoRewardCampaignValue campaignValue) {
        // The time list, stamp link and star grid size are set once per instance and not refreshed
        // on later resumes.
        if (!mIsLoadedCampaignDataOnce) {
            setCampaignTimeList(campaignValue);
            setStampData(campaignValue);
            setNumMaxStar(campaignValue);
            mIsLoadedCampaignDataOnce = true;
        }
        // アニメーションの反映などは毎回行う
        updatePlayButtonPushedCache(campaignValue);
        setCampaignTimeInfo(campaignValue);
        setNumStarAtNextStamp(campaignValue);
        setCampaignDescription(campaignValue);
        setNumLockedStamp(campaignValue);
        setNumGetStar(campaignValue);
    }

    private void setCampaignTimeInfo(StampVideoRewardCampaignValue campaignValue) {
        // Play buttons are shown only when a current campaign time exists and a reward can be
        // obtained; every other case shows the see-you label.
        if (campaignValue.getCurrentCampaignTime() != null) {
            if (campaignValue.canGetReward()) {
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

        updatePlayButtonState(mPlayButtonPopLeft, mPlayButtonPushedLeft, sPlayButtonPushedCache[PLAY_BUTTON_TYPE_LEFT]);
        updatePlayButtonState(mPlayButtonPopMiddle, mPlayButtonPushedMiddle, sPlayButtonPushedCache[PLAY_BUTTON_TYPE_MIDDLE]);
        updatePlayButtonState(mPlayButtonPopRight, mPlayButtonPushedRight, sPlayButtonPushedCache[PLAY_BUTTON_TYPE_RIGHT]);

        // The old set's cancel listener nulls the field before the new set is assigned below.
        if (mPlayButtonAnimatorSet != null) {
            mPlayButtonAnimatorSet.cancel();
        }
        // One pop animation per unpressed button, played one after another; with all three pressed
        // the list is empty.
        List<Animator> animators = new ArrayList<>();
        if (!sPlayButtonPushedCache[PLAY_BUTTON_TYPE_LEFT]) {
            Animator animation = AnimatorInflater.loadAnimator(this, R.animator.stamp_video_reward_campaign_play_button_animation);
            animation.setTarget(mPlayButtonPopLeft);
            animators.add(animation);
        }
        if (!sPlayButtonPushedCache[PLAY_BUTTON_TYPE_MIDDLE]) {
            Animator animation = AnimatorInflater.loadAnimator(this, R.animator.stamp_video_reward_campaign_play_button_animation);
            animation.setTarget(mPlayButtonPopMiddle);
            animators.add(animation);
        }
        if (!sPlayButtonPushedCache[PLAY_BUTTON_TYPE_RIGHT]) {
            Animator animation = AnimatorInflater.loadAnimator(this, R.animator.stamp_video_reward_campaign_play_button_animation);
            animation.setTarget(mPlayButtonPopRight);
            animators.add(animation);
        }
        mPlayButtonAnimatorSet = new AnimatorSet();
        mPlayButtonAnimatorSet.playSequentially(animators);
        mPlayButtonAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restarting from the end callback repeats the sequence. cancel() calls
                // onAnimationCancel before onAnimationEnd, so after a cancel the field is already
                // null and the loop stops.
                if (mPlayButtonAnimatorSet != null) {
                    mPlayButtonAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mPlayButtonAnimatorSet = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // The delay applies each time the set is started, so every pass begins after a pause.
        mPlayButtonAnimatorSet.setStartDelay(PLAY_BUTTON_ANIMATION_START_DELAY);
        mPlayButtonAnimatorSet.start();
    }

    private void setCampaignTimeInfoNotDuringCampaignTime() {
        mDuringCampaignLabel.setVisibility(View.GONE);
        mNotDuringCampaignLabel.setVisibility(View.VISIBLE);
        mCampaignTimeInfoDescription.setText(R.string.lobi_stamp_video_reward_campaign_see_you_later);
        mPlayButtonArea.setVisibility(View.GONE);
    }

    private void setNumStarAtNextStamp(StampVideoRewardCampaignValue campaignData) {
        // With numStar 1 only the first mark shows; with 2 or more both show; with 0 neither does.
        int numStar = campaignData.getNumStar();
        mGetStarMarkOnFirst.setVisibility(numStar >= 1 ? View.VISIBLE : View.GONE);
        mGetStarMarkOnSecond.setVisibility(numStar >= 2 ? View.VISIBLE : View.GONE);
    }

    private void setCampaignDescription(StampVideoRewardCampaignValue campaignData) {
        // Both texts take the number of campaign times as their format argument.
        mCampaignDescription.setText(getString(R.string.lobi_stamp_video_reward_campaign_star_description, campaignData.getNumCampaignTime()));
        mNoticeNumLeftCampaignTime.setText(getString(R.string.lobi_stamp_video_reward_campaign_notice_num_left_campaign_time, campaignData.getNumCampaignTime()));
        mCampaignNotes.setText(campaignData.getCampaignDescription());
    }

    private void setCampaignTimeList(StampVideoRewardCampaignValue campaignData) {
        // Cleared first so a rebuild does not duplicate rows; with zero times the list stays
        // empty.
        mCampaignTimeList.removeAllViews();

        int numCampaignTime = campaignData.getNumCampaignTime();
        if (numCampaignTime == 0) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        List<StampVideoRewardCampaignValue.CampaignTime> campaignTimeList = campaignData.getCampaignTimes();
        // Two times per row, rounded up: 5 times give (5 + 1) / 2 = 3 rows, 4 times give 2.
        int numCampaignTimeList = (numCampaignTime + 1) / 2;

        for (int i = 0; i < numCampaignTimeList; i++) {
            LinearLayout campaignTimeItem = (LinearLayout)layoutInflater.inflate(R.layout.stamp_video_reward_campaign_campaign_time_list_item, mCampaignTimeList, false);
            mCampaignTimeList.addView(campaignTimeItem);

            int campaignTimeIndex = i * 2;
            StampVideoRewardCampaignValue.CampaignTime leftCampaignTime = campaignTimeList.get(campaignTimeIndex);
            String campaignTimeText = getString(R.string.lobi_stamp_video_reward_campaign_time_info_format, leftCampaignTime.getStartTimeStr(), leftCampaignTime.getEndTimeStr());
            ((TextView) campaignTimeItem.findViewById(R.id.campaign_time_left_item)).setText(campaignTimeText);

            // On an odd count the last row fills only its left half: with 5 times, row 2 uses
            // index 4, the increment gives 5 >= 5, and the loop ends before the right container is
            // touched.
            if (++campaignTimeIndex >= numCampaignTime) {
                break;
            }

            // The right half is made visible only when it receives a time.
            campaignTimeItem.findViewById(R.id.campaign_time_right_item_container).setVisibility(View.VISIBLE);
            StampVideoRewardCampaignValue.CampaignTime rightCampaignTime = campaignTimeList.get(campaignTimeIndex);
            campaignTimeText = getString(R.string.lobi_stamp_video_reward_campaign_time_info_format, rightCampaignTime.getStartTimeStr(), rightCampaignTime.getEndTimeStr());
            ((TextView) campaignTimeItem.findViewById(R.id.campaign_time_right_item)).setText(campaignTimeText);
        }
    }

    private void setNumLockedStamp(StampVideoRewardCampaignValue campaignData) {
        int numLockedStamp = campaignData.getNumLeftStampItem();
        mNoticeNumLockedStamp.setText(getString(R.string.lobi_stamp_video_reward_campaign_notice_num_locked_stamp, numLockedStamp));
    }

    private void setStampData(StampVideoRewardCampaignValue campaignData) {
        // The listener captures this campaign value, and since this runs only on the first load,
        // the link keeps the first loaded stamp.
        mAnnounceStampPageButton.setOnClickListener((View view) -> StampStoreDetailActivity.startStampStoreDetailActivityFromReward(campaignData.getStamp()));
    }

    private void setNumMaxStar(StampVideoRewardCampaignValue campaignData) {
        // The grid's size comes from getMaxViews, and its filled count from getTotalViews below.
        mNumGetStarGridLayout.setNumMaxStar(campaignData.getMaxViews());
    }

    private void setNumGetStar(StampVideoRewardCampaignValue campaignData) {
        mNumGetStarGridLayout.setNumGetStar(campaignData.getTotalViews());
    }

    private void playAd(@PlayButtonType final int playButtonType) {
        // A second tap during preparation is dropped; the flag is cleared on success, refusal and
        // every error path.
        if (mIsPreparingAd) {
            return;
        }
        mIsPreparingAd = true;
        // The non-cancelable dialog covers the fetch and ad preparation, and closeProgressDialog
        // removes it.
        mProgressDialog = ProgressDialogFragment.build(this).setCancelable(false).show();
        StampVideoRewardManager.GetCampaignCallback getCampaignCallback = new StampVideoRewardManager.GetCampaignCallback() {
            @Override
            public void onGetCampaign(StampVideoRewardCampaignValue value) {
                // Eligibility is checked against freshly fetched data, not the value shown on
                // screen; if no reward can be obtained, the flags are cleared and the server's
                // alert text is shown.
                if (value.canGetReward()) {
                    playRewardVideo(value, playButtonType);
                }
                else {
                    mIsPreparingAd = false;
                    mShouldCancelPlayAd = false;
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), value.getCampaignAlert(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                mIsPreparingAd = false;
                mShouldCancelPlayAd = false;
                closeProgressDialog();
            }
        };
        StampVideoRewardManager.getInstance().fetchCampaignData(this, mCurrentUser, getCampaignCallback);
    }

    private void playRewardVideo(final StampVideoRewardCampaignValue campaignValue, @PlayButtonType final int playButtonType) {
        // Configuration is prepared before prepareAd is called below.
        mVideoRewardManager.prepareVideoRewardConfig();

        // Callback for video result.
        VideoRewardManager.Callback videoRewardCallback = new VideoRewardManager.Callback() {

            @Override
            public void onPreparedAd(String network) {
                // If onPause happened during preparation, the prepared ad is discarded with
                // reset() instead of played; either way this attempt ends and the flags clear.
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
            public void onCompletedAd(String network) {
                // The server's reply is delivered to this activity's onPostVideoRewardStatus,
                // which it implements as the callback.
                StampVideoRewardManager.postVideoRewardStatus(StampVideoRewardCampaignActivity.this, mCurrentUser, campaignValue, network, StampVideoRewardCampaignActivity.this);
            }

            @Override
            public void onSkippedAd(String network) {
            }

            @Override
            public void onError(String network) {
                onPlayAdError();
            }
        };

        // Recorded before prepareAd so the later status callback marks the right slot.
        mPushedButton = playButtonType;
        mVideoRewardManager.prepareAd(this, AccountUtils.getUserUid(mCurrentUser), videoRewardCallback);
    }

    private void onPlayAdError() {
        // Clears both flags and the dialog so the next tap can start a new attempt.
        mIsPreparingAd = false;
        mShouldCancelPlayAd = false;
        closeProgressDialog();
    }

    private void closeProgressDialog() {
        // The null check makes repeated calls harmless, as when onPause and a callback both close
        // the dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void displayGetOneStarScreen(int numStar) {
        StampVideoRewardCampaignResultActivity.startActivityGetStar(this, numStar);
    }

    private void displayGetStampScreen(StampVideoRewardCampaignValue campaignValue, StampValue.Item item) {
        StampVideoRewardCampaignResultActivity.startActivityGetStamp(this, campaignValue.getStamp(), item);
    }

    private static void updatePlayButtonPushedCache(StampVideoRewardCampaignValue campaignData) {
        // Rebuilds the pressed slots from the server's view count for the current time. Outside a
        // campaign time, with zero views, or when the pressed count differs, all slots are
        // cleared; an empty cache is then refilled from the left. Examples: only middle pressed
        // and 1 view keeps middle; 1 pressed and 2 views gives left and middle; 4 views with 3
        // pressed clears and re-presses all three.
        int numTimesCanGetReward = campaignData.getCampaignTimeViews();
        int totalCalls = 0;
        for (boolean pushed : sPlayButtonPushedCache) {
            if (pushed) {
                totalCalls++;
            }
        }
        // 現在の視聴回数と押下済みボタン数が合わなければキャッシュを作り直す
        if (!campaignData.isDuringCampaignTime() || numTimesCanGetReward == 0 || numTimesCanGetReward != totalCalls) {
            for (int i = 0; i < sPlayButtonPushedCache.length; i++) {
                sPlayButtonPushedCache[i] = false;
            }
            totalCalls = 0;
        }

        if (totalCalls == 0 && numTimesCanGetReward > 0) {
            sPlayButtonPushedCache[PLAY_BUTTON_TYPE_LEFT] = numTimesCanGetReward >= 1;
            sPlayButtonPushedCache[PLAY_BUTTON_TYPE_MIDDLE] = numTimesCanGetReward >= 2;
            sPlayButtonPushedCache[PLAY_BUTTON_TYPE_RIGHT] = numTimesCanGetReward >= 3;
        }
    }

    private void updatePlayButtonState(View buttonForPop, View buttonForPushed, boolean isPushed) {
        // Shows exactly one of the two views per slot: the pushed view when pressed, the pop view
        // otherwise.
        if (isPushed) {
            buttonForPop.setVisibility(View.GONE);
            buttonForPushed.setVisibility(View.VISIBLE);
        } else {
            buttonForPop.setVisibility(View.VISIBLE);
            buttonForPushed.setVisibility(View.GONE);
        }
    }
}
