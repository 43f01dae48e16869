package com.melvodor.nakamap.notification;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.melvodor.nakamap.components.PathRouter;

/**
 * Runs the commands that the notifications send back (click, next/previous shout, delete, read)
 * through the StatusBar components, one at a time, off the main thread.
 */
public class NotificationActionService extends IntentService {

    public NotificationActionService() {
        super("NotificationActionService");
    }

    /**
     * True while no screen of the app is open, so a click must start the root screen first.
     */
    public static boolean isNotStartingApp() {
        return !PathRouter.hasActivePaths();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        new StatusBar(this).handleIntent(intent);
    }
}
