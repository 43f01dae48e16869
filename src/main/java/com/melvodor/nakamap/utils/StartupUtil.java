package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the startup API's answer leaves behind: the signed-in users and their tokens, and the flag
 * that the screens check before they run.
 */
public class StartupUtil {

    private static boolean sIsCallStartup = false;

    /**
     * Stores the accounts of the answer, its user (signed in again) the main one first, less those
     * signed out on this phone. False when it holds no user, and nothing can go on.
     */
    public static boolean onStartup(Activity activity, APIRes.GetStartup response) {
        if (response.user == null) {
            return false;
        }
        SignOutUtils.setSignedOut(response.user, false);
        final List<UserValue> users = new ArrayList<>();
        for (UserValue user : response.users.isEmpty() ? Collections.singletonList(response.user) : response.users) {
            if (!SignOutUtils.isSignedOut(user)) {
                users.add(user);
            }
        }
        UserValue.setMainUid(users);
        AccountDatastore.setUsers(users);
        AccountDatastore.setKKValue("UPDATE_AT", "GET_STARTUP", System.currentTimeMillis());
        TransactionDatastore.setKKValue("AD_VERSION", "LAST_FETCHED_AT", System.currentTimeMillis() / 1000);
        sIsCallStartup = true;
        return true;
    }

    /**
     * Goes on with the users stored by an earlier startup, when the API can't be reached or the
     * process was restarted. False when no signed-in user is stored.
     */
    public static boolean restoreFromCache() {
        final UserValue user = AccountDatastore.getDefaultUser();
        if (user == null || TextUtils.isEmpty(user.getToken())) {
            return false;
        }
        sIsCallStartup = true;
        return true;
    }

    public static boolean isCallStartup() {
        return sIsCallStartup;
    }

    /**
     * A sign-in through a service made this user the current one. bindClientId names the app that
     * asked for the sign-in, or is null.
     */
    public static void onLogin(String service, UserValue user, String bindClientId) {
        AccountDatastore.setCurrentUser(user);
        AccountDatastore.setKKValue("LOGIN", "SERVICE", service);
        TransactionDatastore.setKKValue("SIGNUP", "LAST_SIGNUP", System.currentTimeMillis());
        AnalyticsUtil.sendIrregularEvent("[LOGIN] " + service);
    }
}
