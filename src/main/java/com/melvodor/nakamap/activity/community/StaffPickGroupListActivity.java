/*
 * onCreate attaches a GroupListAdapter to the list and then asks API.getPublicGroups for the staff
 * pick named in the intent, sending the current user's token. Only the groups of the first
 * category in the response are shown. If the response has no categories, the list stays empty. The
 * result is passed to the adapter through postToHandler, not directly from the callback.
 */
package com.melvodor.nakamap.activity.community;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.search.GroupListAdapter;
import com.melvodor.nakamap.utils.StaffPickUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The public groups of a staff pick (path "/staff_pick_group_list", the pick's id in
 * {@link StaffPickUtil#EXTRA_STAFF_PICK_ID}); a tap opens the group's chat.
 */
public class StaffPickGroupListActivity extends PathRoutedActivity {

    private GroupListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_user_list_activity);
        mAdapter = new GroupListAdapter(this);
        ListView listView = findViewById(R.id.lobi_user_list);
        listView.setAdapter(mAdapter);

        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        // If the extra is missing, the map holds a null value under "staff_pick_id".
        params.put("staff_pick_id", getIntent().getStringExtra(StaffPickUtil.EXTRA_STAFF_PICK_ID));
        API.getPublicGroups(params, new LobiAPICallback<APIRes.GetPublicGroups>(this, true) {
            @Override
            public void onResponse(APIRes.GetPublicGroups response) {
                // The base callback handling runs first, before this screen uses the response.
                super.onResponse(response);
                // An empty category list is skipped so that get(0) cannot throw, and any
                // categories after the first are ignored.
                if (!response.categories.isEmpty()) {
                    postToHandler(() -> mAdapter.displayItems(response.categories.get(0).getGroupDetails()));
                }
            }
        });
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.lobi_staff_pick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
