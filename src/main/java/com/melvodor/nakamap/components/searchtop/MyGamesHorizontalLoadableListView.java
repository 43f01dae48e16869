package com.melvodor.nakamap.components.searchtop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.HorizontalLoadableListView;
import com.melvodor.nakamap.mygame.MyGameSettingActivity;

/**
 * The strip of my games on the search tab. Once the last page is in, an edit button at its end
 * opens the my-game settings.
 */
public class MyGamesHorizontalLoadableListView extends HorizontalLoadableListView {

    private View mEditButton;

    public MyGamesHorizontalLoadableListView(Context context) {
        super(context);
    }

    public MyGamesHorizontalLoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showEditButton() {
        if (mEditButton != null) {
            return;
        }
        mEditButton = LayoutInflater.from(getContext()).inflate(R.layout.lobi_search_top_my_game_edit_button, this, false);
        mEditButton.setOnClickListener(v -> MyGameSettingActivity.start(getContext()));
        addFooterView(mEditButton);
    }
}
