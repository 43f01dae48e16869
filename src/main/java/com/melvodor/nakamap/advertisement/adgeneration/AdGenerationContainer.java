/*
 * Hosts one ADG ad view inside a frame, sometimes after an APS bid whose response is passed to ADG
 * as header-bidding parameters. reload drives loading: with no ADG it runs loadDTBAd, which always
 * continues into loadADG, or it runs loadADG alone; with an existing ADG it restarts it, or
 * rebuilds it once the bid has expired. The listener set in loadADG draws native results through
 * the house, ADG or FB views, and each give-up path goes through onLoadFailed, which tears down
 * the ADG and calls the caller's callback. The slot type must be set, from the layout attribute or
 * setAdType, before loading, and onMeasure sizes rectangle slots to the display width.
 */
package com.melvodor.nakamap.advertisement.adgeneration;

import android.content.Context;
import android.content.res.TypedArray;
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
import com.melvodor.nakamap.advertisement.ObservableAdContainer;
import com.melvodor.nakamap.advertisement.adgeneration.fan.FBAdView;
import com.melvodor.nakamap.advertisement.adgeneration.fan.FBNativeAdView;
import com.melvodor.nakamap.advertisement.adgeneration.fan.FBRectangleAdView;
import com.melvodor.nakamap.utils.schemes.LayoutUtils;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import timber.log.Timber;

public class AdGenerationContainer extends FrameLayout implements ObservableAdContainer {
    public static final String APS_APP_KEY = "YOUR_APS_APP_KEY";
    public static final String APS_SLOT_ID_RECT = "YOUR_APS_SLOT_ID_RECT";
    // 10分
    private static final long DTB_AD_RESPONSE_VALIDITY_PERIOD_MILLISEC = 1000L * 60 * 10;

    private ADG mAdg;
    private final View mProgressBarLayout;
    /**
     * Stays null when the layout has no adType attribute; set it with setAdType before loadAd.
     */
    private AdGenerationAdType mAdType = null;
    private Function0<Unit> mOnLoadFailed = null;
    /**
     * Height-to-width ratio for slots that are not rectangles; 0 means the parent's measure spec
     * is used as is.
     */
    private float mAspectRatio;
    /**
     * Time of the last successful APS bid, or null before the first bid and after a failed one.
     */
    private Date mDtbAdResponseAcquisitionDate = null;

    /**
     * Display width in dp, the frame height scaled to it, and the scale factor; updateExpandRate
     * fills all three together.
     */
    private float mExpandDpWidth = 0f;
    private float mExpandDpHeight = 0f;
    private float mExpandRate = 0f;

    public AdGenerationContainer(Context context) {
        this(context, null);
    }

