/*
 * Gathers facts about the app, device, network operator, free storage and view size, and packs
 * them with request settings into one DlvParams. The view constructor derives the context, a
 * ViewSizeHelper and a DeviceIdentity from the ad view; the other constructor lets each be
 * injected. createDlvParams calls the getters on every call, so each value reflects that moment.
 * Sizes and operator codes are null when unknown.
 */
package jp.lorlevik.fluctsdk.internal.dlvparams;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.internal.ad.DeviceIdentity;
import jp.lorlevik.fluctsdk.internal.ad.DlvParams;
import jp.lorlevik.fluctsdk.internal.ad.Logger;
import jp.lorlevik.fluctsdk.internal.visibility.ViewSize;
import jp.lorlevik.fluctsdk.internal.visibility.ViewSizeHelper;
import jp.lorlevik.fluctsdk.shared.SupportedMime;

/**
 * Creating DlvParams
 */
public class DlvParamsFactory {
    public final Context context;
    public final ViewSizeHelper viewHelper;
    public final DeviceIdentity deviceInfo;
    public final Logger logger;

    /**
     * The ad view's context serves both as the context field and for the DeviceIdentity.
     */
    public DlvParamsFactory(View adView, Logger logger) {
        this(adView.getContext(), new ViewSizeHelper(adView), new DeviceIdentity(adView.getContext()), logger);
    }

    public DlvParamsFactory(Context context, ViewSizeHelper viewHelper, DeviceIdentity deviceInfo, Logger logger) {
        this.context = context;
        this.viewHelper = viewHelper;
        this.deviceInfo = deviceInfo;
        this.logger = logger;
    }

    /**
     * Arguments reach DlvParams by position, so their order must match its constructor. Slot sizes
     * pass through as decimal strings or null. The view size is read once, so width and height
     * come from the same reading.
     */
    public DlvParams createDlvParams(String adIds, boolean isTestMode, Integer slotWidth, Integer slotHeight) {

        final ViewSize viewSize = getViewSize();

        return new DlvParams(
                "SDK",
                adIds,
                isTestMode,

                getPackageName(),
                getSdkVersion(),
                getOsVersion(),
                getAppVersion(),
                getModel(),
                DeviceIdentity.Formatter.format(this.deviceInfo.get()),

                SupportedMime.getDlvParam(),

                DlvParamsSupplier.get(),
                getStorageText(),

                slotWidth != null ? String.valueOf(slotWidth) : null,
                slotHeight != null ? String.valueOf(slotHeight) : null,
                viewSize != null ? String.valueOf(viewSize.width) : null,
                viewSize != null ? String.valueOf(viewSize.height) : null,

                getMnc(),
                getMcc());
    }

    /**
     * Adds the unit to the rounded figure, so 2.35 becomes "2.35gb".
     */
    public final String getStorageText() {
        return getAvailableStorageGb() + "gb";
    }

    /**
     * Free space on the data partition in GiB, rounded to two decimals: 2.3456 becomes
     * Math.round(234.56) = 235, giving 2.35. The block product is computed in float, so it cannot
     * overflow int arithmetic.
     */
    public final float getAvailableStorageGb() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        float bytesAvailable = (float)statFs.getBlockSize() * ((long)statFs.getAvailableBlocks());
        float gigaBytesAvailable = bytesAvailable / (1024.f * 1024.f * 1024.f);
        return Math.round(gigaBytesAvailable * 100f) / 100f;
    }

    public final String getModel() {
        return Build.MODEL;
    }

    public final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public final ViewSize getViewSize() {
        return this.viewHelper.getViewSize();
    }

    public final String getPackageName() {
        return this.context.getPackageName();
    }

    public final String getSdkVersion() {
        return Lorlevik.getVersion();
    }

    /**
     * Logs the error and falls back to an empty string when the package manager does not know this
     * package.
     */
    public final String getAppVersion() {
        PackageManager packageManager = context.getPackageManager();
        final String packageName = getPackageName();

        try {
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("DlvParamsFactory", e);
            return "";
        }
    }

    /**
     * For "12345" this returns "45". A null operator, or one of three characters or fewer (empty
     * included), gives null.
     */
    public final String getMnc() {
        final String networkOperator = this.getNetworkOperator2();
        if (networkOperator == null) {
            return null;
        }

        // MNC are the second part of NetworkOperator
        if (networkOperator.length() > 3) {
            return networkOperator.substring(3);
        } else {
            return null;
        }
    }

    /**
     * For "12345" this returns "123". Anything shorter than three characters gives null, so a
     * three-character operator has an MCC but no MNC.
     */
    public final String getMcc() {
        final String networkOperator = this.getNetworkOperator2();
        if (networkOperator == null) {
            return null;
        }

        // MCC are three digit strings
        if (networkOperator.length() >= 3) {
            return networkOperator.substring(0, 3);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the telephony service is missing or is not a TelephonyManager; instanceof
     * is false for null, so it covers both.
     */
    public final String getNetworkOperator2() {
        Object systemService = context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (systemService instanceof TelephonyManager) {
            return ((TelephonyManager) systemService).getNetworkOperator();
        }

        return null;
    }
}
