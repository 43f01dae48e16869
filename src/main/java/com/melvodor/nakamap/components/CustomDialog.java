/*
 * Wraps a Dialog around the lobi_custom_dialog layout. The platform title bar is turned off, and
 * the layout's own title view and content container take its place. The caller's content view is
 * added to the container in the constructor. setTitle, showTitle and hideTitle work on the
 * layout's title area. MultiLineWithCheckboxAdapter fills list rows of a label and a checked flag
 * for such content.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.melvodor.nakamap.R;

import org.apache.commons.lang3.tuple.Pair;

import java.util.List;

/**
 * The app's dialog: a title area above any content view.
 */
public class CustomDialog extends Dialog {

    /**
     * Rows of a label and whether it is checked; the caller changes the list and tells the
     * adapter.
     */
    public static class MultiLineWithCheckboxAdapter extends BaseAdapter {
        private final Context mContext;
        /**
         * The caller's list is kept as it is given; its changes show after notifyDataSetChanged.
         */
        private final List<Pair<String, Boolean>> mItems;

        public MultiLineWithCheckboxAdapter(Context context, List<Pair<String, Boolean>> items) {
            mContext = context;
            mItems = items;
        }

        public List<Pair<String, Boolean>> getItems() {
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Pair<String, Boolean> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The platform single-choice row is a CheckedTextView, so the cast holds for both
            // fresh and recycled rows.
            final CheckedTextView view = convertView != null ? (CheckedTextView) convertView
                    : (CheckedTextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            view.setText(getItem(position).getLeft());
            // The check is set on every bind, so a recycled row does not keep an old state.
            view.setChecked(getItem(position).getRight());
            return view;
        }
    }

    private final TextView mTitleView;

    public CustomDialog(Context context, View content) {
        super(context);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lobi_custom_dialog);
        mTitleView = findViewById(R.id.lobi_custom_dialog_title);
        ((ViewGroup) findViewById(R.id.lobi_custom_dialog_content)).addView(content);
    }

    /**
     * Writes into the layout's title view, because the window's own title is turned off.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void showTitle() {
        // Shows or hides the whole title area, not only its text.
        findViewById(R.id.lobi_custom_dialog_title_area).setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        findViewById(R.id.lobi_custom_dialog_title_area).setVisibility(View.GONE);
    }
}
