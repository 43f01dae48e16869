/*
 * A banner view that offers the stamp video reward campaign and hides itself when any of its three
 * controls is tapped. The caller invokes showAttentionIfNeeded with the current user. It asks the
 * campaign manager for a valid campaign, lets the helper update and check its notice state, and
 * only then makes the banner visible with the stamp thumbnail.
 */
package com.melvodor.nakamap.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.emoji.widget.EmojiAppCompatTextView

import com.melvodor.libnakamap.value.StampVideoRewardCampaignValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.reward.StampVideoRewardCampaignActivity
import com.melvodor.nakamap.activity.stamp.StampActivity
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardHelper
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardManager

class StampRewardAttentionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Built once at construction from two string resources, each followed by fixed characters,
     * with a line break between them; init assigns it to the text view.
     */
    private val campaignLabel: String = "${context.getString(R.string.lobi_stamp_video_reward_attention_campaign_time_first)}\u23F0\n" +
            "${context.getString(R.string.lobi_stamp_video_reward_attention_campaign_time_second)}\uFE0F\u203C\uFE0F\uD83D\uDE38\uD83C\uDF89"

    init {
        inflate(context, R.layout.stamp_reward_attention, this)
        // Tapping the banner body opens the campaign screen and then hides the banner.
        findViewById<View>(R.id.container).setOnClickListener {
            StampVideoRewardCampaignActivity.startActivity(context)
            visibility = View.GONE
        }
        findViewById<View>(R.id.closeBtn).setOnClickListener {
            visibility = View.GONE
        }
        // Unlike the close button, this also tells the helper that the campaign-time notice may no
        // longer be shown.
        findViewById<Button>(R.id.disableAttentionBtn).setOnClickListener {
            visibility = View.GONE
            StampVideoRewardHelper.setAllowShowCampaignTimeDialog(false)
        }
        findViewById<EmojiAppCompatTextView>(R.id.textView).text = campaignLabel
    }

    fun showAttentionIfNeeded(user: UserValue) {

        // A null result skips the whole block, so the banner keeps its current visibility.
        val stampVideoRewardCampaignValue: StampVideoRewardCampaignValue? = StampVideoRewardManager.getInstance().getValidCampaignOrStartFetch(context, user)

        stampVideoRewardCampaignValue?.let {
            // The notice state is refreshed before canShowCampaignTimeDialog is checked, so the
            // check sees this campaign's update.
            StampVideoRewardHelper.updateHasNewCampaignTimeNotice(it)

            if (StampVideoRewardHelper.canShowCampaignTimeDialog(it)) {
                visibility = View.VISIBLE
                // The helper's dialog notice flag is cleared only when the banner is actually
                // shown.
                StampVideoRewardHelper.setHasNewCampaignTimeNoticeForDialog(false)
                findViewById<ImageLoaderView>(R.id.stampImageView).loadImage(StampActivity.formatThumbnailOn(it.stamp.icon))
            }
        }
    }
}
