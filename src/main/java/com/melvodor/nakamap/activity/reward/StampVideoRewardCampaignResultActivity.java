/*
 * Shows the result screen after a rewarded video: either the stars earned or an unlocked stamp
 * revealed with an animation. The two static starters pack extras, and onCreate picks one of the
 * two screens from them. On the stamp screen, Glide loads up to ten locked stamp thumbnails into
 * an AnimationDrawable roulette, counts finished loads, and then runs the reveal AnimatorSet. The
 * shared fields mIsDuringAnimation, mRouletteAnimationDrawable, mDisplayUnlockStampAnimation and
 * mProgressDialog are torn down by skipDisplayUnlockStampItemAnimation. That method is called on
 * pause, on a load timeout, or when no stamp set is given. Tapping the root closes the screen,
 * sometimes after a dialog about the next campaign.
 */
package com.melvodor.nakamap.activity.reward;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewStub;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.ProgressDialogFragment;
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * 動画スタンプ報酬のキャンペーン用リザルト表示アクティビティ
 * 再生完了後に獲得した魔力石数、スタンプを表示する
 */
public class StampVideoRewardCampaignResultActivity extends BaseActivity {

    // 動画視聴に応じて獲得した魔力石数を渡すExtra
    private static final String EXTRAS_NUM_GET_STAR = "EXTRAS_NUM_GET_STAR";
    // 動画視聴に応じて獲得したスタンプが所属してるスタンプ
    private static final String EXTRAS_TARGET_STAMP = "EXTRAS_TARGET_STAMP";
    // 動画視聴に応じて獲得したスタンプ
    private static final String EXTRAS_UNLOCKED_STAMP_ITEM = "EXTRAS_UNLOCKED_STAMP_ITEM";
    // ルーレット時に表示してるスタンプイメージの最大数
    private static final int MAX_NUM_ROULETTE_IMAGE = 10;
    // ルーレットでのスタンプアニメーションの速さ
    private static final int DURATION_ANIMATION_DURATION = 80;
    // スタンプの絵の表示アニメーションを開始するまでの時間
    private static final int DISPLAY_UNLOCK_STAMP_ITEM_ANIMATION_START_DELAY = 3000;
    // 画像の読み込みタイムアウト時間
    private static final int MAX_IMAGE_LOADING_TIME = 3000;
    // 獲得した魔力石の表示アニメーションを開始するまでの時間
    private static final int GET_STAR_ANIMATION_DELAY = 200;
    // アニメーション状態
    private boolean mIsDuringAnimation;
    // 画像読み込みインジケータ
    private ProgressDialogFragment mProgressDialog;
    // アンロックされたスタンプ
    private StampValue.Item mUnlockedStampItem;
    // デバイスに画像が読み込み完了したスタンプ数
    private int mNumFinishLoadStampImage;
    // ルーレットでスタンプ表示に用いるAnimationDrawable
    private AnimationDrawable mRouletteAnimationDrawable;
    // スタンプアンロック時の表示アニメーション
    private AnimatorSet mDisplayUnlockStampAnimation;

