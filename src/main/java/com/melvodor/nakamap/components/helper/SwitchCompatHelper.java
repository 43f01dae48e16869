package com.melvodor.nakamap.components.helper;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

/** Lets a tap anywhere on a settings row toggle the row's switch. */
public final class SwitchCompatHelper {

    private SwitchCompatHelper() {
    }

    public static void linkClickEvent(View row, final SwitchCompat switchCompat) {
        row.setOnClickListener(v -> {
            if (switchCompat.isEnabled()) {
                switchCompat.toggle();
            }
        });
    }
}
