package com.melvodor.nakamap.activity.setting;

import com.melvodor.libnakamap.datastore.AccountDatastore;

/**
 * The server the app talks to (0 production, 1 staging, 2 test, 3 to 7 the dev servers), kept
 * with the app's settings.
 */
public class Settings {
    private static final String CATEGORY = "SETTINGS";
    private static final String KEY_SERVER = "SERVER";

    public static int getServerSetting() {
        return AccountDatastore.getKKValue(CATEGORY, KEY_SERVER, 0);
    }

    public static void setServerSetting(int server) {
        AccountDatastore.setKKValue(CATEGORY, KEY_SERVER, server);
    }
}
