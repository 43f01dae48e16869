/*
 * Shows a pre-order ad banner image scaled to the screen width and, on tap, records an analytics
 * event and opens the pre-order screen for the banner's link. The constructor applies optional top
 * and bottom padding from attributes and sizes the image and the tap area once;
 * setAdBannerPickupValue then fills in the image, the ad ID and the link. The tap handler does
 * nothing until a link URI has been built.
 */
package com.melvodor.nakamap.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.melvodor.libnakamap.value.AdBannerPickupValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.ad.AdPreOrderActivity;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.DeviceUUID;

public class AdBannerPickupView extends FrameLayout {
    /** バナー画像の意図された横幅 */
    public static final int BANNER_PIXEL_WIDTH = 720;

    /** バナー画像の意図された高さ */
    public static final int BANNER_PIXEL_HEIGHT = 136;

    private final ImageLoaderView mBannerImage;

    // プリオーダー詳細へのリンク
    private Uri mLinkUri;

    // 広告ID
    private String mAdId;

    public AdBannerPickupView(@NonNull Context context) {
        this(context, null);
    }

    public AdBannerPickupView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdBannerPickupView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //Attribute取得
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lobi_AdBannerPickupView);
        // Index 1 holds the top padding resource and index 0 the bottom; -1 means not set and
        // leaves that padding at 0.
        int paddingTopId = a.getResourceId(1, -1);
        int paddingBottomId = a.getResourceId(0, -1);
        int paddingTop = 0;
        int paddingBottom = 0;

        if (paddingTopId != -1) {
            paddingTop = (int) getResources().getDimension(paddingTopId);
        }

        if (paddingBottomId != -1) {
            paddingBottom = (int) getResources().getDimension(paddingBottomId);
        }

        a.recycle();

        //Inflate
        View root = LayoutInflater.from(context).inflate(R.layout.lobi_ad_banner_pickup_view, this, true);

        //Set padding
        root.setPadding(root.getPaddingLeft(), paddingTop, root.getPaddingRight(), paddingBottom);

        // With attachToRoot true, inflate returns this view itself, so the padding set above lands
        // on this FrameLayout and the lookups search its newly added children.
        mBannerImage = (ImageLoaderView) root.findViewById(R.id.banner_image_loader_view);

        // 最適なサイズを計算
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Scales the 720x136 design to the screen width: on a 1080 px wide screen the scale is
        // 1.5, giving a 1080 x 204 image and tap area. The context must be an Activity, since it
        // is cast to one to read the display metrics.
        float scale = (float) displayMetrics.widthPixels / BANNER_PIXEL_WIDTH;
        int width = (int) (BANNER_PIXEL_WIDTH * scale);
        int height = (int) (BANNER_PIXEL_HEIGHT * scale);
        mBannerImage.getLayoutParams().width = width;
        mBannerImage.getLayoutParams().height = height;

        View tapContent = root.findViewById(R.id.banner_tap_content);
        tapContent.getLayoutParams().width = width;
        tapContent.getLayoutParams().height = height;

        tapContent.setOnClickListener(view -> {
            if (mLinkUri == null) {
                // LinkがNullの場合何もしない
                //noinspection UnnecessaryReturnStatement
                return;
            } else {
                // 広告のタップを記録
                AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.TAPPED_RESERVATION_AD_BANNER);
                AdPreOrderActivity.startAdPreOrder(mLinkUri, mAdId);
            }
        });

    }

    /**
     * BannerPickupValueを元にバナーを表示するかを決定する。
     * @param adBannerPickupValue 広告データ
     * @return バナーを表示する場合: true. 表示しない場合: false.
     */
    public boolean setAdBannerPickupValue(@Nullable AdBannerPickupValue adBannerPickupValue) {
        // A null value returns false and leaves the previous ad ID and link unchanged.
        if (adBannerPickupValue == null) {
            return false;
        }

        mAdId = adBannerPickupValue.getId();

        // Image
        boolean shouldShow = false;
        String bannerUrl = adBannerPickupValue.getBannerUrl();
        // Only a non-empty banner URL makes the method return true; the link does not affect the
        // result.
        if (!TextUtils.isEmpty(bannerUrl)) {
            mBannerImage.loadImage(bannerUrl);
            shouldShow = true;
        }

        String link = adBannerPickupValue.getLink();
        // The URI is assigned inside the DeviceUUID callback, and with an empty link the previous
        // URI is kept. The suffix starts with &, so a link like a?b=1 becomes
        // a?b=1&refer=home&install_id= followed by the UUID.
        if (!TextUtils.isEmpty(link)) {
            // Link
            DeviceUUID.getUUID(getContext(),
                    uuid -> mLinkUri = Uri.parse(link +
                            "&refer=home" +
                            "&install_id=" + uuid));
        }

        return shouldShow;
    }
}
