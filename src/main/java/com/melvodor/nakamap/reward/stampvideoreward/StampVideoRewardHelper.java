/*
 * Decides when to raise or clear the "new campaign period" notice for the stamp video reward,
 * keeping its flags and a timestamp under the STAMP_VIDEO_REWARD_CAMPAIGN: group of
 * TransactionDatastore. updateHasNewCampaignTimeNotice raises the notice at most once per campaign
 * period by remembering when it last raised it, and it sets both the other-menu badge and the
 * dialog flag. canShowCampaignTimeDialog combines the dialog flag with the allow switch, the
 * campaign state and the device language, so a dialog flag cleared after display stays cleared
 * until the next period raises it.
 */
package com.melvodor.nakamap.reward.stampvideoreward;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.value.StampVideoRewardCampaignValue;
import com.melvodor.nakamap.components.OtherMenuAdapter;

public class StampVideoRewardHelper {

    /**
     * 動画付きイベントの新規キャンペーン期間の通知を更新する
     *
     * @param stampVideoRewardCampaignValue stampVideoRewardCampaignValue
     */
    public static void updateHasNewCampaignTimeNotice(StampVideoRewardCampaignValue stampVideoRewardCampaignValue) {
        //キャンペーン期間外だったら通知消す
        if (stampVideoRewardCampaignValue.isDuringCampaignTime() == false) {
            cancelNewCampaignTimeNotice();
            return;
        }

        //ここに来た時点でキャンペーン期間内
        StampVideoRewardCampaignValue.CampaignTime campaignTime = stampVideoRewardCampaignValue.getCurrentCampaignTime();
        // Defaults to 0 when never set, which falls outside any running period, so the first call
        // inside a campaign raises the notice. For example, with 0 stored and a period running,
        // the check below fails, both flags are set and now is stored; a later call in the same
        // period finds that time inside the period and returns.
        long timesetHasNotice = getLatestTimeSetHasNewCampaignTimeNotice();

        //今ハンドリングしようとしてる期間がtimesetHasNotice中だったら更新する必要はない
        if (campaignTime != null && campaignTime.isDuringCampaignTime(timesetHasNotice)) {
            // If campaignTime is null this check is skipped, and the notice is raised again with a
            // fresh timestamp on every call.
            return;
        }

        //ここに来た時点で既にtimesetHasNotice以外のキャンペーン期間内
        //つまりtimesetHasNoticeのキャンペーンはもう終わっている
        //新規キャンペーン受付中通知更新するべき
        setHasNewCampaignTimeNoticeForOtherTab(true);
        setHasNewCampaignTimeNoticeForDialog(true);
        // The current time lies inside the current period, which is what makes later calls in this
        // period return early above.
        updateLatestTimeSetHasNewCampaignTimeNotice();
    }

    private static void updateLatestTimeSetHasNewCampaignTimeNotice() {
        long currentTime = System.currentTimeMillis();
        TransactionDatastore.setKKValue("STAMP_VIDEO_REWARD_CAMPAIGN:", "LATEST_SET_HAS_NEW_CAMPAIGN_TIME_NOTICE", currentTime);
    }

    private static long getLatestTimeSetHasNewCampaignTimeNotice() {
        return TransactionDatastore.getKKValue("STAMP_VIDEO_REWARD_CAMPAIGN:", "LATEST_SET_HAS_NEW_CAMPAIGN_TIME_NOTICE", 0l);
    }

    public static void cancelNewCampaignTimeNotice() {
        setHasNewCampaignTimeNoticeForOtherTab(false);
        setHasNewCampaignTimeNoticeForDialog(false);
    }

    private static void setHasNewCampaignTimeNoticeForOtherTab(boolean has) {
        OtherMenuAdapter.OtherMenuContentType.STAMP_VIDEO_REWARD.setIsContentNew(has);
    }

    public static void setHasNewCampaignTimeNoticeForDialog(boolean has) {
        TransactionDatastore.setKKValue("STAMP_VIDEO_REWARD_CAMPAIGN:", "HAS_NEW_CAMPAIGN_TIME_NOTICE_FOR_DIALOG", has);
    }

    private static boolean hasNewCampaignTimeNoticeForDialog() {
        // Defaults to false, so the dialog stays hidden until updateHasNewCampaignTimeNotice has
        // raised the flag.
        return TransactionDatastore.getKKValue("STAMP_VIDEO_REWARD_CAMPAIGN:", "HAS_NEW_CAMPAIGN_TIME_NOTICE_FOR_DIALOG", false);
    }

    public static void setAllowShowCampaignTimeDialog(boolean allow) {
        TransactionDatastore.setKKValue("STAMP_VIDEO_REWARD_CAMPAIGN:", "ALLOW_SHOW_NEW_CAMPAIGN_TIME_DIALOG", allow);
    }

    public static boolean isAllowShowCampaignTimeDialog() {
        // Defaults to true, so the dialog is allowed until false has been stored through
        // setAllowShowCampaignTimeDialog.
        return TransactionDatastore.getKKValue("STAMP_VIDEO_REWARD_CAMPAIGN:", "ALLOW_SHOW_NEW_CAMPAIGN_TIME_DIALOG", true);
    }

    /**
     * Returns true only when all five checks pass; the dialog flag is not cleared here and changes
     * only through setHasNewCampaignTimeNoticeForDialog or cancelNewCampaignTimeNotice.
     */
    public static boolean canShowCampaignTimeDialog(StampVideoRewardCampaignValue stampVideoRewardCampaignValue) {
        //dataはnull出来ない
        if (stampVideoRewardCampaignValue == null) {
            return false;
        }

        //ダイアログ表示許可
        //報酬獲得可能
        //キャンペーン開催期間中
        //キャンペーン期間通知を出すべき状態
        //日本語設定
        return isAllowShowCampaignTimeDialog() && stampVideoRewardCampaignValue.canGetReward()
                && stampVideoRewardCampaignValue.isDuringCampaignTime()
                && hasNewCampaignTimeNoticeForDialog()
                && DeviceUtil.isSettingJapanese();
    }
}
