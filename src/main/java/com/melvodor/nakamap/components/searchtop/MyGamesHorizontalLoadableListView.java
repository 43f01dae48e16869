package com.melvodor.nakamap.components.searchtop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.HorizontalLoadableListView;
import com.melvodor.nakamap.mygame.MyGameSettingActivity;

/** The user's games on the search top, ending with a button that edits the list. */
public class MyGamesHorizontalLoadableListView extends HorizontalLoadableListView {

    private View mEditButton;

    public MyGamesHorizontalLoadableListView(Context context) {
        this(context, null);
    }

    public MyGamesHorizontalLoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showEditButton() {
        if (mEditButton != null) {
            return;
        }
        mEditButton = LayoutInflater.from(getContext()).inflate(R.layout.lobi_my_games_edit_button, this, false);
        mEditButton.setOnClickListener(v -> MyGameSettingActivity.start(v.getContext()));
        addFooterView(mEditButton);
    }
}
