package com.melvodor.nakamap.utils;

import android.content.Context;
import android.text.SpannableString;

/**
 * Text with the app's emoticons drawn as images. The app ships no emoticon set (emoji are drawn
 * by the system font), so the text comes back as it is, ready for spans.
 */
public class EmoticonUtil {

    public static CharSequence getEmoticonSpannedText(Context context, CharSequence text) {
        return text == null ? null : new SpannableString(text);
    }
}