    public AdGenerationContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdGenerationContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.ad_generation_container, this);
        mProgressBarLayout = findViewById(R.id.lobi_ad_loading_progress);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdGenerationContainer, 0, 0);
        mAspectRatio = a.getFloat(R.styleable.AdGenerationContainer_aspect_ratio, 0.0f);
        // Negative ratios are clamped to 0, which turns ratio sizing off.
        if (mAspectRatio < 0) {
            mAspectRatio = 0.0f;
        }

        int adTypeStyleId = a.getInt(R.styleable.AdGenerationContainer_adType, -1);
        if (adTypeStyleId != -1) {
            mAdType = AdGenerationAdType.convertStyleableEnumToType(adTypeStyleId);
        }
        a.recycle();
    }

    private void loadDTBAd() {
        // SDK初期化
        AdRegistration.getInstance(AdGenerationContainer.APS_APP_KEY, getContext().getApplicationContext());

        // バナーリクエスト
        DTBAdRequest loader = new DTBAdRequest();
        // The bid size is the slot's own frame size; only RECT slots reach here, so getAdFrameSize
        // is non-null.
        loader.setSizes(new DTBAdSize (mAdType.getAdFrameSize().getWidth(), mAdType.getAdFrameSize().getHeight(), APS_SLOT_ID_RECT));
        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onSuccess(DTBAdResponse adResponse) {
                // APSから取得日時の更新
                mDtbAdResponseAcquisitionDate = new Date();

                loadADG(adResponse);
            }

            @Override
            public void onFailure(AdError adError) {
                // On failure the timestamp is cleared so the next reload bids again, and ADG still
                // loads, without bidding parameters.
                mDtbAdResponseAcquisitionDate = null;

                loadADG(null);
            }
        });
    }

    private void loadADG(DTBAdResponse adResponse) {
        if (mAdType == null) {
            DebugAssert.failOrLog("adType must be set.");
            onLoadFailed();
            return;
        }

        mAdg = new ADG(getContext());
        mAdg.setLocationId(mAdType.getLocationId());
        // Rectangle ads are scaled from their frame width to the display width: a 360 dp wide
        // display and a 300 by 250 frame give a rate of 1.2 and a free frame of 360 by 300 dp.
        if (mAdType.isRectangle()) {
            // 画面の横幅に収まるようにする
            updateExpandRate();
            mAdg.setAdFrameSize(ADG.AdFrameSize.FREE.setSize((int)mExpandDpWidth, (int)mExpandDpHeight));
            mAdg.setAdScale(mExpandRate);

            mAdg.setInformationIconViewDefault(true);
            mAdg.setUsePartsResponse(false);
        } else {
            mAdg.setInformationIconViewDefault(false);
            mAdg.setUsePartsResponse(true);
        }

        // APSのレスポンスがあればヘッダービディングのパラメータとして渡す
        if (adResponse != null) mAdg.addHeaderBiddingParamsWithAmznAdResponse(adResponse);

        AdGenerationEventSender event = new AdGenerationEventSender(getContext());
        mAdg.setEnableTestMode(false);
        mAdg.start();
        // Each start or restart records one request event; success and failure events come later,
        // from the listener or the rendering views.
        event.sendEventRequest(mAdType);

        mAdg.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd() {
                try {
                    mAdg.setVisibility(VISIBLE);
                    event.sendEventSuccess(mAdType);
                } catch (NullPointerException e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onReceiveAd(Object ad) {
                ViewGroup adView;
                boolean canLoadMedia = false;
                boolean isAdgNativeAd = ad instanceof ADGNativeAd;
                // ADG native ads go to the house view for house-ad slots and to AdGenerationView
                // otherwise; FB native ads go to a rectangle or a native FB view, by slot shape. A
                // view that cannot load its media ends in onLoadFailed before anything is added.
                if (isAdgNativeAd || ad instanceof NativeAd) {
                    if (isAdgNativeAd) {
                        if (mAdType.isHouseAdNative()) {
                            AdGenerationHouseView adGenerationView = new AdGenerationHouseView(getContext());
                            adView = adGenerationView;
                            canLoadMedia = adGenerationView.loadAd(mAdType, (ADGNativeAd) ad);
                            if (!canLoadMedia) {
                                onLoadFailed();
                                return;
                            }
                        } else {
                            AdGenerationView adGenerationView = new AdGenerationView(getContext());
                            adView = adGenerationView;
                            canLoadMedia = adGenerationView.loadAd(mAdType, (ADGNativeAd) ad);
                            if (!canLoadMedia) {
                                onLoadFailed();
                                return;
                            }
                        }
                    } else {
                        FBAdView fbAdView = null;
                        if (mAdType.isRectangle()) {
                            fbAdView = new FBRectangleAdView(getContext());
                        } else {
                            fbAdView = new FBNativeAdView(getContext());
                        }
                        adView = fbAdView;
                        canLoadMedia = fbAdView.loadAd((NativeAd) ad);
                        // Only the FB path sends its success or failure event here; the ADG native
                        // path sends no event at this level.
                        if (canLoadMedia) {
                            event.sendEventSuccess(mAdType);
                        } else {
                            event.sendEventFailure(mAdType);
                            onLoadFailed();
                            return;
                        }
                    }

                    // The drawn view is wrapped by the SDK and added to the ADG view, and only
                    // then is the progress bar hidden.
                    View v = mAdg.getNativeMediationView(adView);
                    mAdg.addView(v);
                    // リロード時に自動で取り除かれるようにする
                    mAdg.setAutomaticallyRemoveOnReload(v);
                    mAdg.setVisibility(VISIBLE);
                    mProgressBarLayout.setVisibility(GONE);
                } else {
                    // Any object that is neither an ADG nor an FB native ad is reported as
                    // LoadInvalidAd and ends loading.
                    event.sendEventFailure(mAdType, "LoadInvalidAd");
                    onLoadFailed();
                }
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
                event.sendEventFailure(mAdType, errorCode);
                switch (errorCode) {
                    case EXCEED_LIMIT:
                    case NEED_CONNECTION:
                    case NO_AD:
                        // 何度もリロードしない
                        onLoadFailed();
                        break;
                    // Other error codes restart the same ADG and log a new request; the null check
                    // covers an ADG already torn down by onLoadFailed.
                    default:
                        if (mAdg != null) {
                            mAdg.start();
                            event.sendEventRequest(mAdType);
                        } else {
                            onLoadFailed();
                        }
                        break;
                }
            }
        });
        // The ADG view joins this frame only after its listener is set; onLoadFailed and the
        // expired-bid path in reload take it out again.
        addView(mAdg);
    }

    /**
     * The listener is removed before stop so a stopped ADG sends no more callbacks. The failed ADG
     * is destroyed and taken out of this frame, and nulling mAdg makes the next reload build a new
     * one. The callback fires even if mAdg was already null.
     */
    private void onLoadFailed() {
        if (mAdg != null) {
            mAdg.setAdListener(null);
            mAdg.stop();
            mAdg.destroyAdView();
            removeView(mAdg);
            mAdg = null;
        }

        if (mOnLoadFailed != null) {
            mOnLoadFailed.invoke();
        }
    }

    @Override
    public void loadAd() {
        reload();
    }

    /**
     * The first load, or a load after a failure, takes the full path. Otherwise the existing ADG
     * is hidden and stopped, then restarted, or replaced after a new bid once the APS response has
     * expired.
     */
    public void reload() {
        // The progress bar shows for every load and is hidden only where a native ad is placed.
        mProgressBarLayout.setVisibility(VISIBLE);
        if (mAdg == null) {
            // Slots that bid through APS start with loadDTBAd, which calls loadADG whether or not
            // the bid succeeds.
            if (mAdType.isNeedRequestDTBAd()) {
                loadDTBAd();
            } else {
                loadADG(null);
            }
        } else {
            mAdg.setVisibility(GONE);
            mAdg.stop();

            // The restart reuses the old ADG and the bidding params already set on it. A new bid
            // builds a new ADG, so the old one is destroyed and taken out first.
            if (mAdType.isNeedRequestDTBAd() && !hasValidDTBAdResponse()) {
                removeView(mAdg);
                destroy();
                loadDTBAd();
            } else {
                mAdg.start();
                new AdGenerationEventSender(getContext()).sendEventRequest(mAdType);
            }
        }
    }

    @Override
    public Function0<Unit> getOnLoadFailed() {
        return mOnLoadFailed;
    }

    /**
     * The callback runs from onLoadFailed each time loading gives up.
     */
    @Override
    public void setOnLoadFailed(Function0<Unit> onLoadFailed) {
        this.mOnLoadFailed = onLoadFailed;
    }

    public AdGenerationAdType getAdType() {
        return mAdType;
    }

    public void setAdType(AdGenerationAdType adType) {
        this.mAdType = adType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rectangle slots ignore the parent's specs: width is the display width in pixels, and
        // height follows the frame ratio, e.g. 1080 px wide with a 300 by 250 frame gives 900 px
        // high.
        if (mAdType != null &&mAdType.isRectangle()) {
            updateExpandRate();

            int width = (int) (mExpandDpWidth * getContext().getResources().getDisplayMetrics().density);
            int height = mAdType.getAdFrameSize().getHeight() * width / mAdType.getAdFrameSize().getWidth();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        // Otherwise a non-zero ratio fixes the height from the offered width, e.g. 1080 px at 0.5
        // gives 540 px, while the width spec passes through unchanged.
        if (mAspectRatio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int)(width * mAspectRatio);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateExpandRate(){
        float density = getContext().getResources().getDisplayMetrics().density;
        // Display width in pixels divided by density gives dp, e.g. 1080 px at density 3 is 360
        // dp. The rate is that width over the frame width, and the height is scaled by the same
        // rate. Callers must hold a RECT slot, since the frame size is read without a null check.
        mExpandDpWidth = LayoutUtils.getDisplaySize(getContext()).x / density;
        mExpandRate = mExpandDpWidth / mAdType.getAdFrameSize().getWidth();
        mExpandDpHeight = mAdType.getAdFrameSize().getHeight() * mExpandRate;
    }

    private boolean hasValidDTBAdResponse() {
        Date now = new Date();
        // The validity period is 600,000 ms: a response taken 9 minutes earlier is still valid
        // (540,000 < 600,000), while at 10 minutes or later, or with no response at all, reload
        // bids again.
        return mDtbAdResponseAcquisitionDate != null
                && now.getTime() - mDtbAdResponseAcquisitionDate.getTime() < DTB_AD_RESPONSE_VALIDITY_PERIOD_MILLISEC;
    }

    /**
     * Unlike onLoadFailed, this neither removes the ADG view from the frame nor calls the
     * load-failed callback, so reload removes the view itself before calling it.
     */
    @Override
    public void destroy() {
        if (mAdg != null) {
            mAdg.setAdListener(null);
            mAdg.stop();
            mAdg.destroyAdView();
            mAdg = null;
        }
    }
}
