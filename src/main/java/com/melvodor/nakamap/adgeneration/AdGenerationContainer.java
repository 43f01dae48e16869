/*
 * A FrameLayout that hosts one ADG ad slot. The slot type and an optional height-to-width ratio
 * come from layout attributes or setAdType, and loading starts only in reload(). For DTB slots,
 * reload() first asks the DTB server for a bid and passes any answer to loadADG as header-bidding
 * data; other slots go straight to loadADG. loadADG creates a new ADG with a listener that turns
 * the received ad into a content view, or else retries or fails depending on the error.
 * onLoadFailed tears the ADG down and tells the Callback. mAdg and mDtbAdResponseAcquisitionDate
 * are the state shared between these steps and reload().
 */
package com.melvodor.nakamap.adgeneration;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.facebook.ads.NativeAd;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.nakamap.R;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import java.util.Date;

import timber.log.Timber;

/**
 * アドジェネレーションライブラリの広告エリアを生成するViewです。<br></br>
 * XMLにこのViewを配置すると、ライブラリの広告が表示されます。
 */
public class AdGenerationContainer extends FrameLayout {

    /**
     * Amazon Publisher Services のアプリキーと矩形広告のスロットID
     */
    public static final String APS_APP_KEY = "YOUR_APS_APP_KEY";
    public static final String APS_SLOT_ID_RECT = "YOUR_APS_SLOT_ID_RECT";

    /**
     * Ten minutes (10 × 60 × 1000 = 600000 ms). hasValidDTBAdResponse compares the age of the last
     * bid answer against it.
     */
    private static final long DTB_AD_RESPONSE_VALIDITY_PERIOD_MILLISEC = 10 * 60 * 1000;

    /**
     * 広告エリアのエラーのコールバックを行う
     */
    public interface Callback {
        /**
         * 広告格納エリアの広告の読み込みに失敗した場合呼ばれる。
         */
        void onFailedLoadAd();
    }

    /**
     * Spinner that reload() shows; it is hidden only when onReceiveAd(Object) has added a content
     * view.
     */
    private final View mProgressBarLayout;
    /**
     * Shown only for the five _WIFI slots when the no-argument onReceiveAd fires; reload() hides
     * it again.
     */
    private final View mVideoFrame;

    /**
     * Stays null when the layout omits the type attribute, until setAdType is called. loadADG
     * fails through onLoadFailed if it is still null.
     */
    private AdGenerationAdType mAdType = null;
    /**
     * Height divided by width. A value of 0 means onMeasure leaves the height spec alone.
     */
    private float mAspectRatio;
    private Callback mCallback;
    /**
     * The ADG currently in the view tree. It is null before the first load and after onLoadFailed,
     * which makes reload() start a full new load.
     */
    private ADG mAdg;

    /**
     * Time of the last successful DTB answer; a failed answer clears it.
     */
    private Date mDtbAdResponseAcquisitionDate = null;

    public AdGenerationContainer(Context context) {
        this(context, null);
    }

