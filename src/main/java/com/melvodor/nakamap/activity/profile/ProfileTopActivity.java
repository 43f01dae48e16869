package com.melvodor.nakamap.activity.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.group.JoinedGroupListActivity;
import com.melvodor.nakamap.activity.group.UserContactListActivity;
import com.melvodor.nakamap.activity.group.UserFollowerListActivity;
import com.melvodor.nakamap.components.ImageLoaderCircleView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.AddFriendUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's profile: icon, name, description; follow or unfollow them; whom they follow, their
 * followers and their groups. One's own profile offers editing instead of following.
 */
public class ProfileTopActivity extends PathRoutedActivity {
    public static final String PATH_PROFILE = "/profile";
    public static final String EXTRA_TARGET_USER = "EXTRA_TARGET_USER";
    public static final String EXTRA_TARGET_USER_UID = "EXTRA_TARGET_USER_UID";
    private static final int MENU_EDIT = 1;

    private UserValue mTargetUser;
    private String mTargetUid;

    public static void startProfile(UserValue me, UserValue target) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_PROFILE);
        bundle.putSerializable(EXTRA_TARGET_USER, target);
        bundle.putString(EXTRA_TARGET_USER_UID, target.getUid());
        PathRouter.startPath(bundle);
    }

    /** Opens one's own profile (me and target are the same account), where it can be edited. */
    public static void startProfileWithEdit(UserValue me, UserValue target) {
        startProfile(me, target);
    }

    public static void startProfile(Context context, String uid) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_PROFILE);
        bundle.putString(EXTRA_TARGET_USER_UID, uid);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_profile_top_activity);
        mTargetUid = getIntent().getStringExtra(EXTRA_TARGET_USER_UID);
        mTargetUser = (UserValue) getIntent().getSerializableExtra(EXTRA_TARGET_USER);
        findViewById(R.id.lobi_profile_top_contacts).setOnClickListener(
                v -> UserContactListActivity.startUserContactList(mTargetUid));
        findViewById(R.id.lobi_profile_top_followers).setOnClickListener(
                v -> UserFollowerListActivity.startUserFollowerList(mTargetUid));
        findViewById(R.id.lobi_profile_top_groups).setOnClickListener(v -> {
            if (mTargetUser != null) {
                JoinedGroupListActivity.startJoinedGroupListActivity(mTargetUser);
            }
        });
        if (mTargetUser != null) {
            bind(mTargetUser);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every return, so a follow or an edit made elsewhere shows.
        loadUser();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private boolean isMe() {
        return TextUtils.equals(mTargetUid, AccountDatastore.getCurrentUser().getUid());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMe()) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.lobi_profile_edit)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            ProfileEditActivity.startProfileEdit();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadUser() {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", mTargetUid);
        API.getUser(params, new LobiAPICallback<APIRes.GetUser>(this, mTargetUser == null) {
            @Override
            public void onResponse(APIRes.GetUser response) {
                super.onResponse(response);
                postToHandler(() -> {
                    mTargetUser = response.user;
                    bind(response.user);
                });
            }
        });
    }

    private void bind(UserValue user) {
        setActionBarTitle(user.getName());
        ((ImageLoaderCircleView) findViewById(R.id.lobi_profile_top_icon)).loadImage(user.getIcon());
        ((TextView) findViewById(R.id.lobi_profile_top_name)).setText(user.getName());
        ((TextView) findViewById(R.id.lobi_profile_top_description)).setText(user.getDescription());
        ((TextView) findViewById(R.id.lobi_profile_top_contacts)).setText(
                getString(R.string.lobi_profile_following_count, user.getFollowingCount()));
        Button follow = findViewById(R.id.lobi_profile_top_follow_button);
        if (isMe()) {
            follow.setVisibility(android.view.View.GONE);
            return;
        }
        final boolean isFollowing = AccountUtils.isFollowing(user);
        follow.setVisibility(android.view.View.VISIBLE);
        follow.setSelected(isFollowing);
        follow.setText(isFollowing ? R.string.lobi_following : R.string.lobi_follow);
        follow.setOnClickListener(v -> AddFriendUtil.postUpdateFollowState(!isFollowing, this, user.getUid(), follow,
                following -> loadUser(), true));
    }
}
