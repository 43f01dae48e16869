package com.melvodor.nakamap.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The notification sounds a user can choose (R.array.lobi_notification_sound_ids); each id is the
 * name of a raw resource. An id the app has no sound for plays the system's default.
 */
public class NotificationSoundUtil {

    public static Uri getUri(Context context, String soundId) {
        if (soundId == null) {
            return null;
        }
        final int resId = context.getResources().getIdentifier(soundId, "raw", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    /**
     * A preview of the sound; with useDefault, an unknown id plays the default notification sound.
     */
    public static void playSound(Context context, String soundId, boolean useDefault) {
        Uri uri = getUri(context, soundId);
        if (uri == null && useDefault) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (uri == null) {
            return;
        }
        final Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
