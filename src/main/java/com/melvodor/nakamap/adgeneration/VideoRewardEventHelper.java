/*
 * Static helpers that send Answers custom events, all under one event name. Each event carries a
 * FinishStatus of Success, Cancel or Error, plus the user uid and network name. There are three
 * families, which differ in how they identify the ad: the generic one uses a placement id and is
 * called by both video reward managers, the AdX one uses an ad unit id, and the Lorlevik one uses
 * a group id plus a unit id. Each error variant adds its own error attribute. Every method builds
 * one CustomEvent and logs it at once, keeping no state. Because all events share one name, only
 * their attributes tell families and outcomes apart.
 */
package com.melvodor.nakamap.adgeneration;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class VideoRewardEventHelper {

    /**
     * Every method sends under this one event name, so changing it would split the existing
     * reports.
     */
    private static final String EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN = "StampVideoRewardCampaign";

    /**
     * The value of this attribute is always one of the three FINISH_STATUS constants below.
     */
    private static final String EVENT_ATTRIBUTE_AD_FINISH_STATUS = "FinishStatus";
    private static final String FINISH_STATUS_SUCCESS = "Success";
    private static final String FINISH_STATUS_CANCEL = "Cancel";
    private static final String FINISH_STATUS_ERROR = "Error";

    /**
     * Every method sends the user uid and the network name.
     */
    private static final String EVENT_ATTRIBUTE_USER_UID = "UserUid";
    private static final String EVENT_ATTRIBUTE_AD_PLACEMENT_ID = "AdPlacementId";
    private static final String EVENT_ATTRIBUTE_AD_ADNW_NAME = "ADNWName";

    /**
     * Only the AdX methods send this key, in place of AdPlacementId.
     */
    private static final String EVENT_ATTRIBUTE_ADX_AD_UNIT_ID = "AdUnitId";
    /**
     * Only sendAdXErrorLog sends this key, with a numeric value.
     */
    private static final String EVENT_ATTRIBUTE_ADX_ERROR_CODE = "AdXErrorCode";

    /**
     * Lorlevik identifies an ad by a group id plus a unit id, so its events carry both in place of a
     * placement id.
     */
    private static final String EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID = "LorlevikGroupId";
    private static final String EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID = "LorlevikUnitId";
    private static final String EVENT_ATTRIBUTE_LORLEVIK_ERROR_MESSAGE = "LorlevikErrorType";

    /**
     * The generic sendErrorLog puts every message under this key, including the Facebook error
     * text that FBVideoRewardManager passes in and the fixed onExpired text.
     */
    private static final String EVENT_ATTRIBUTE_VAMP_ERROR_MESSAGE = "VampErrorType";

    /**
     * Both managers call this from their close handler when the completion flag is set.
     */
    public static void sendSuccessLog(String currentUserUid, String adPlacementId, String adnwName) {
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_SUCCESS)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_PLACEMENT_ID, adPlacementId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName);
        // The event is logged as soon as it is built; no reference to it is kept.
        Answers.getInstance().logCustom(event);
    }

    /**
     * Both managers call this when the ad closes before it has completed.
     */
    public static void sendCancelLog(String currentUserUid, String adPlacementId, String adnwName) {
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_CANCEL)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_PLACEMENT_ID, adPlacementId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName);
        Answers.getInstance().logCustom(event);
    }

    /**
     * The managers call this on load or show failures, on expiry and on SDK errors. The message
     * text goes under VampErrorType.
     */
    public static void sendErrorLog(String currentUserUid, String adPlacementId, String adnwName, String message) {
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_ERROR)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_PLACEMENT_ID, adPlacementId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
                .putCustomAttribute(EVENT_ATTRIBUTE_VAMP_ERROR_MESSAGE, message);
        Answers.getInstance().logCustom(event);
    }

    /**
     * Same as sendSuccessLog, except that the ad is identified by AdUnitId rather than
     * AdPlacementId.
     */
    public static void sendAdXSuccessLog(String currentUserUid, String adUnitId, String adnwName) {
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_SUCCESS)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_ADX_AD_UNIT_ID, adUnitId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName);
        Answers.getInstance().logCustom(event);
    }

    /**
     * Same as sendCancelLog, except that the ad is identified by AdUnitId.
     */
    public static void sendAdXCancelLog(String currentUserUid, String adUnitId, String adnwName) {
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_CANCEL)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_ADX_AD_UNIT_ID, adUnitId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName);
        Answers.getInstance().logCustom(event);
    }

    /**
     * Because errorCode is a boxed Integer, the Number overload of putCustomAttribute is chosen,
     * so the code is recorded as a number rather than as text.
     */
    public static void sendAdXErrorLog(String currentUserUid, String adUnitId, String adnwName, Integer errorCode) {
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_ERROR)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_ADX_AD_UNIT_ID, adUnitId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
                .putCustomAttribute(EVENT_ATTRIBUTE_ADX_ERROR_CODE, errorCode);
        Answers.getInstance().logCustom(event);
    }

    /**
     * The Lorlevik variants mirror the generic ones, with group and unit ids replacing the placement
     * id.
     */
    public static void sendLorlevikSuccessLog(String currentUserUid, String groupId, String unitId, String adnwName) {
        // The event carries the group id and the unit id; it has no AdPlacementId.
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_SUCCESS)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID, groupId)
                .putCustomAttribute(EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID, unitId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName);
        Answers.getInstance().logCustom(event);
    }

    /**
     * Sent when a Lorlevik ad closes before it completes; it carries the same attributes as the
     * success variant.
     */
    public static void sendLorlevikCancelLog(String currentUserUid, String groupId, String unitId, String adnwName) {
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_CANCEL)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID, groupId)
                .putCustomAttribute(EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID, unitId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName);
        Answers.getInstance().logCustom(event);
    }

    /**
     * The error text goes under LorlevikErrorType, kept apart from the VAMP and AdX error attributes.
     */
    public static void sendLorlevikErrorLog(String currentUserUid, String groupId, String unitId, String adnwName, String errorMessage) {
        // Apart from FinishStatus, this adds only the error text to the attributes of the success
        // and cancel variants.
        CustomEvent event = new CustomEvent(EVENT_KEY_STAMP_VIDEO_REWARD_CAMPAIGN)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_FINISH_STATUS, FINISH_STATUS_ERROR)
                .putCustomAttribute(EVENT_ATTRIBUTE_USER_UID, currentUserUid)
                .putCustomAttribute(EVENT_ATTRIBUTE_LORLEVIK_GROUP_ID, groupId)
                .putCustomAttribute(EVENT_ATTRIBUTE_LORLEVIK_UNIT_ID, unitId)
                .putCustomAttribute(EVENT_ATTRIBUTE_AD_ADNW_NAME, adnwName)
                .putCustomAttribute(EVENT_ATTRIBUTE_LORLEVIK_ERROR_MESSAGE, errorMessage);
        Answers.getInstance().logCustom(event);
    }
}
