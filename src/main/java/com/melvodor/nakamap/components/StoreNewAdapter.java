package com.melvodor.nakamap.components;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.value.StampStoreValue;
import com.melvodor.nakamap.R;

/** Rows of the store's "new" tab: unseen stamps carry a new mark. */
public class StoreNewAdapter extends StoreAdapter {

    public StoreNewAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected void bindLabel(TextView label, int position, StampStoreValue item) {
        label.setText(R.string.lobi_stamp_store_new_mark);
        label.setVisibility(isUnseen(item) ? View.VISIBLE : View.GONE);
    }
}
