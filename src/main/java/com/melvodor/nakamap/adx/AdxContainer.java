/*
 * Hosts one AdX banner whose placement comes from the layout attribute or from setAdType, and
 * sizes itself so its height follows the ad's aspect ratio. The first reload builds a
 * PublisherAdView from the current type, adds it as a child and starts a request; later reloads
 * only send a new request to that same view. Load failures are logged and forwarded to the
 * callback stored by setCallback.
 */
package com.melvodor.nakamap.adx;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.melvodor.nakamap.R;

import timber.log.Timber;

@SuppressWarnings("unused")
public class AdxContainer extends FrameLayout {
    public interface Callback {
        void onFailedLoadAd();
    }

    private AdxAdType mAdType = null;
    private Callback mCallback = null;
    private PublisherAdView mPublisherAdView = null;


    @SuppressWarnings("WeakerAccess")
    public AdxContainer(Context context) {
        this(context, null);
    }

    @SuppressWarnings("WeakerAccess")
    public AdxContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdxContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.adx_container, this);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdxContainer,
                defStyleAttr, 0);

        // -1 is the not-set marker, so mAdType stays null and has to be supplied through setAdType
        // before the first reload.
        int adType = a.getInt(0, -1);
        if (adType != -1) {
            mAdType = AdxAdType.convertStyleableEnumToType(adType);
        }

        a.recycle();
    }

    /**
     * Ad size and unit ID are read from mAdType only when the view is first created, so a
     * setAdType after the first reload does not change the existing view.
     */
    public void reload() {
        // 広告を設定・ロード
        PublisherAdRequest request = new PublisherAdRequest.Builder().build();
        if (mPublisherAdView != null) {
            mPublisherAdView.loadAd(request);
        } else {
            PublisherAdView adView = new PublisherAdView(getContext());
            adView.setAdSizes(mAdType.getAdSize());
            adView.setAdUnitId(mAdType.getAdUnitID());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Timber.v("AdxContainer: onAdLoad");
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    Timber.e("AdxContainer: onAdFailedToLoad with Error Code " + error);
                    mCallback.onFailedLoadAd();
                }
            });
            adView.loadAd(request);
            mPublisherAdView = adView;
            this.addView(adView);
        }
    }

    public void setAdType(AdxAdType type) {
        this.mAdType = type;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdType != null) {
            // Height is forced to the width times the ad's height-to-width ratio; for
            // MEDIUM_RECTANGLE (300x250) a 600 px width gives a ratio of about 0.833 and an exact
            // height of 500 px. Without an ad type the normal FrameLayout measurement is used.
            float ratio = (float) mAdType.getAdSize().getHeight() / (float) mAdType.getAdSize().getWidth();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * ratio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
