package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.melvodor.nakamap.R;

/** Modal spinner with a message. */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lobi_custom_progress_dialog);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.lobi_custom_progress_dialog_message)).setText(message);
    }
}
