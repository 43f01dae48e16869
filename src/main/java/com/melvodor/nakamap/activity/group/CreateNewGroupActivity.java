/*
 * Hosts the group-creation flow reached through the router path "/create_group". The static
 * starters put the path and optional extras in a Bundle and hand it to PathRouter. onCreate reads
 * those extras: a group-type extra opens the settings fragment directly; without one it shows the
 * chooser. The chooser reports back through onChooseGroupType, which opens settings with the
 * category taken from the intent. Fragments replace a single container without adding back-stack
 * entries, which shapes how Up behaves.
 */
package com.melvodor.nakamap.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.tracking.answers.StartCreateNewGroupEventManager;

public class CreateNewGroupActivity extends PathRoutedActivity implements ChooseGroupTypeFragment.ChooseGroupTypeFragmentListener {

    public static final String PATH_CREATE_GROUP = "/create_group";

    public static final String EXTRAS_GROUP_TYPE = "EXTRAS_GROUP_TYPE";
    public static final String EXTRAS_GAME_VALUE = "EXTRAS_GAME_VALUE";
    public static final String EXTRAS_GROUP_NAME = "EXTRAS_GROUP_NAME";
    public static final String EXTRAS_GROUP_DESC = "EXTRAS_GROUP_DESC";
    public static final String EXTRAS_PUBLIC_CATEGORY_VALUE = "EXTRAS_PUBLIC_CATEGORY_VALUE";

    /**
     * Constant names travel as strings in extras and are parsed back with valueOf in onCreate, so
     * renaming a constant breaks intents that carry the old name.
     */
    public enum GroupType {
        Public, Private, Game, OtherGame
    }

    /**
     * Read from the intent in onCreate and forwarded only when the user picks a type in the
     * chooser.
     */
    private PublicCategoryValue mPublicCategory;

    /**
     * No extras are set, so onCreate shows the chooser; the tracking event is sent after the start
     * request.
     */
    public static void startCreateNewGroup(@StartCreateNewGroupEventManager.RouteValues String route) {
        PathRouter.startPath(PATH_CREATE_GROUP);
        StartCreateNewGroupEventManager.sendTrackingEvent(route);
    }

    /**
     * Stored with putSerializable but read with getStringExtra; the value is a String, so onCreate
     * sees "Private" and skips the chooser. No tracking event is sent on this route.
     */
    public static void startCreateNewPrivateGroup() {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_CREATE_GROUP);
        bundle.putSerializable(EXTRAS_GROUP_TYPE, GroupType.Private.name());
        PathRouter.startPath(bundle);
    }

    /**
     * No group type is set, so the chooser appears and the category is applied to whichever type
     * the user picks.
     */
    public static void startCreateNewGroupWithCategory(PublicCategoryValue publicCategoryValue,
                                                       @StartCreateNewGroupEventManager.RouteValues String route) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_CREATE_GROUP);
        bundle.putSerializable(EXTRAS_PUBLIC_CATEGORY_VALUE, publicCategoryValue);
        PathRouter.startPath(bundle);
        StartCreateNewGroupEventManager.sendTrackingEvent(route);
    }

    public static void startCreateNewGroupWithGame(GameValue gameValue, String groupName, String groupDesc,
                                                   @StartCreateNewGroupEventManager.RouteValues String route) {
        PathRouter.removePathsGreaterThanOrEqualTo(PATH_CREATE_GROUP);
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_CREATE_GROUP);
        // A Game type makes onCreate skip the chooser and pass the game, name and description
        // straight to settings.
        bundle.putString(EXTRAS_GROUP_TYPE, GroupType.Game.name());
        bundle.putSerializable(EXTRAS_GAME_VALUE, gameValue);
        bundle.putString(EXTRAS_GROUP_NAME, groupName);
        bundle.putString(EXTRAS_GROUP_DESC, groupDesc);

        PathRouter.startPath(bundle);
        StartCreateNewGroupEventManager.sendTrackingEvent(route);
    }

    public static void startCreateNewGroupWithOtherGame(String groupName, String groupDesc,
                                                        @StartCreateNewGroupEventManager.RouteValues String route) {
        PathRouter.removePathsGreaterThanOrEqualTo(PATH_CREATE_GROUP);
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_CREATE_GROUP);
        // OtherGame carries no game value, so onCreate reads null for it.
        bundle.putString(EXTRAS_GROUP_TYPE, GroupType.OtherGame.name());
        bundle.putString(EXTRAS_GROUP_NAME, groupName);
        bundle.putString(EXTRAS_GROUP_DESC, groupDesc);

        PathRouter.startPath(bundle);
        StartCreateNewGroupEventManager.sendTrackingEvent(route);
    }

    public void setActionbarTitle(int resId) {
        getSupportActionBar().setTitle(getString(resId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_create_group_root_activity);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // Each extra may be absent and read as null; only the group-type extra decides which
        // screen opens.
        GameValue gameValue = (GameValue) i.getSerializableExtra(EXTRAS_GAME_VALUE);
        String groupType = i.getStringExtra(EXTRAS_GROUP_TYPE);
        String groupName = i.getStringExtra(EXTRAS_GROUP_NAME);
        String groupDesc = i.getStringExtra(EXTRAS_GROUP_DESC);
        mPublicCategory = (PublicCategoryValue) i.getSerializableExtra(EXTRAS_PUBLIC_CATEGORY_VALUE);
        // A non-empty type must exactly match a GroupType name, or valueOf throws
        // IllegalArgumentException, which is not caught here.
        if (!TextUtils.isEmpty(groupType)) {
            // The category is passed as null on this path even when the intent carried one.
            NewGroupSettingFragment fragment = NewGroupSettingFragment.newInstance(GroupType.valueOf(groupType), groupName, groupDesc, gameValue, null);
            startFragment(fragment, NewGroupSettingFragment.TAG);
        } else {
            ChooseGroupTypeFragment fragment = new ChooseGroupTypeFragment();
            startFragment(fragment, ChooseGroupTypeFragment.TAG);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through backStatus rather than the default handling.
                backStatus();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.lobi_create_group_root_container, fragment, tag);
        // Commits even after state has been saved, and adds no back-stack entry.
        transaction.commitAllowingStateLoss();
    }


    private void backStatus() {
        FragmentManager fm = getSupportFragmentManager();
        // startFragment adds no back-stack entries, so with only these screens the count is zero
        // and Up finishes the activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onChooseGroupType(GroupType type) {
        // Name, description and game are null; mPublicCategory is null when the activity was
        // started without a category.
        NewGroupSettingFragment fragment = NewGroupSettingFragment.newInstance(type, null, null, null, mPublicCategory);
        startFragment(fragment, NewGroupSettingFragment.TAG);
    }
}
