package com.melvodor.nakamap.activity.game.profile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.GameStatusValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.game.GameDataAdapter;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's game profiles, one row a game (path "/game_profile_list", the user in
 * {@link #EXTRA_USER_UID}, none for one's own); a tap opens the profile, and one's own list offers
 * a new one.
 */
public class GameProfileListActivity extends PathRoutedActivity {

    public static final String EXTRA_USER_UID = "EXTRA_USER_UID";
    public static final String EXTRA_GAME_UID = "EXTRA_GAME_UID";
    private static final int MENU_CREATE = 1;

    private GameDataAdapter mAdapter;

    /** Opens the game-profile screen of the path for the user (null: oneself) and the game. */
    public static void startPath(String path, String userUid, String gameUid) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString(EXTRA_USER_UID, userUid);
        bundle.putString(EXTRA_GAME_UID, gameUid);
        PathRouter.startPath(bundle);
    }

    /** Whether the screen shows one's own profiles: no user given, or oneself. */
    static boolean isOwn(PathRoutedActivity activity) {
        String user = activity.getIntent().getStringExtra(EXTRA_USER_UID);
        return user == null || user.equals(AccountDatastore.getCurrentUser().getUid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_user_list_activity);
        mAdapter = new GameDataAdapter(this);
        ListView listView = findViewById(R.id.lobi_user_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> startPath("/game_profile_detail",
                getIntent().getStringExtra(EXTRA_USER_UID), mAdapter.getItem(position).getUid()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        LobiAPICallback<APIRes.GetGameStatuses> callback = new LobiAPICallback<APIRes.GetGameStatuses>(this) {
            @Override
            public void onResponse(APIRes.GetGameStatuses response) {
                super.onResponse(response);
                List<GameValue> games = new ArrayList<>();
                for (GameStatusValue status : response.statuses) games.add(status.getGame());
                postToHandler(() -> mAdapter.displayGames(games));
            }
        };
        if (isOwn(this)) {
            API.getMeGameStatuses(params, callback);
        } else {
            params.put("uid", getIntent().getStringExtra(EXTRA_USER_UID));
            API.getUserGameStatuses(params, callback);
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.lobi_game_profile_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isOwn(this)) {
            menu.add(Menu.NONE, MENU_CREATE, Menu.NONE, R.string.lobi_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CREATE) {
            startPath("/game_profile_create", null, null);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
