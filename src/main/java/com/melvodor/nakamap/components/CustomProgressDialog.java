package com.melvodor.nakamap.components;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's plain progress dialog (a spinner with a message).
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }
}
