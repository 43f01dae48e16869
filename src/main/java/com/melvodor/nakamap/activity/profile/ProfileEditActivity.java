package com.melvodor.nakamap.activity.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.AccountUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits one's own name and description; an empty name is refused.
 */
public class ProfileEditActivity extends PathRoutedActivity {
    public static final String PATH_PROFILE_EDIT = "/profile_edit";
    private static final int MENU_SAVE = 1;

    private EditText mName;
    private EditText mDescription;

    public static void startProfileEdit() {
        PathRouter.startPath(PATH_PROFILE_EDIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_profile_edit_activity);
        UserValue me = AccountDatastore.getCurrentUser();
        mName = findViewById(R.id.lobi_profile_edit_name);
        mDescription = findViewById(R.id.lobi_profile_edit_description);
        mName.setText(me.getName());
        mDescription.setText(me.getDescription());
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.lobi_profile_edit));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.lobi_profile_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String name = mName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.lobi_profile_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("name", name);
        params.put("description", mDescription.getText().toString());
        API.postMeProfile(params, new LobiAPICallback<APIRes.PostMeProfile>(this) {
            @Override
            public void onResponse(APIRes.PostMeProfile response) {
                super.onResponse(response);
                postToHandler(() -> {
                    AccountUtils.updateUserState(response.user);
                    finish();
                });
            }
        });
    }
}
