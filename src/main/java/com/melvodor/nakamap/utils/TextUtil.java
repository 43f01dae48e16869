package com.melvodor.nakamap.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;

/**
 * Text helpers that take null.
 */
public class TextUtil {

    public static int length(CharSequence text) {
        return text == null ? 0 : text.length();
    }

    /**
     * The text with the first occurrence of linkText made clickable.
     */
    public static SpannableStringBuilder getClickableText(String text, String linkText, ClickableSpan span) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        final int start = text.indexOf(linkText);
        if (start >= 0) {
            builder.setSpan(span, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