    /**
     * 獲得魔力石表示画面を起動する
     * @param numGetStar 獲得できた魔力石数
     */
    public static void startActivityGetStar(Context context, int numGetStar) {
        // Only the star count is put in the extras. onCreate treats a count of zero or less as
        // absent, so a count of 0 falls through to the stamp path, finds no stamp and finishes
        // after logging an error.
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRAS_NUM_GET_STAR, numGetStar);
        Intent i = new Intent(context, StampVideoRewardCampaignResultActivity.class);
        i.putExtras(bundle);
        context.startActivity(i);
    }

    /**
     * 獲得スタンプ表示画面を起動する
     */
    public static void startActivityGetStamp(Context context, StampValue stampValue, StampValue.Item unlockedStampItem) {
        // stampValue may be null; the unlocked stamp is then shown at once with no roulette or
        // reveal animation.
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRAS_TARGET_STAMP, stampValue);
        bundle.putParcelable(EXTRAS_UNLOCKED_STAMP_ITEM, unlockedStampItem);
        Intent i = new Intent(context, StampVideoRewardCampaignResultActivity.class);
        i.putExtras(bundle);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stamp_video_reward_campaign_result_activity);
        // A tap is ignored while mIsDuringAnimation is set, which happens only on the stamp
        // screen. Otherwise the dialog appears only for a stamp result, only when the current user
        // asks for it, and only while the campaign dialog has not already been allowed; in every
        // other case the screen just finishes.
        findViewById(R.id.stamp_video_reward_campaign_result_activity_root).setOnClickListener(v -> {
            if (mIsDuringAnimation) {
                return;
            }

            // 魔力石表示の場合は、キャンペーン周知ダイアログは出さない
            if (AccountRepository.getCurrentUser() != null &&
                    AccountRepository.getCurrentUser().isAskRewardAttentionAfterGetStamp() &&
                    mUnlockedStampItem != null &&
                    !StampVideoRewardHelper.isAllowShowCampaignTimeDialog()) {
                showAskDialogToInformNextCampaign();
            } else {
                finish();
            }
        });

        // Both screens depend on extras, so without them there is nothing to show.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Timber.e(new NakamapException.Error("extras is null."));
            finish();
            return;
        }

        // The default of -1 marks a missing count. A positive count wins even if stamp extras are
        // also present, and the stamp fields are then never read.
        int numGetStar = extras.getInt(EXTRAS_NUM_GET_STAR, -1);
        if (numGetStar > 0) {
            showGetStarScreen(numGetStar);
            return;
        }

        StampValue stampValue = extras.getParcelable(EXTRAS_TARGET_STAMP);
        // This is kept in a field because the click listener and onPause read it later; it stays
        // null on the star screen, so neither of them does any stamp work there.
        mUnlockedStampItem = extras.getParcelable(EXTRAS_UNLOCKED_STAMP_ITEM);

        if (mUnlockedStampItem != null) {
            showUnlockStampItemScreen(stampValue, mUnlockedStampItem);
            return;
        }

        // This is reached when the count is missing or not positive and no unlocked stamp was
        // passed.
        Timber.e(new NakamapException.Error("numGetStar or unlockedStampItem must be set."));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 中断時は演出をすっ飛ばします
        if (mUnlockedStampItem != null) {
            // Leaving the screen forces the final stamp display, so nothing is left mid-roulette.
            // Later Glide callbacks or the timeout then find the roulette field null.
            skipDisplayUnlockStampItemAnimation(mUnlockedStampItem);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the stamp reveal runs, the same rule the root tap follows.
        if (!mIsDuringAnimation) {
            super.onBackPressed();
        }
    }

    /**
     * 獲得魔力石表示画面を表示する
     * @param numGetStar 獲得できた魔力石数
     */
    private void showGetStarScreen(int numGetStar) {
        ((ViewStub) findViewById(R.id.stamp_video_reward_campaign_get_star_screen)).inflate();

        List<Animator> starOnAnimationList = new ArrayList<>();
        int[] starOnIdSet = { R.id.stamp_video_reward_campaign_result_left_star_on,
                R.id.stamp_video_reward_campaign_result_middle_star_on };
        int[] starBackgroundIdSet = { R.id.stamp_video_reward_campaign_result_left_star_background,
                R.id.stamp_video_reward_campaign_result_middle_star_background };

        // The loop is bounded by both the count and the two star slots. For example, numGetStar =
        // 3 builds only two animations, and numGetStar = 1 animates only the left star.
        for (int i = 0; i < numGetStar && i < starOnIdSet.length; i++) {
            Animator starOnAnimation = AnimatorInflater.loadAnimator(this,
                    R.animator.stamp_video_reward_campaign_result_get_star_animation);
            starOnAnimation.setTarget(findViewById(starOnIdSet[i]));

            Animator starBackgroundAnimation = AnimatorInflater.loadAnimator(this,
                    R.animator.stamp_video_reward_campaign_result_star_background_close_animation);
            starBackgroundAnimation.setTarget(findViewById(starBackgroundIdSet[i]));

            AnimatorSet starAnimation = new AnimatorSet();
            // Each star's fill-in and its background's close animation run as one step.
            starAnimation.playTogether(starOnAnimation, starBackgroundAnimation);
            starOnAnimationList.add(starAnimation);
        }

        if (starOnAnimationList.size() > 0) {
            AnimatorSet starAnimationSet = new AnimatorSet();
            // The steps run left then middle, one after another, starting 200 ms after start() and
            // without touching mIsDuringAnimation.
            starAnimationSet.playSequentially(starOnAnimationList);
            starAnimationSet.setStartDelay(GET_STAR_ANIMATION_DELAY);
            starAnimationSet.start();
        }
    }

    /**
     * 獲得スタンプ表示画面を表示する
     * @param stampValue ルーレット用に集めたスタンプを所属してる公式スタンプセット情報
     * @param unlockedStampItem アンロックされたスタンプ
     */
    private void showUnlockStampItemScreen(StampValue stampValue, StampValue.Item unlockedStampItem) {
        ((ViewStub) findViewById(R.id.stamp_video_reward_campaign_get_stamp_screen)).inflate();

        // スタンプセット情報がない場合は、演出なしでそのまま表示します
        if (stampValue == null) {
            // Without the set there are no roulette thumbnails, so the reveal is skipped as well.
            skipDisplayUnlockStampItemAnimation(unlockedStampItem);
            return;
        }

        // The listener below captures this view, so it loads into the same view the roulette
        // drawable is set on.
        ImageLoaderView unlockStampView = findViewById(R.id.stamp_video_reward_campaign_unlock_stamp);

        // 獲得したスタンプのシルエットを閉じるアニメーション
        Animator closeSilhouetteAnimation = AnimatorInflater.loadAnimator(this,
                R.animator.stamp_video_reward_campaign_close_circle_animation);
        closeSilhouetteAnimation.setTarget(findViewById(R.id.stamp_video_reward_campaign_white_circle));
        closeSilhouetteAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

                // ルーレット用のアニメーションを実行している場合はストップ
                if (mRouletteAnimationDrawable != null) {
                    // The roulette is stopped the moment the silhouette starts to close, and the
                    // full image (getImage) replaces the roulette frames.
                    mRouletteAnimationDrawable.setOneShot(true);
                    mRouletteAnimationDrawable.stop();
                    mRouletteAnimationDrawable = null;
                }
                unlockStampView.loadImage(unlockedStampItem.getImage());
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // 白い円の枠線を表示するアニメーション
        Animator openCircleAnimation = AnimatorInflater.loadAnimator(this,
                R.animator.stamp_video_reward_campaign_open_circle_animation);
        openCircleAnimation.setTarget(findViewById(R.id.stamp_video_reward_campaign_white_circle_border));
        openCircleAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // In the normal flow, the end of the border animation is what clears the flag and
                // lets a tap or back press close the screen.
                mIsDuringAnimation = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // 回転画像を表示するアニメーション
        Animator rotateAnimation = AnimatorInflater.loadAnimator(this,
                R.animator.stamp_video_reward_campaign_slow_rotation_animation);
        rotateAnimation.setTarget(findViewById(R.id.stamp_video_reward_campaign_halo));

        // スタンプ解説文表示のアニメーション
        Animator displaySectionAnimation = AnimatorInflater.loadAnimator(this,
                R.animator.stamp_video_reward_campaign_display_section_animation);
        displaySectionAnimation.setTarget(findViewById(R.id.stamp_video_reward_campaign_get_stamp_section));

        // 白い円の枠線を表示しつつ、回転画像、スタンプ解説文表示を行う
        AnimatorSet totalAnimation = new AnimatorSet();
        totalAnimation.playTogether(openCircleAnimation, rotateAnimation, displaySectionAnimation);

        mDisplayUnlockStampAnimation = new AnimatorSet();
        // The silhouette closes first. Then the circle border, the halo rotation and the
        // description fade run together.
        mDisplayUnlockStampAnimation.playSequentially(closeSilhouetteAnimation, totalAnimation);

        // ルーレット表示のため、画像を読み込むスタンプ数を限定
        List<String> rouletteImageUrls = new ArrayList<>();
        // Only other stamps that are not enabled are collected, and the size check after each add
        // stops at ten. For example, a set with 15 such stamps yields 10 URLs, and a set with 3
        // yields 3.
        for (StampValue.Item item : stampValue.getItems()) {
            if (!unlockedStampItem.equals(item) && !item.isEnabled()) {
                rouletteImageUrls.add(item.getThumb());
            }

            if (rouletteImageUrls.size() >= MAX_NUM_ROULETTE_IMAGE) {
                break;
            }
        }

        // The flag is set before either path starts, so a tap or back press during loading is
        // ignored too.
        mIsDuringAnimation = true;

        // ルーレット用のイメージ数が1つ以下の場合は、そのまま解説文表示のアニメーションを再生します
        if (rouletteImageUrls.size() <= 1) {
            startDisplayUnlockStampItemAnimation();
            return;
        }

        // ルーレットの場合は、AnimationDrawableを使ってスタンプが切り替わってるような演出を行う
        // Glideで画像を読み込み、AnimationDrawableに登録する
        mRouletteAnimationDrawable = new AnimationDrawable();
        // The drawable is attached while still empty, and frames are added as loads finish, in
        // completion order rather than list order.
        unlockStampView.setImageDrawable(mRouletteAnimationDrawable);

        // アニメーションの開始はAnimationDrawableの画像を読み込む処理の後に行う
        mProgressDialog = ProgressDialogFragment.build(this).show();

        for (String imageUrl : rouletteImageUrls) {
            Glide.with(this).load(imageUrl).into(new SimpleTarget<Drawable>() {

                // アニメーションに使うイメージを読み込みの終了
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                    // After a skip has nulled the roulette, late loads are dropped and do not
                    // advance the counter.
                    if (mRouletteAnimationDrawable == null) {
                        return;
                    }

                    // The counter counts successes and failures alike. For example, with 4 URLs
                    // where 3 load and 1 fails, the fourth callback starts the roulette with 3
                    // frames.
                    mNumFinishLoadStampImage++;

                    mRouletteAnimationDrawable.addFrame(resource, DURATION_ANIMATION_DURATION);
                    if (mNumFinishLoadStampImage == rouletteImageUrls.size()) {
                        startDisplayUnlockStampItemAnimation();
                    }
                }

                // 画像の読み込みに失敗しても、終了時の処理を行う
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // A failed load adds no frame but still counts, so one failure does not stall
                    // the start. If the roulette is already null, the start call finds no
                    // animation and does nothing.
                    mNumFinishLoadStampImage++;

                    if (mNumFinishLoadStampImage == rouletteImageUrls.size()) {
                        startDisplayUnlockStampItemAnimation();
                    }
                }
            });
        }

        // 画像の読み込み時間が長い場合は、読み込みを中断する
        new Handler().postDelayed(() -> {
            // After 3000 ms, any unfinished load makes the whole effect skip. If every load has
            // already reported, this does nothing.
            if (mNumFinishLoadStampImage < rouletteImageUrls.size()) {
                // 画像の読み込みが終了していない場合は、演出をスキップして獲得スタンプを表示する
                skipDisplayUnlockStampItemAnimation(unlockedStampItem);
            }
        }, MAX_IMAGE_LOADING_TIME);
    }

    /**
     * スタンプルーレット後の獲得スタンプ表示アニメーションを開始する
     */
    private void startDisplayUnlockStampItemAnimation() {
        // Dismissing here covers both the roulette path and the path with one thumbnail or none.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // ルーレットのアニメーションを実行する場合は、その後に表示アニメーションを実行する
        if (mRouletteAnimationDrawable != null && mDisplayUnlockStampAnimation != null) {
            // The roulette cycles its frames; after the 3000 ms start delay, the silhouette
            // animation's start listener stops it.
            mRouletteAnimationDrawable.start();
            mDisplayUnlockStampAnimation.setStartDelay(DISPLAY_UNLOCK_STAMP_ITEM_ANIMATION_START_DELAY);
            mDisplayUnlockStampAnimation.start();
        } else if (mDisplayUnlockStampAnimation != null){
            // ルーレットのアニメーションを実行しない場合は、表示アニメーションのみを実行する
            mDisplayUnlockStampAnimation.start();
        }
    }

    /**
     * 獲得スタンプ表示の演出をスキップして、獲得スタンプをそのまま表示する
     * @param unlockedStampItem アンロックされたスタンプ
     */
    private void skipDisplayUnlockStampItemAnimation(StampValue.Item unlockedStampItem) {
        // The flag is cleared first so the screen can be closed right after a skip.
        mIsDuringAnimation = false;

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // ルーレット用のアニメーションを実行している場合はストップ
        if (mRouletteAnimationDrawable != null) {
            mRouletteAnimationDrawable.setOneShot(true);
            mRouletteAnimationDrawable.stop();
            mRouletteAnimationDrawable = null;
        }

        // 表示アニメーションもストップ
        if (mDisplayUnlockStampAnimation != null) {
            // The set is cancelled and dropped so a later start call cannot replay it.
            mDisplayUnlockStampAnimation.cancel();
            mDisplayUnlockStampAnimation = null;
        }

        // The alphas are set by hand: the halo and description are shown, and the white circle and
        // its border are hidden.
        findViewById(R.id.stamp_video_reward_campaign_halo).setAlpha(1);
        findViewById(R.id.stamp_video_reward_campaign_get_stamp_section).setAlpha(1);
        findViewById(R.id.stamp_video_reward_campaign_white_circle_border).setAlpha(0);
        findViewById(R.id.stamp_video_reward_campaign_white_circle).setAlpha(0);

        ImageLoaderView unlockedStampView = findViewById(R.id.stamp_video_reward_campaign_unlock_stamp);
        // Here the thumbnail is loaded, unlike the full image that the animated path loads.
        unlockedStampView.loadImage(unlockedStampItem.getThumb());
    }

    /**
     * 次回キャンペーンの周知するダイアログを表示する
     */
    private void showAskDialogToInformNextCampaign() {
        // Every choice, including cancel, finishes the activity. Only the positive button sets the
        // flag, and once it is set the root-tap condition stops this dialog from showing again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.lobi_stamp_video_reward_inform_next_campaign)
                .setPositiveButton(R.string.lobi_stamp_video_reward_need_next_campaign, (dialog, which) -> {
                    StampVideoRewardHelper.setAllowShowCampaignTimeDialog(true);
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.lobi_stamp_video_reward_not_need_next_campaign, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setOnCancelListener(dialogInterface -> {
                    dialogInterface.dismiss();
                    finish();
                })
                .show();
    }
}
