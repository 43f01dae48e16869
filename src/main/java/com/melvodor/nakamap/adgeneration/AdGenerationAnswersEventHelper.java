/*
 * Sends Crashlytics Answers custom events for ad slots. AdGenerationContainer sends one display
 * event each time it starts an ADG load. Error events carry either one of the fixed ErrorType
 * strings or a string translated from an ADG error code. Both kinds of event use the slot's
 * getAdName() as the AdType attribute, so slots that share a location ID can still be told apart.
 * The error-code overload reduces to the string overload and sends nothing for codes it has no
 * string for.
 */
package com.melvodor.nakamap.adgeneration;

import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.socdm.d.adgeneration.ADGConsts;

/**
 * AdGenerationContainerの、Answers表示ログ、エラーログを担当する
 */
class AdGenerationAnswersEventHelper {

    /**
     * Event name for failures; its attributes are AdType and ErrorType.
     */
    private static final String ANSWERS_EVENT_ERROR_KEY = "AdGenerationError";
    private static final String ANSWERS_EVENT_ERROR_ATTRIBUTE_AD_TYPE = "AdType";
    private static final String ANSWERS_EVENT_ERROR_ATTRIBUTE_ERROR_TYPE = "ErrorType";

    /**
     * Event name for load starts; its only attribute is AdType.
     */
    private static final String ANSWERS_EVENT_DISPLAY_KEY = "AdGenerationDisplay";
    private static final String ANSWERS_EVENT_DISPLAY_ATTRIBUTE_AD_TYPE = "AdType";

    /**
     * エラーの発生時の種別。Answersに送信する情報。
     */
    static final String AD_GENERATION_ERROR_COMMUNICATION = "Communication";
    static final String AD_GENERATION_ERROR_CANT_USE_AD_MAIN_IMAGE = "CantUseAdMainImage";
    static final String AD_GENERATION_ERROR_LOAD_INVALID_AD = "LoadInvalidAd";
    static final String AD_GENERATION_ERROR_RECEIVED_FILLER = "ReceivedFiller";
    static final String AD_GENERATION_ERROR_NO_AD = "NoAd";
    static final String AD_GENERATION_ERROR_EXCEED_LIMIT = "ExceedLimit";
    static final String AD_GENERATION_ERROR_TEMPLATE_FAILED = "TemplateFailed";
    static final String AD_GENERATION_ERROR_UNKNOWN = "Unknown";


    /**
     * エラー発生時のErrorType
     */
    @StringDef({
            // Lets Android lint flag callers of the String overload that pass a string outside
            // this set. It has no effect at run time.
            AD_GENERATION_ERROR_COMMUNICATION,
            AD_GENERATION_ERROR_CANT_USE_AD_MAIN_IMAGE,
            AD_GENERATION_ERROR_LOAD_INVALID_AD,
            AD_GENERATION_ERROR_RECEIVED_FILLER,
            AD_GENERATION_ERROR_NO_AD,
            AD_GENERATION_ERROR_EXCEED_LIMIT,
            AD_GENERATION_ERROR_TEMPLATE_FAILED,
            AD_GENERATION_ERROR_UNKNOWN
    })
    @interface ErrorType {

    }

    /**
     *広告表示の標準ログを送る。
     *
     * @param type 広告の種別
     */
    static void sendAnswersDisplayLog(AdGenerationAdType type) {
        CustomEvent logAdDisplayEvent = new CustomEvent(ANSWERS_EVENT_DISPLAY_KEY);
        logAdDisplayEvent.putCustomAttribute(ANSWERS_EVENT_DISPLAY_ATTRIBUTE_AD_TYPE, type.getAdName());
        Answers.getInstance().logCustom(logAdDisplayEvent);
    }

    /**
     * エラー発生時のログを送る。
     *
     * @param type      エラーログを送る広告の種別
     * @param errorType エラーが発生した時の種別
     */
    static void sendAnswersErrorLog(AdGenerationAdType type, @ErrorType String errorType) {
        CustomEvent logAdErrorEvent = new CustomEvent(ANSWERS_EVENT_ERROR_KEY);
        // The slot name, not its location ID, is the attribute value, so type must be non-null.
        logAdErrorEvent.putCustomAttribute(ANSWERS_EVENT_ERROR_ATTRIBUTE_AD_TYPE, type.getAdName());
        logAdErrorEvent.putCustomAttribute(ANSWERS_EVENT_ERROR_ATTRIBUTE_ERROR_TYPE, errorType);
        Answers.getInstance().logCustom(logAdErrorEvent);
    }

    /**
     * エラー発生時のログを送る。
     *
     * @param type      エラーログを送る広告の種別
     * @param errorCode エラーが発生した時の種別（ADGで発生したエラー)
     */
    static void sendAnswersErrorLog(AdGenerationAdType type, ADGConsts.ADGErrorCode errorCode) {
        String errorType;
        // Six ADG codes are translated one to one. Any other code falls to the default branch,
        // including NEED_CONNECTION, which AdGenerationContainer also receives.
        switch (errorCode) {
            case COMMUNICATION_ERROR: {
                errorType = AD_GENERATION_ERROR_COMMUNICATION;
                break;
            }
            case RECEIVED_FILLER: {
                errorType = AD_GENERATION_ERROR_RECEIVED_FILLER;
                break;
            }
            case NO_AD: {
                errorType = AD_GENERATION_ERROR_NO_AD;
                break;
            }
            case EXCEED_LIMIT: {
                errorType = AD_GENERATION_ERROR_EXCEED_LIMIT;
                break;
            }
            case TEMPLATE_FAILED: {
                errorType = AD_GENERATION_ERROR_TEMPLATE_FAILED;
                break;
            }
            case UNKNOWN: {
                errorType = AD_GENERATION_ERROR_UNKNOWN;
                break;
            }
            default: {
                errorType = null;
            }
        }

        // TextUtils.isEmpty treats null as empty, so the default branch's null ends the method
        // here. For example, NEED_CONNECTION produces no Answers event at all.
        if (TextUtils.isEmpty(errorType)) {
            // エラータイプが取得できなかったのでエラーログは送らない
            return;
        }
        // エラータイプが取れたのでエラーログを送る
        sendAnswersErrorLog(type, errorType);
    }
}
