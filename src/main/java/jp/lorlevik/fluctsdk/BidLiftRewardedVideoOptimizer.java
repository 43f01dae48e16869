/*
 * Plays a rewarded video from an ad response that was placed in BidLiftCache beforehand, so no
 * network fetch happens here. load takes the cached entry for the group, unit and price point,
 * builds an AdapterManager from it and starts loading. The AdapterManager reports back through the
 * AdapterListener methods, each of which logs and relays to the single Listener given at
 * construction. show needs an Activity and acts only once load has created an AdapterManager;
 * adInfo and adapterManager are the mutable state that load and show share.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import jp.lorlevik.fluctsdk.internal.adserver.AdServerClientConfig;
import jp.lorlevik.fluctsdk.internal.bidlift2.BidLiftCache;
import jp.lorlevik.fluctsdk.internal.response.AdapterFactory;
import jp.lorlevik.fluctsdk.internal.response.AdapterManager;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class BidLiftRewardedVideoOptimizer implements AdapterManager.AdapterListener {

    public static final String TAG = "BidLiftRewardedVideoOptimizer";
    /**
     * Tags every log event built here as coming from the rewarded endpoint.
     */
    public static final FullscreenVideoLogEventBuilder.EndpointType ENDPOINT_TYPE =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;
    public final String groupId;
    public final String unitId;
    public final String pricePoint;
    public final LogEventRecorder logEventRecorder;
    public final Listener listener;
    public final LorlevikRewardedVideoSettings rvSettings;
    public final BidLiftCache creativeCache;
    public final LogEventDataProvider dataProvider;
    /**
     * Set by load from the cache entry and null until a load finds one; getNewDefaultBuilder then
     * leaves the event without ad info.
     */
    public AdvertisingInfo adInfo;
    /**
     * Created anew by each load that finds a cache entry; a load that misses leaves any earlier
     * manager in place.
     */
    public AdapterManager adapterManager;

    /**
     * Resolves the cache, data provider and recorder through their getInstance factories for the
     * given context, then delegates to the constructor that accepts those three directly.
     */
    public BidLiftRewardedVideoOptimizer(String groupId, String unitId, String pricePoint,
                                  Listener listener, LorlevikRewardedVideoSettings rvSettings, Context context) {
        this(
                groupId,
                unitId,
                pricePoint,
                listener,
                rvSettings,
                BidLiftCache.getInstance(
                        LogEventRecorder.getInstance(context),
                        LogEventDataProvider.getInstance(context),
                        rvSettings),
                LogEventDataProvider.getInstance(context),
                LogEventRecorder.getInstance(context)
        );
    }

    public BidLiftRewardedVideoOptimizer(String groupId, String unitId, String pricePoint,
                                  Listener listener, LorlevikRewardedVideoSettings rvSettings, BidLiftCache cache,
                                  LogEventDataProvider dataProvider, LogEventRecorder logEventRecorder) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.pricePoint = pricePoint;
        this.listener = listener;
        this.rvSettings = rvSettings;
        this.creativeCache = cache;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
    }

    /**
     * Builds a log event with this optimizer's group and unit as MediaId and the given text as
     * extra info; ad info is attached only when known, so an event logged before any successful
     * load carries none.
     */
    private FullscreenVideoLogEventBuilder getNewDefaultBuilder(
            FullscreenVideoLogEventBuilder.Event event,
            AdvertisingInfo adInfo,
            String detailedDescription) {
        FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, event)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setExtraInfo(detailedDescription);
        if (adInfo != null) {
            builder.setAdInfo(adInfo);
        }
        return builder;
    }

    /**
     * False before any load and while a missed load has left no manager; otherwise the
     * AdapterManager decides.
     */
    public boolean isAdLoaded() {
        return adapterManager != null && adapterManager.isLoaded();
    }

    public void load(Activity activity, LorlevikAdRequestTargeting targeting) {
        LorlevikInternalLog.d(
                TAG,
                "load g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        // Looks up by all three keys, so an entry for the same group and unit under another price
        // point does not match.
        BidLiftCache.CacheEntry cache =
                creativeCache.getAndRemove(groupId, unitId, pricePoint);
        if (cache == null) {
            // No cached ad response for this group, unit and price point
            listener.onFailedToLoad("no ad", LorlevikErrorCode.NO_ADS);
            return;
        }

        // Kept so that show can attach ad info to a failure event.
        adInfo = cache.getAdInfo();

        // The manager gets its own data provider and recorder from the application context rather
        // than from the fields, and it gets this optimizer as its listener, so every adapter
        // outcome comes back through the overrides below.
        adapterManager = new AdapterManager(
                groupId,
                unitId,
                rvSettings,
                targeting,
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext()),
                cache.getAdInfo(),
                this,
                new AdapterFactory(),
                new AdServerClientConfig());

        // The manager is attached to the loading activity before it receives the cached response;
        // show attaches again with the activity it is given.
        adapterManager.attach(activity);
        adapterManager.load(cache.getResponse());
    }

    /**
     * groupId and unitId here are the callback's parameters, which shadow the fields, so the log
     * shows the ids the AdapterManager reported together with this optimizer's price point.
     */
    @Override
    public void onClicked(String groupId, String unitId) {
        LorlevikInternalLog.d(
                TAG,
                "onClicked g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        listener.onClicked();
    }

    @Override
    public void onClosed(String groupId, String unitId) {
        LorlevikInternalLog.d(
                TAG,
                "onClosed g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        listener.onClosed();
    }

    /**
     * Turns the error code into a readable reason and still passes the code itself as the second
     * argument.
     */
    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode error) {
        LorlevikInternalLog.d(
                TAG,
                "onFailedToLoad g: %s, u: %s, pp: %s, ec: %s",
                groupId,
                unitId,
                pricePoint,
                error);
        listener.onFailedToLoad(
                "Failed to load with error code :" + error,
                error);
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode error) {
        LorlevikInternalLog.d(
                TAG,
                "onFailedToPlay g: %s, u: %s, pp: %s, ec: %s",
                groupId,
                unitId,
                pricePoint,
                error);
        listener.onFailedToPlay(
                "Failed to play with error code : " + error,
                error);
    }

    @Override
    public void onLoaded(String groupId, String unitId) {
        LorlevikInternalLog.d(
                TAG,
                "onLoaded g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        listener.onLoaded();
    }

    @Override
    public void onOpened(String groupId, String unitId) {
        LorlevikInternalLog.d(
                TAG,
                "onOpened g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        listener.onOpened();
    }

    @Override
    public void onShouldReward(String groupId, String unitId) {
        LorlevikInternalLog.d(
                TAG,
                "onShouldReward g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        listener.onShouldReward();
    }

    @Override
    public void onStarted(String groupId, String unitId) {
        LorlevikInternalLog.d(
                TAG,
                "onStarted g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        listener.onStarted();
    }

    /**
     * A non-Activity context is rejected with a FAILED_PLAY log event and a WRONG_CONFIGURATION
     * callback; with an Activity but no manager yet, the call does nothing and no callback fires.
     */
    public void show(Context context) {
        LorlevikInternalLog.d(
                TAG,
                "show g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);

        if (!(context instanceof Activity)) {
            LogEvent e = getNewDefaultBuilder(
                    FullscreenVideoLogEventBuilder.Event.FAILED_PLAY,
                    adInfo,
                    "Passed context is not activity")
                    .build();
            logEventRecorder.addEvent(e);

            listener.onFailedToPlay(
                    "Activity is required to show ads",
                    LorlevikErrorCode.WRONG_CONFIGURATION
            );
            return;
        }

        if (adapterManager != null) {
            // Reattaches to the showing activity before show, since load may have attached a
            // different one.
            adapterManager.attach((Activity) context);
            adapterManager.show();
        }
    }

    /**
     * Receives the relayed adapter events without group or unit ids; load also calls
     * onFailedToLoad directly when the cache has no entry.
     */
    public interface Listener {
        void onClicked();
        void onClosed();
        void onFailedToLoad(String reason, LorlevikErrorCode error);
        void onFailedToPlay(String reason, LorlevikErrorCode error);
        void onLoaded();
        void onOpened();
        void onShouldReward();
        void onStarted();
    }
}
