/*
 * Shows an alert offering the system notification settings when a group tied to a game is opened
 * while the app's notifications are off. A per-game flag in AccountDatastore is set before the
 * dialog appears. So each game uid gets the offer at most once, even when it is cancelled.
 */
package com.melvodor.nakamap.components;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.utils.SettingUtil;

/**
 * Offers, once per game, to turn the app's notifications on when a game's group is opened while
 * they are off.
 */
public class StampAffiliateUtil {
    private static final String KK_SHOWED_NOTIFICATION_SET_GAME = "SHOWED_NOTIFICATION_SET_GAME";

    public static void showNotificationSetGameDialogIfNeeded(Context context, GroupValue group) {
        // The dialog and the settings launch both need a live Activity.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || group == null) {
            return;
        }
        final GameValue game = group.getGameValue();
        // Skipped when there is no game or game uid to key the flag on, when notifications are
        // already on, or when this game was offered before.
        if (game == null || TextUtils.isEmpty(game.getUid())
                || NotificationManagerCompat.from(context).areNotificationsEnabled()
                || AccountDatastore.getKKValue(KK_SHOWED_NOTIFICATION_SET_GAME, game.getUid(), false)) {
            return;
        }
        // Written first: the flag stays set whether the user opens settings or cancels.
        AccountDatastore.setKKValue(KK_SHOWED_NOTIFICATION_SET_GAME, game.getUid(), true);
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.lobi_notification_set_game_message, game.getName()))
                .setPositiveButton(R.string.lobi_notification_set_game_settings,
                        (dialog, which) -> SettingUtil.startSystemApplicationNotificationSettings((Activity) context))
                .setNegativeButton(R.string.lobi_cancel, null)
                .show();
    }
}
