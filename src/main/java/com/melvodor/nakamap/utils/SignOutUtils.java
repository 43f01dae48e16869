package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.datastore.RemoveLevel;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.components.PathRouter;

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
        stopServices(activity);
        resetLoginData(activity, RemoveLevel.SWITCH_ACCOUNT);
        restartApplication(activity);
    }
}
