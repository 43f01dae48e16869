package com.melvodor.nakamap.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.melvodor.nakamap.R;

/**
 * The notification sounds the user can choose (R.array.lobi_notification_sound_ids): "default"
 * is the system's notification sound, "nakamap" the app's own.
 */
public class NotificationSoundUtil {
    public static final String SOUND_ID_DEFAULT = "default";
    public static final String SOUND_ID_NAKAMAP = "nakamap";

    private static Ringtone sPlaying;

    /**
     * Null for the default sound (the notification then uses the system's), and for an unknown id.
     */
    public static Uri getUri(Context context, String soundId) {
        if (SOUND_ID_NAKAMAP.equals(soundId)) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.getPackageName())
                    .appendPath(String.valueOf(R.raw.lobi_notification_sound))
                    .build();
        }
        return null;
    }

    /**
     * Plays the sound once; with stopPrevious, a sound still playing from an earlier call stops
     * first.
     */
    public static synchronized void playSound(Context context, String soundId, boolean stopPrevious) {
        if (stopPrevious && sPlaying != null) {
            sPlaying.stop();
        }
        Uri uri = getUri(context, soundId);
        sPlaying = RingtoneManager.getRingtone(context, uri != null ? uri : Settings.System.DEFAULT_NOTIFICATION_URI);
        if (sPlaying != null) {
            sPlaying.play();
        }
    }
}
