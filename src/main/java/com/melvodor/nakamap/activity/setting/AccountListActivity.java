/*
 * Lists the current user and the accounts linked to it, and opens the settings of the tapped
 * account. onCreate fetches the list once and hands it, with the current user, to the adapter. The
 * click listener indexes that same list by position, so each row and its target stay aligned. The
 * path router receiver is created in onCreate and told to finish in onDestroy.
 */
package com.melvodor.nakamap.activity.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.utils.SettingUtil;

import java.util.List;

/**
 * The signed-in account and the accounts linked to it; a tap opens that account's settings.
 */
public class AccountListActivity extends BaseActivity {

    private PathRouterEventReceiver mPathRouterEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_account_list_activity);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);

        // Read once in onCreate; the list is not refreshed while the screen stays open.
        final List<UserValue> accounts = AccountDatastore.getCurrentUserAndLinkedUsers();
        final ListView listView = findViewById(R.id.lobi_account_list);
        listView.setAdapter(new AccountListAdapter(this, AccountDatastore.getCurrentUser(), accounts));
        // position indexes the list given to the adapter, so the uid matches the tapped row.
        listView.setOnItemClickListener((parent, view, position, id) ->
                SettingUtil.startActivitySetting(this, accounts.get(position).getUid()));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.lobi_account_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Ends the receiver before the base class tears the activity down.
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
