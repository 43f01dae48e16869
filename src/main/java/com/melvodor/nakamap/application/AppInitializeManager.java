package com.melvodor.nakamap.application;

import android.app.Application;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.GoogleAdIdRegister;
import com.melvodor.libnakamap.net.endpoint.EndpointDef;
import com.melvodor.nakamap.activity.setting.Settings;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.notification.NotificationChannelRegister;
import com.melvodor.nakamap.router.PathRouterConfig;
import com.melvodor.nakamap.utils.AnalyticsUtil;

import timber.log.Timber;

/**
 * The set-up the process needs before any screen runs.
 */
public class AppInitializeManager {

    /**
     * forceProduction: talk to the production server whatever the server setting says.
     */
    public static void initForApplicationCreate(Application application, boolean forceProduction) {
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        AccountDatastore.init(application);
        TransactionDatastore.init(application);
        GoogleAdIdRegister.getInstance().init(application);
        initHttpEndpoint(application, forceProduction);
        PathRouter.init(application, PathRouterConfig.getConfig());
        AnalyticsUtil.init(((NakamapApplication) application).getTracker(NakamapApplication.TrackerName.APP_TRACKER));
        NotificationChannelRegister.createNecessaryChannels(application);
    }

    /**
     * Points the API at the server the setting names; run again after the setting changed.
     */
    public static void initHttpEndpoint(Application application, boolean forceProduction) {
        API.setEndpoint(EndpointDef.get(forceProduction ? 0 : Settings.getServerSetting()));
    }
}
