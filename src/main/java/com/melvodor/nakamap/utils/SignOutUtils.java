package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.datastore.RemoveLevel;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.components.PathRouter;

import java.util.List;

/**
 * Signing out, switching accounts and restarting the app from the splash screen.
 */
public class SignOutUtils {
    /**
     * The services that run for the signed-in user.
     */
    private static final String[] USER_SERVICES = {
            "com.melvodor.nakamap.voice.VoiceChatService",
            "com.melvodor.nakamap.live.LiveStreamService",
    };
    private static final String SIGNED_OUT = "SIGNED_OUT";

    /**
     * Forgets the signed-in accounts (as much as the level says) and that startup ran, so the next
     * screen goes through the splash screen again.
     */
    public static void resetLoginData(Context context, RemoveLevel level) {
        AccountRepository.signOut(level);
        Nakamap.resetStartupFlag();
    }

    public static void stopServices(Context context) {
        for (String service : USER_SERVICES) {
            context.stopService(new Intent().setComponent(new ComponentName(context, service)));
        }
    }

    /**
     * Starts the app again from the splash screen, which sets the endpoint up again.
     */
    public static void restartApplication(Context context) {
        Nakamap.resetStartupFlag();
        PathRouter.removeAllThePaths();
        Intent intent = new Intent(context, Nakamap.class);
        intent.putExtra(Nakamap.EXTRAS_IS_RESTART, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void signOutAndRestart(Activity activity) {
        signOutAndRestart(activity, AccountDatastore.getDefaultUsers());
    }

    /**
     * Signs these accounts out of the phone; its other accounts stay, the first of them the main
     * one. The server still lists the signed-out ones for the phone, so startup leaves them out
     * until they sign in again.
     */
    public static void signOutAndRestart(Activity activity, List<UserValue> accounts) {
        final List<UserValue> others = AccountDatastore.getDefaultUsers();
        others.removeAll(accounts);
        for (UserValue account : accounts) {
            setSignedOut(account, true);
        }
        stopServices(activity);
        resetLoginData(activity, RemoveLevel.SWITCH_ACCOUNT);
        UserValue.setMainUid(others);
        AccountDatastore.setUsers(others);
        restartApplication(activity);
    }

    public static boolean isSignedOut(UserValue user) {
        return AccountDatastore.getKKValue(SIGNED_OUT, user.getUid(), false);
    }

    public static void setSignedOut(UserValue user, boolean signedOut) {
        AccountDatastore.setKKValue(SIGNED_OUT, user.getUid(), signedOut ? true : null);
    }
}