    public AdGenerationContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdGenerationContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ad_generation_container, this);

        mProgressBarLayout = findViewById(R.id.lobi_ad_loading_progress);
        mVideoFrame = findViewById(R.id.video_ad_frame);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdGenerationContainer, 0, 0);

        // 1: アスペクト比, 0: 広告種別
        mAspectRatio = a.getFloat(1, 0.0f);
        // A negative ratio would give a negative height, so it is clamped to 0, which means
        // ordinary measuring.
        if (mAspectRatio < 0.0f) {
            mAspectRatio = 0.0f;
        }
        // -1 is the default when the attribute is missing; valid layout values run from 0 to 16.
        int adTypeOrdinal = a.getInt(0, -1);
        // レイアウトで広告種別が指定されている場合のみ設定する
        if (adTypeOrdinal != -1) {
            mAdType = AdGenerationAdType.convertStyleableEnumToType(adTypeOrdinal);
        }
        // The TypedArray must be recycled after use; the values needed are already copied into
        // fields.
        a.recycle();
    }

    /**
     * Amazon Ad Server から入札情報を取得してから ADG の広告を読み込む。
     */
    private void loadDTBAd() {
        // Registers the APS app key before the request is built, passing the application context
        // rather than the view's context.
        AdRegistration.getInstance(APS_APP_KEY, getContext().getApplicationContext());

        DTBAdRequest loader = new DTBAdRequest();
        // Only slots from isNeedRequestDTBAd reach here, and all of them have a RECT frame size,
        // so the bid is requested at that width and height.
        loader.setSizes(new DTBAdSize(mAdType.getAdFrameSize().getWidth(), mAdType.getAdFrameSize().getHeight(), APS_SLOT_ID_RECT));
        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onSuccess(@NonNull DTBAdResponse response) {
                // Stamped only on success, so reload() can restart the same ADG for ten minutes
                // without a new bid.
                mDtbAdResponseAcquisitionDate = new Date();
                loadADG(response);
            }

            @Override
            public void onFailure(@NonNull AdError adError) {
                // Clearing it sends the next reload() of an existing ADG through a new bid
                // request.
                mDtbAdResponseAcquisitionDate = null;
                // 入札情報なしで ADG の広告を読み込む
                loadADG(null);
            }
        });
    }

    /**
     * Replaces mAdg with a new ADG without stopping the previous one. A caller that still has an
     * ADG must stop and remove it first, as reload() does before loadDTBAd.
     */
    private void loadADG(DTBAdResponse response) {
        if (mAdType == null) {
            DebugAssert.failOrLog("adType must be set.");
            onLoadFailed();
            return;
        }
        mAdg = new ADG(getContext());
        mAdg.setLocationId(mAdType.getLocationId());
        // Rectangle slots get a fixed frame size and ADG's own information icon, and they take the
        // whole ad response. Other slots request parts, so onReceiveAd(Object) builds the view
        // from the ad object.
        if (mAdType.isRectangle()) {
            mAdg.setAdFrameSize(mAdType.getAdFrameSize());
            mAdg.setInformationIconViewDefault(true);
            mAdg.setUsePartsResponse(false);
        } else {
            mAdg.setInformationIconViewDefault(false);
            // バナー用パーツレスポンス
            mAdg.setUsePartsResponse(true);
        }

        // Bid data is added only when the DTB request succeeded; a null response means loading
        // without it.
        if (response != null) {
            mAdg.addHeaderBiddingParamsWithAmznAdResponse(response);
        }

        mAdg.setEnableTestMode(false);
        mAdg.start();
        mAdg.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd() {
                try {
                    mAdg.setVisibility(View.VISIBLE);
                    // Only the five _WIFI slots show the video frame; every other type leaves it
                    // hidden, as reload() set it.
                    switch (mAdType) {
                        case ACTIVITY_WIFI:
                        case PUBLIC_GROUP_REPLY_WIFI:
                        case PRIVATE_GROUP_REPLY_WIFI:
                        case SEARCH_TOP_INLINE_WIFI:
                        case SEARCH_TOP_FOOTER_WIFI:
                            mVideoFrame.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                } catch (NullPointerException e) {
                    // 非同期のコールバックのため、画面遷移中に NullPointerException が起こりうるので
                    // 握りつぶしてログに残す
                    Timber.e(e);
                }
            }

            @Override
            public void onReceiveAd(Object ad) {
                ViewGroup contentView;
                // Picks the content view by the class of the ad object. An ADGNativeAd goes to
                // AdGenerationHouseView for house slots and to AdGenerationView otherwise. A
                // Facebook NativeAd goes to FBRectangleAdView or FBNativeAdView, depending on
                // isRectangle. Anything else is logged as LoadInvalidAd. If a view's loadAd
                // returns false, the load ends through onLoadFailed.
                if (ad instanceof ADGNativeAd) {
                    ADGNativeAd adgNative = (ADGNativeAd) ad;
                    if (mAdType.isHouseAdNative()) {
                        AdGenerationHouseView adGenerationHouseView = new AdGenerationHouseView(getContext());
                        if (!adGenerationHouseView.loadAd(mAdType, adgNative)) {
                            onLoadFailed();
                            return;
                        }
                        contentView = adGenerationHouseView;
                    } else {
                        final AdGenerationView adgView = new AdGenerationView(getContext());
                        if (!adgView.loadAd(mAdType, adgNative)) {
                            onLoadFailed();
                            return;
                        }
                        contentView = adgView;
                    }
                } else if (ad instanceof NativeAd) {
                    final FBAdView fbAdView;
                    if (mAdType.isRectangle()) {
                        fbAdView = new FBRectangleAdView(getContext());
                    } else {
                        fbAdView = new FBNativeAdView(getContext());
                    }
                    if (!fbAdView.loadAd((NativeAd) ad)) {
                        onLoadFailed();
                        return;
                    }
                    contentView = fbAdView;
                } else {
                    AdGenerationAnswersEventHelper.sendAnswersErrorLog(mAdType, AdGenerationAnswersEventHelper.AD_GENERATION_ERROR_LOAD_INVALID_AD);
                    onLoadFailed();
                    return;
                }
                mAdg.addView(contentView);
                // Registers the content view with ADG so that it is taken out when ADG reloads,
                // and a later ad does not sit on top of it.
                mAdg.setAutomaticallyRemoveOnReload(contentView);
                mAdg.setVisibility(View.VISIBLE);
                mProgressBarLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                // Retries or gives up depending on the error code. NO_AD, NEED_CONNECTION and
                // EXCEED_LIMIT tear the ADG down and notify the callback; any other code calls
                // start() again on the same ADG. For example, COMMUNICATION_ERROR restarts the ADG
                // and logs Communication, while NEED_CONNECTION fails and logs nothing because the
                // helper has no string for it.
                switch (adgErrorCode) {
                    case NO_AD:
                    case NEED_CONNECTION:
                    case EXCEED_LIMIT: {
                        // リトライで配信されると思われないエラー
                        onLoadFailed();
                        break;
                    }
                    default: {
                        // リトライで配信される可能性があるエラー
                        if (mAdg != null) {
                            mAdg.start();
                        } else {
                            // With no ADG left to restart, the failure is reported instead.
                            onLoadFailed();
                        }
                        break;
                    }
                }
                // Logged after the retry decision, in both branches.
                AdGenerationAnswersEventHelper.sendAnswersErrorLog(mAdType, adgErrorCode);
            }
        });
        // The ADG is added before any ad arrives, so the display event counts load starts, not ads
        // shown.
        addView(mAdg);
        AdGenerationAnswersEventHelper.sendAnswersDisplayLog(mAdType);
    }

    /**
     * Stops, removes and clears mAdg before notifying, so a callback that calls reload() starts a
     * full new load.
     */
    private void onLoadFailed() {
        if (mAdg != null) {
            mAdg.stop();
            mAdg.destroyAdView();
            removeView(mAdg);
            mAdg = null;
        }
        if (mCallback != null) {
            mCallback.onFailedLoadAd();
        }
    }

    /**
     * リトライをするメソッド
     */
    public void reload() {
        // Both visibilities are reset first, so every path starts from the loading state.
        mProgressBarLayout.setVisibility(View.VISIBLE);
        mVideoFrame.setVisibility(View.GONE);
        // No ADG means a first load or a load after onLoadFailed, so the full path runs, with a
        // bid request for DTB slots.
        if (mAdg == null) {
            if (mAdType.isNeedRequestDTBAd()) {
                loadDTBAd();
            } else {
                loadADG(null);
            }
        } else {
            // An existing ADG is hidden and stopped first; onReceiveAd makes it visible again.
            mAdg.setVisibility(View.GONE);
            mAdg.stop();
            // loadDTBAd replaces the stopped mAdg with a new ADG instead of restarting it, so the
            // old one is destroyed and taken out first.
            if (mAdType.isNeedRequestDTBAd() && !hasValidDTBAdResponse()) {
                mAdg.destroyAdView();
                removeView(mAdg);
                loadDTBAd();
            } else {
                // DTB への問い合わせが不要か、取得済みの Response が有効な状態
                mAdg.start();
            }
        }
    }

    /**
     * 広告がエラーの時のコールバックを利用し設定する
     *
     * @param callback コールバックを受け取るCallbackクラス
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * この広告枠の配信出来る広告タイプを設定する。
     *
     * @param adType 配信出来る広告のタイプ
     */
    public void setAdType(AdGenerationAdType adType) {
        mAdType = adType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of 0 keeps normal measuring. Otherwise the height becomes exactly width times
        // ratio, truncated: a width of 1080 px with ratio 0.5625 gives 607.5, so 607 px. The width
        // spec passes through unchanged.
        if (mAspectRatio == 0.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int newHeightSpec = MeasureSpec.makeMeasureSpec((int) (widthSize * mAspectRatio), MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, newHeightSpec);
        }
    }

    /**
     * 現在、{@link DTBAdRequest} の取得結果 {@link DTBAdResponse} が有効か否かを返す。
     *
     * @return 有効期間内に取得した Response がある場合は {@code true}
     */
    private boolean hasValidDTBAdResponse() {
        // True only when a bid was received less than 600000 ms ago. A bid taken 9 minutes (540000
        // ms) ago is still valid. One taken exactly 10 minutes ago is not, because the test is
        // strictly less than.
        Date nowDate = new Date();
        return mDtbAdResponseAcquisitionDate != null
                && ((nowDate.getTime() - mDtbAdResponseAcquisitionDate.getTime()) < DTB_AD_RESPONSE_VALIDITY_PERIOD_MILLISEC);
    }
}
