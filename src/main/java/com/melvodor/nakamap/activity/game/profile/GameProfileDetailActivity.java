package com.melvodor.nakamap.activity.game.profile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.AssetValue;
import com.melvodor.libnakamap.value.GameStatusValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.gameprofile.GameProfileCapturePreviewActivity;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.melvodor.nakamap.activity.game.profile.GameProfileListActivity.EXTRA_GAME_UID;
import static com.melvodor.nakamap.activity.game.profile.GameProfileListActivity.EXTRA_USER_UID;

/**
 * One user's profile for one game (path "/game_profile_detail", the user and the game in the
 * extras of {@link GameProfileListActivity}) with its capture images; a tap on an image opens its
 * preview, and one's own profile offers edit.
 */
public class GameProfileDetailActivity extends PathRoutedActivity {

    private static final int MENU_EDIT = 1;

    /** Shows the images (their URLs) in the strip; a tap goes to the listener, the view's tag being its index. */
    static void showImages(LinearLayout strip, List<String> urls, View.OnClickListener onTap) {
        strip.removeAllViews();
        int size = (int) (96 * strip.getResources().getDisplayMetrics().density);
        for (int i = 0; i < urls.size(); i++) {
            ImageLoaderView image = new ImageLoaderView(strip.getContext());
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setTag(i);
            image.setContentDescription(strip.getContext().getString(R.string.lobi_game_profile_capture_image, i + 1));
            image.setOnClickListener(onTap);
            strip.addView(image);
            image.loadImage(urls.get(i));
        }
    }

    static List<String> urls(GameStatusValue status) {
        List<String> urls = new ArrayList<>();
        for (AssetValue image : status.getImages()) urls.add(image.getUrl());
        return urls;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_game_profile_detail_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("game_uid", getIntent().getStringExtra(EXTRA_GAME_UID));
        LobiAPICallback<APIRes.GetGameStatus> callback = new LobiAPICallback<APIRes.GetGameStatus>(this) {
            @Override
            public void onResponse(APIRes.GetGameStatus response) {
                super.onResponse(response);
                postToHandler(() -> show(response.status));
            }
        };
        if (GameProfileListActivity.isOwn(this)) {
            API.getMeGameStatus(params, callback);
        } else {
            params.put("user_uid", getIntent().getStringExtra(EXTRA_USER_UID));
            API.getUserGameStatus(params, callback);
        }
    }

    private void show(GameStatusValue status) {
        ((TextView) findViewById(R.id.lobi_game_profile_game)).setText(status.getGame().getName());
        ((TextView) findViewById(R.id.lobi_game_profile_description)).setText(status.getDescription());
        List<String> urls = urls(status);
        showImages(findViewById(R.id.lobi_game_profile_images), urls, v -> {
            Bundle bundle = new Bundle();
            bundle.putString("path", "/game_profile_capture_preview");
            bundle.putString(GameProfileCapturePreviewActivity.EXTRA_IMAGE_URL, ImageLoaderView.getRawUrl(urls.get((int) v.getTag())));
            PathRouter.startPath(bundle);
        });
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.lobi_game_profile_detail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (GameProfileListActivity.isOwn(this)) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.lobi_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            GameProfileListActivity.startPath("/game_profile_edit", null, getIntent().getStringExtra(EXTRA_GAME_UID));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
