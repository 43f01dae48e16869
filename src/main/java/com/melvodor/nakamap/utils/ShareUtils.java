/*
 * Builds plain-text send intents and opens them through the system chooser. One overload first
 * logs an event built from a ShareTracking. The URL helpers build the web addresses of group
 * chats, voice chats and lives.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;
import android.content.Intent;

import com.melvodor.libnakamap.net.LobiUrlFactory;

/**
 * Sharing a page with another app through the system's chooser.
 */
public class ShareUtils {

    public static void showShareSelectDialog(Context context, String title, String url) {
        // With a title the shared text is the title, a space, then the url; with a null title it
        // is the url alone.
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title == null ? url : title + " " + url);
        // The title also heads the chooser dialog.
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void showShareSelectDialog(Context context, String title, String url, ShareTracking tracking) {
        // The event is logged before the chooser opens, e.g. place CHAT in a private group gives
        // share_chat_private.
        AnalyticsUtil.sendIrregularEvent("share_" + tracking.getPlaceType().name().toLowerCase() + "_" + (tracking.isPublicGroup() ? "public" : "private"));
        showShareSelectDialog(context, title, url);
    }

    /** Shares a text that already holds the url. */
    public static void shareToOther(Context context, String text, String url) {
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Here the url only titles the chooser and is not added to the text.
        context.startActivity(Intent.createChooser(intent, url));
    }

    public static String getChatShareUrl(String groupUid, String chatId) {
        return LobiUrlFactory.createWebUri("/group/" + groupUid + "/chat/" + chatId);
    }

    public static String getVoiceChatShareUrl(String groupUid, String chatId) {
        return LobiUrlFactory.createWebUri("/group/" + groupUid + "/chat_voice/" + chatId);
    }

    public static String getLiveShareUrl(String groupUid, String chatId) {
        return LobiUrlFactory.createWebUri("/group/" + groupUid + "/live/" + chatId);
    }
}
