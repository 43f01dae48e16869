/*
 * Binds each found user to a row view that shows their icon and name, reusing recycled views. A
 * tap first tells the listener held by SearchListAdapter, if one is set, and then opens the user's
 * profile. Rows come from getItem, so the list shown is whatever displayItems last put in.
 */
package com.melvodor.nakamap.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.profile.ProfileTopActivity;
import com.melvodor.nakamap.components.ImageLoaderView;

/**
 * Users found by a search: icon and name; a tap opens the user's profile.
 */
public class UserCardListAdapter extends SearchListAdapter<UserContactValue> {

    /** The list kind handed to OnSearchItemSelectedListener. */
    public static final int SEARCH_ITEM_ID = 0;

    private final Context mContext;

    /**
     * The one context serves both for inflating rows and for starting the profile screen.
     */
    public UserCardListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params and leaves adding it to the list view.
            view = LayoutInflater.from(mContext).inflate(R.layout.lobi_user_list_item, parent, false);
        }
        final UserContactValue user = getItem(position);
        ((ImageLoaderView) view.findViewById(R.id.lobi_user_list_item_icon)).loadImage(user.getIcon());
        ((TextView) view.findViewById(R.id.lobi_user_list_item_name)).setText(user.getName());
        // The listener is set again on every bind and replaces the old one, so a recycled row
        // opens the profile of the user now shown in it.
        view.setOnClickListener(v -> {
            OnSearchItemSelectedListener listener = getOnSearchItemSelectedListener();
            if (listener != null) {
                listener.onSearchItemSelected(v, position, SEARCH_ITEM_ID, user);
            }
            // The profile opens whether or not a listener is set.
            ProfileTopActivity.startProfile(mContext, user.getUid());
        });
        return view;
    }
}
