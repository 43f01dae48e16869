/*
 * Title view that turns a template into styled text. setupNotificationTitle goes through the
 * replace items in order, swaps every occurrence of each item's key for its label, and makes each
 * inserted label bold before showing the result.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvodor.libnakamap.value.NotificationTitleReplaceItemValue;

import java.util.List;

/**
 * A notification's title: its template with each item's key replaced by the item's label, in bold.
 */
public class NotificationTitleTextView extends AppCompatTextView {

    public NotificationTitleTextView(Context context) {
        super(context);
    }

    public NotificationTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupNotificationTitle(Context context, String template, List<NotificationTitleReplaceItemValue> items) {
        final SpannableStringBuilder title = new SpannableStringBuilder(template);
        if (items != null) {
            for (NotificationTitleReplaceItemValue item : items) {
                // Null or empty keys are skipped, because an empty key would match at every
                // position.
                if (item.getKey() == null || item.getKey().isEmpty()) {
                    continue;
                }
                // A null label removes the key from the text.
                final String label = item.getLabel() == null ? "" : item.getLabel();
                // Each search covers the whole current text, so a later item's key is also found
                // inside labels inserted earlier.
                int start = title.toString().indexOf(item.getKey());
                while (start >= 0) {
                    title.replace(start, start + item.getKey().length(), label);
                    if (!label.isEmpty()) {
                        // EXCLUSIVE_EXCLUSIVE keeps the bold from spreading onto text that later
                        // replacements insert right at its edges. An empty label gets no span.
                        title.setSpan(new StyleSpan(Typeface.BOLD), start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The search resumes after the inserted label, so a label containing its own
                    // key is not replaced again. For key {u} with label {u}x, a match at 0 resumes
                    // the search at 4.
                    start = title.toString().indexOf(item.getKey(), start + label.length());
                }
            }
        }
        setText(title);
    }
}
