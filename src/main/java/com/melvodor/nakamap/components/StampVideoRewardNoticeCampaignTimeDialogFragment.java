/*
 * Shows a full-screen notice about the next stamp video reward campaign period. The dialog is
 * returned at once with its buttons wired, and an asynchronous campaign fetch fills in the period
 * text later. The dialog closes itself if the fetch fails or reports no current campaign time.
 * Building the dialog clears the helper's new-campaign-time notice flag, and the never-show button
 * clears the helper's allow flag. These two flags are the state it shares with
 * StampVideoRewardHelper.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.StampVideoRewardCampaignValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.ad.StampVideoRewardCampaignActivity;
import com.melvodor.nakamap.stampvideoreward.StampVideoRewardHelper;
import com.melvodor.nakamap.stampvideoreward.StampVideoRewardManager;

public class StampVideoRewardNoticeCampaignTimeDialogFragment extends BaseDialogFragment {
    private static final String FRAGMENT_TAG = "StampVideoRewardNoticeCampaignTimeDialogFragment";

    /**
     * Each call shows a new instance with no arguments; nothing here checks whether one is already
     * shown under the tag.
     */
    public static void showDialog(FragmentActivity activity) {
        new StampVideoRewardNoticeCampaignTimeDialogFragment().show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Dialog dialog = new Dialog(activity, R.style.lobi_custom_dialog);
        dialog.setContentView(R.layout.stamp_video_reward_notice_campaign_time_dialog_fragment);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.lobi_Animation);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Runs when the campaign fetch finishes. It only touches views already in the content view
        // and the dialog captured here.
        StampVideoRewardManager.GetCampaignCallback getCampaignCallback = new StampVideoRewardManager.GetCampaignCallback() {
            @Override
            public void onGetCampaign(StampVideoRewardCampaignValue campaignValue) {
                // The fetch can finish after the fragment is detached. getString would then throw,
                // so the update is skipped.
                if (isDetached() || getActivity() == null) {
                    return;
                }

                // getCurrentCampaignTime decides which period is shown. Its start and end strings
                // fill the message's two placeholders as given.
                StampVideoRewardCampaignValue.CampaignTime campaignTime = campaignValue.getCurrentCampaignTime();
                if (campaignTime == null) {
                    // 無かったら表示しない
                    dialog.dismiss();
                    return;
                }
                String text = getString(R.string.lobi_stamp_video_reward_notice_campaign_time_dialog_next_campaign_time, campaignTime.getStartTimeStr(), campaignTime.getEndTimeStr());
                TextView nextTime = (TextView)dialog.findViewById(R.id.stamp_video_reward_notice_campaign_time_dialog_next_time);
                nextTime.setText(text);
            }

            @Override
            public void onError() {
                dialog.dismiss();
            }
        };

        // Started before the click listeners are wired. The callback does not depend on them, so
        // their setup order does not affect it.
        StampVideoRewardManager.getInstance().fetchCampaignData(getContext(), AccountDatastore.getCurrentUser(), getCampaignCallback);

        // A tap on the backdrop closes the dialog; the inner container below swallows taps on the
        // card itself.
        dialog.findViewById(R.id.stamp_video_reward_notice_campaign_time_dialog_root).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.stamp_video_reward_notice_campaign_time_dialog_container).setOnClickListener(v -> {
            // 何もしない（ダイアログから抜けないように押せないようにするのみ）
        });

        // キャンペーン画面を開く
        dialog.findViewById(R.id.stamp_video_reward_notice_campaign_time_dialog_participate_button)
                .setOnClickListener(v -> {
                    // Opens the campaign screen, then closes this notice.
                    StampVideoRewardCampaignActivity.startActivity(getContext());
                    dialog.dismiss();
                });

        dialog.findViewById(R.id.stamp_video_reward_notice_campaign_time_dialog_not_participate_button)
                .setOnClickListener(v -> {
                    dialog.dismiss();
                });

        dialog.findViewById(R.id.stamp_video_reward_notice_campaign_time_dialog_never_show_button)
                .setOnClickListener(v -> {
                    // 今後表示しない. Analyticsへの通知は特に行わない
                    StampVideoRewardHelper.setAllowShowCampaignTimeDialog(false);
                    dialog.dismiss();
                });

        // ダイアログ表示をしたら、「新しいキャンペーン時間あり」フラグを下す
        StampVideoRewardHelper.setHasNewCampaignTimeNoticeForDialog(false);
        return dialog;
    }
}
