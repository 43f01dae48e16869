/*
 * The game top starts either with a full GameValue, which lets onCreate set the title at once, or
 * with only a uid. onCreate attaches the fragment with commitNow. Each time the fragment calls
 * onResumeFragment, loadGame fetches the game again by the uid in the intent. On success it stores
 * the game and grantedGift before telling the fragment. The fragment then reads those values back
 * through getGameValue and getGrantedGift. On error it calls the fragment's failure method.
 */
package com.melvodor.nakamap.activity.game;

import android.os.Bundle;
import android.view.MenuItem;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.fragments.games.GameTopGroupsFragment;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A game's top: its name, and its public groups (GameTopGroupsFragment). Started with the game, or
 * with its uid alone (a link), when the game is fetched first.
 */
public class GameTopActivity extends PathRoutedActivity implements GameTopGroupsFragment.GameTopFragmentListener {
    public static final String PATH_GAME_TOP = "/game_top";
    public static final String EXTRA_GAME_VALUE = "EXTRA_GAME_VALUE";
    public static final String EXTRA_GAME_UID = "EXTRA_GAME_UID";

    private GameValue mGameValue;
    /**
     * This is 0 until the first successful loadGame.
     */
    private int mGrantedGift;
    private GameTopGroupsFragment mFragment;

    public static void startGameTop(GameValue gameValue) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_GAME_TOP);
        bundle.putSerializable(EXTRA_GAME_VALUE, gameValue);
        // The uid is stored even alongside the full game, because onResumeFragment always reloads
        // by uid.
        bundle.putString(EXTRA_GAME_UID, gameValue.getUid());
        PathRouter.startPath(bundle);
    }

    /** isClearTop: game tops opened before are closed first (a link opens one afresh). */
    public static void startGameTopWithGameUid(String gameUid, boolean isClearTop) {
        if (isClearTop) {
            // This runs before startPath, so the new screen starts only after the removal.
            PathRouter.removePathsGreaterThanOrEqualTo(PATH_GAME_TOP);
        }
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_GAME_TOP);
        bundle.putString(EXTRA_GAME_UID, gameUid);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_game_top_activity);
        // This is null when the top was started with only a uid, so the title waits for loadGame.
        mGameValue = (GameValue) getIntent().getSerializableExtra(EXTRA_GAME_VALUE);
        mFragment = GameTopGroupsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.lobi_game_top_container, mFragment).commitNow();
        if (mGameValue != null) {
            setActionBarTitle(mGameValue.getName());
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The game's detail (and whether the user was granted its gift); then the fragment shows its groups afresh, or not-found. */
    private void loadGame(String gameUid) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", gameUid);
        // The flag passed is true only while no game is held, which is on a uid-only start before
        // its first success. Once a game is held, reloads pass false.
        API.getGame(params, new LobiAPICallback<APIRes.GetGame>(this, mGameValue == null) {
            @Override
            public void onResponse(APIRes.GetGame response) {
                super.onResponse(response);
                postToHandler(() -> {
                    // Both fields are set before onGetGameDetailSuccess, so the fragment's
                    // getGameValue and getGrantedGift calls return the new values.
                    mGameValue = response.game;
                    mGrantedGift = response.grantedGift;
                    setActionBarTitle(mGameValue.getName());
                    mFragment.onGetGameDetailSuccess();
                });
            }

            @Override
            protected void onPostError() {
                // On error, mGameValue keeps its previous value, or stays null.
                postToHandler(mFragment::onGetGameDetailFailure);
            }
        });
    }

    @Override
    public GameValue getGameValue() {
        return mGameValue;
    }

    @Override
    public int getGrantedGift() {
        return mGrantedGift;
    }

    @Override
    public void onLoadGroupList() {
    }

    /** The game and its groups are fetched again on every return to the screen. */
    @Override
    public void onResumeFragment() {
        // If the uid extra is missing, the request is sent with a null "uid".
        loadGame(getIntent().getStringExtra(EXTRA_GAME_UID));
    }
}
