package com.melvodor.nakamap.components;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.value.StampStoreValue;

/** Rows of the store's ranking tab: each row shows its rank. */
public class StoreRankingAdapter extends StoreAdapter {

    public StoreRankingAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected void bindLabel(TextView label, int position, StampStoreValue item) {
        label.setText(String.valueOf(position + 1));
        label.setVisibility(View.VISIBLE);
    }
}
