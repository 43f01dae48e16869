package com.melvodor.nakamap.activity.game.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.game.SearchGameActivity;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A new game profile (path "/game_profile_create"): the game chosen in the game search, the text,
 * and capture images from the gallery, which are sent once the profile is saved.
 */
public class GameProfileCreateActivity extends GameProfileEditActivity {

    private static final int REQUEST_GAME = 2;

    private final List<File> mPending = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGame.setText(R.string.lobi_select_group_game_title);
        mGame.setOnClickListener(v -> SearchGameActivity.startSearchWithActivityResult(this, REQUEST_GAME));
    }

    @Override
    protected void addImage(File file) {
        mPending.add(file);
        showPending();
    }

    @Override
    protected void removeImage(int index) {
        mPending.remove(index);
        showPending();
    }

    private void showPending() {
        List<String> paths = new ArrayList<>();
        for (File file : mPending) paths.add(file.getPath());
        showImages(paths);
    }

    /** Sends the pending images one after another, then closes. */
    @Override
    protected void onSaved() {
        if (mPending.isEmpty()) {
            finish();
            return;
        }
        Map<String, String> params = params();
        params.put("image", mPending.remove(0).getPath());
        API.postMeGameStatusImages(params, new LobiAPICallback<APIRes.PostMeGameStatusImages>(this, true) {
            @Override
            public void onResponse(APIRes.PostMeGameStatusImages response) {
                super.onResponse(response);
                postToHandler(() -> onSaved());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GAME && resultCode == RESULT_OK) {
            GameValue game = (GameValue) data.getSerializableExtra(SearchGameActivity.EXTRAS_KEY_RESULT_GAME_VALUE);
            mGameUid = game.getUid();
            mGame.setText(game.getName());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(R.string.lobi_game_profile_create);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.removeItem(MENU_DELETE);
        return true;
    }
}
