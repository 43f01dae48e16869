/*
 * Reads and writes the user's push settings through the me-settings-notifications API.
 * checkIsReceivePushNotification fetches the settings and reduces them with isOn to the "all"
 * flag. requestMigrateShoutSettingToServer posts a shout flag stored in AccountDatastore and
 * clears it once the server reports success.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostMeSettingsNotificationsParamsBuilder;
import com.melvodor.libnakamap.value.NotificationSettingsValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.model.ApiNoopCallback;

import java.util.List;

/**
 * The user's push settings as the server keeps them.
 */
public class PushNotificationHelper {
    private static final String KEY_ALL = "all";
    private static final String KEY_SHOUT = "shout";
    private static final String KK_CATEGORY = "PUSH_NOTIFICATION";
    /**
     * The user's uid is appended to this prefix, so each account on the device has its own key.
     */
    private static final String KK_SHOUT = "SHOUT_";

    public interface OnCheckReceivePushNotification {
        void onCheck(boolean isOn);
    }

    /**
     * Asks the server whether pushes are on at all ("all"); answers on the API's thread. A failed
     * request answers nothing.
     */
    public static void checkIsReceivePushNotification(Context context, UserValue user, OnCheckReceivePushNotification callback) {
        API.getMeSettingsNotifications(DefaultRequestParamsBuilder.of(user).build(),
                new ApiNoopCallback<APIRes.GetMeSettingsNotifications>() {
                    @Override
                    public void onResponse(APIRes.GetMeSettingsNotifications response) {
                        // The callback is called without a null check, so callers must pass one.
                        callback.onCheck(isOn(response.settings, KEY_ALL));
                    }
                });
    }

    /**
     * A key missing from the settings counts as on.
     */
    static boolean isOn(List<NotificationSettingsValue> settings, String key) {
        // Null or empty settings mean on.
        if (settings == null || settings.isEmpty()) {
            return true;
        }
        // Only the first settings entry is looked at; any later entries are ignored.
        for (NotificationSettingsValue.SettingValue value : settings.get(0).getSettings()) {
            if (key.equals(value.getKey())) {
                // The first matching key decides: a push value of 1 is on, and any other value is
                // off. For example, "all" with push 0 gives false.
                return value.getPush() == 1;
            }
        }
        return true;
    }

    /**
     * A shout setting kept on the device (per user) is sent to the server once, then forgotten.
     */
    public static void requestMigrateShoutSettingToServer(Context context, UserValue user) {
        if (user == null) {
            return;
        }
        final String key = KK_SHOUT + user.getUid();
        // A null default separates nothing to migrate from a stored false.
        final Boolean shout = AccountDatastore.getKKValue(KK_CATEGORY, key, null);
        if (shout == null) {
            return;
        }
        API.postMeSettingsNotifications(PostMeSettingsNotificationsParamsBuilder.of(user, KEY_SHOUT, shout).build(),
                new ApiNoopCallback<APIRes.Success>() {
                    @Override
                    public void onResponse(APIRes.Success response) {
                        // Only a success response clears the value; otherwise it stays and the
                        // next call sends it again. Clearing sets it to null, which the check
                        // above treats as nothing to send.
                        if (response.success) {
                            AccountDatastore.setKKValue(KK_CATEGORY, key, null);
                        }
                    }
                });
    }
}
