/*
 * Drives a rewarded video from fetch to playback: load asks the ad server through an AdFetcher,
 * and a successful fetch stores the response in BidLiftCache and hands over to a new
 * BidLiftRewardedVideoOptimizer, which reads the response back from the cache and plays it.
 * Results reach the caller's Listener by two routes: fetcherListener for fetch failures and
 * optimizerListener for everything the optimizer reports. The activity from load is held only
 * weakly, so the fetch callback must check that it is still there. show and isAdLoaded delegate to
 * the optimizer, which exists only after a successful fetch.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.adserver.AdServerClientFactory;
import jp.lorlevik.fluctsdk.internal.bidlift2.BidLiftCache;
import jp.lorlevik.fluctsdk.internal.response.AdFetcher;
import jp.lorlevik.fluctsdk.internal.response.AdResponse;
import jp.lorlevik.fluctsdk.internal.response.processor.ResponseProcessor;
import jp.lorlevik.fluctsdk.internal.response.processor.impl.DefaultResponseProcessor;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class BidLiftRewardedVideoStarter {

    public static final String TAG = "BidLiftRewardedVideoStarter";
    public static final FullscreenVideoLogEventBuilder.EndpointType ENDPOINT_TYPE =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;
    public final String groupId;
    public final String unitId;
    public final String pricePoint;
    public final Listener listener;
    public final AdServerClientFactory adServerClientFactory;
    public final LorlevikRewardedVideoSettings rvSettings;
    public final LorlevikAdRequestTargeting targeting;
    public final LogEventDataProvider dataProvider;
    public final LogEventRecorder logEventRecorder;
    /**
     * Null until a fetch succeeds while the activity is still reachable; each such fetch replaces
     * it.
     */
    public BidLiftRewardedVideoOptimizer optimizer;
    /**
     * Held weakly so that a pending fetch does not keep the activity from being released; it
     * starts out empty, so get returns null before load.
     */
    public WeakReference<Activity> weakActivity = new WeakReference<>(null);

    /**
     * Supplies a new AdServerClientFactory; the other constructor takes one from the caller.
     */
    public BidLiftRewardedVideoStarter(String groupId, String unitId, String pricePoint,
                                Listener listener, LorlevikRewardedVideoSettings rvSettings,
                                LorlevikAdRequestTargeting targeting,
                                LogEventDataProvider dataProvider,
                                LogEventRecorder logEventRecorder) {
        this(
                groupId,
                unitId,
                pricePoint,
                listener,
                new AdServerClientFactory(),
                rvSettings,
                targeting,
                dataProvider,
                logEventRecorder
        );
    }

    public BidLiftRewardedVideoStarter(String groupId, String unitId, String pricePoint,
                                Listener listener, AdServerClientFactory adServerClientFactory,
                                LorlevikRewardedVideoSettings rvSettings,
                                LorlevikAdRequestTargeting targeting,
                                LogEventDataProvider dataProvider,
                                LogEventRecorder logEventRecorder) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.pricePoint = pricePoint;
        this.listener = listener;
        this.adServerClientFactory = adServerClientFactory;
        this.rvSettings = rvSettings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
    }

    /**
     * Unlike the optimizer's builder, this one attaches the rewarded video settings instead of an
     * extra description; ad info is added only when the fetch supplied it.
     */
    private FullscreenVideoLogEventBuilder getNewDefaultBuilder(
            FullscreenVideoLogEventBuilder.Event event,
            AdvertisingInfo adInfo) {
        FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, event)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setSettings(rvSettings);
        if (adInfo != null) {
            builder.setAdInfo(adInfo);
        }
        return builder;
    }

    /**
     * False until a fetch has succeeded and created the optimizer; after that the optimizer
     * decides.
     */
    public boolean isAdLoaded() {
        return optimizer != null && optimizer.isAdLoaded();
    }

    /**
     * Created during field initialization, before the constructor body assigns listener, but it
     * reads listener only when a callback fires, which can happen only after construction.
     */
    public final BidLiftRewardedVideoOptimizer.Listener optimizerListener = new BidLiftRewardedVideoOptimizer.Listener() {
        @Override
        public void onClicked() {
            // The only relay that writes no debug log line.
            listener.onClicked();
        }

        @Override
        public void onClosed() {
            LorlevikInternalLog.d(
                    TAG,
                    "onClosed g: %s, u: %s, pp: %s",
                    groupId,
                    unitId,
                    pricePoint);
            listener.onClosed();
        }

        @Override
        public void onFailedToLoad(String reason, LorlevikErrorCode error) {
            LorlevikInternalLog.d(
                    TAG,
                    "onFailedToLoad g: %s, u: %s, pp: %s, message: %s",
                    groupId,
                    unitId,
                    pricePoint,
                    reason);
            listener.onFailedToLoad(reason, error);
        }

        @Override
        public void onFailedToPlay(String reason, LorlevikErrorCode error) {
            LorlevikInternalLog.d(
                    TAG,
                    "onFailedToPlay g: %s, u: %s, pp: %s, message: %s",
                    groupId,
                    unitId,
                    pricePoint,
                    reason);
            listener.onFailedToPlay(reason, error);
        }

        @Override
        public void onLoaded() {
            LorlevikInternalLog.d(
                    TAG,
                    "onLoaded g: %s, u: %s, pp: %s",
                    groupId,
                    unitId,
                    pricePoint);
            // The optimizer's onLoaded maps to onLoad on this class's Listener.
            listener.onLoad();
        }

        @Override
        public void onOpened() {
            LorlevikInternalLog.d(
                    TAG,
                    "onOpened g: %s, u: %s, pp: %s",
                    groupId,
                    unitId,
                    pricePoint);
            listener.onOpened();
        }

        @Override
        public void onShouldReward() {
            LorlevikInternalLog.d(
                    TAG,
                    "onShouldReward g: %s, u: %s, pp: %s",
                    groupId,
                    unitId,
                    pricePoint);
            listener.onShouldReward();
        }

        @Override
        public void onStarted() {
            LorlevikInternalLog.d(
                    TAG,
                    "onStarted g: %s, u: %s, pp: %s",
                    groupId,
                    unitId,
                    pricePoint);
            listener.onStarted();
        }
    };

    /**
     * The weak activity is replaced first, so a later fetch result is checked against the activity
     * of the most recent load.
     */
    public void load(Activity activity) {
        LorlevikInternalLog.d(
                TAG,
                "load g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        weakActivity = new WeakReference<>(activity);
        List<ResponseProcessor> responseProcessors = new ArrayList<>();
        responseProcessors.add(new DefaultResponseProcessor());
        AdFetcher fetcher = new AdFetcher(
                groupId,
                unitId,
                rvSettings,
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext()),
                adServerClientFactory,
                responseProcessors);
        fetcher.setListener(fetcherListener);
        // The fetch uses the application context, not the activity, so the activity is reached
        // again only through weakActivity when the result arrives.
        fetcher.fetch(targeting, activity.getApplicationContext());
    }

    /**
     * The groupId and unitId parameters of both callbacks shadow the fields and carry the ids the
     * fetcher reports; pricePoint still comes from this starter.
     */
    public final AdFetcher.FetcherListener fetcherListener = new AdFetcher.FetcherListener() {
        @Override
        public void onFailed(String groupId, String unitId, LorlevikErrorCode error, AdvertisingInfo info) {
            LorlevikInternalLog.d(
                    TAG,
                    "onFailed g: %s, u: %s, pp: %s, ec: %s",
                    groupId,
                    unitId,
                    pricePoint,
                    error);
            // Fetch failures reach the caller with the fixed reason "error" and the fetcher's
            // code, and no optimizer is created.
            listener.onFailedToLoad("error", error);
        }

        @Override
        public void onSucceeded(String groupId, String unitId, AdResponse response, AdvertisingInfo info) {
            LorlevikInternalLog.d(
                    TAG,
                    "onSucceeded g: %s, u: %s, pp: %s",
                    groupId,
                    unitId,
                    pricePoint);

            // The activity may have been released while the fetch was in flight; then the response
            // is dropped, a FAILED_WITH_RELEASED_ACTIVITY event is logged with the fetch's ad
            // info, and the caller gets WRONG_CONFIGURATION.
            Activity activity = weakActivity.get();
            if (activity == null) {
                LogEvent e = getNewDefaultBuilder(
                        FullscreenVideoLogEventBuilder.Event.FAILED_WITH_RELEASED_ACTIVITY,
                        info)
                        .build();
                logEventRecorder.addEvent(e);
                listener.onFailedToLoad(
                        "Activity is required to load ads",
                        LorlevikErrorCode.WRONG_CONFIGURATION
                );
                return;
            }

            BidLiftCache cache = BidLiftCache.getInstance(
                    LogEventRecorder.getInstance(activity.getApplicationContext()),
                    LogEventDataProvider.getInstance(activity.getApplicationContext()),
                    rvSettings);
            // The fetch's ad info goes to the cache through setAdInfo2 and again inside the stored
            // entry, which the optimizer reads on load.
            cache.setAdInfo2(info);
            // Storing must come before optimizer.load below, because the optimizer does not
            // receive the response directly and looks it up in BidLiftCache instead.
            cache.store(groupId, unitId, new BidLiftCache.CacheEntry(info, response));

            // A fresh optimizer for each successful fetch, wired to optimizerListener so that its
            // outcomes pass through the relays above.
            optimizer = new BidLiftRewardedVideoOptimizer(
                    groupId,
                    unitId,
                    pricePoint,
                    optimizerListener,
                    rvSettings,
                    activity.getApplicationContext()
            );
            optimizer.load(activity, targeting);
        }
    };

    /**
     * Does nothing and fires no callback until a fetch has produced an optimizer; the Activity
     * check and failure reporting happen in the optimizer.
     */
    public void show(Context context) {
        LorlevikInternalLog.d(
                TAG,
                "show g: %s, u: %s, pp: %s",
                groupId,
                unitId,
                pricePoint);
        if (optimizer != null) {
            optimizer.show(context);
        }
    }

    /**
     * The same events as the optimizer's Listener, except that loading success is named onLoad.
     */
    public interface Listener {
        void onClicked();
        void onClosed();
        void onFailedToLoad(String reason, LorlevikErrorCode error);
        void onFailedToPlay(String reason, LorlevikErrorCode error);
        void onLoad();
        void onOpened();
        void onShouldReward();
        void onStarted();
    }
}
