/*
 * startSearchGroup puts the path and an optional category id in a bundle for PathRouter, and
 * onCreate reads that id back from the intent. With an id, the fragment receives a
 * PublicCategoryValue built from a JSON object that holds only that id. Without one, refreshPage
 * is called on the fragment instead. The fragment is added only on first creation, and
 * onCategoryChanged is how it reports the category it is showing so the title can follow.
 */
package com.melvodor.nakamap.activity.community;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public communities: the category tree (CommunityHomeFragment), from its root or from one
 * category; the title follows the category shown.
 */
public class SearchGroupActivity extends PathRoutedActivity implements CommunityHomeFragment.CommunityHomeFragmentListener {
    public static final String PATH_SEARCH_GROUP = "/search_group";
    public static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";

    public static void startSearchGroup() {
        // A null id opens the root, because onCreate's TextUtils.isEmpty check treats null the
        // same as an empty string.
        startSearchGroup(null);
    }

    public static void startSearchGroup(String categoryId) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_SEARCH_GROUP);
        bundle.putString(EXTRA_CATEGORY_ID, categoryId);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_search_group_activity);
        // After recreation the fragment manager has already restored the earlier fragment, and
        // replacing it here would throw away its restored state.
        if (savedInstanceState != null) {
            return;
        }
        CommunityHomeFragment fragment = CommunityHomeFragment.newInstance();
        String categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
        if (!TextUtils.isEmpty(categoryId)) {
            Bundle args = new Bundle();
            try {
                // Only "id" is set in the JSON, so the value carries no name at this point.
                args.putSerializable(CommunityHomeFragment.ARGS_SELECTED_GROUP_CATEGORY_VALUE,
                        new PublicCategoryValue(new JSONObject().put("id", categoryId)));
            } catch (JSONException e) {
                // put with a String value cannot fail on a non-finite number, so the checked
                // exception is rethrown unchecked and not handled.
                throw new IllegalStateException(e);
            }
            fragment.setArguments(args);
        } else {
            fragment.refreshPage(); // the root, loaded once the page is resumed
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lobi_search_group_container, fragment, CommunityHomeFragment.TAG).commit();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This is the default title, which stays until the fragment reports a category with a
        // name.
        setActionBarTitle(R.string.lobi_search_group_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** null: the root of the tree. */
    @Override
    public void onCategoryChanged(PublicCategoryValue categoryValue) {
        // A null category and a category with an empty name both fall back to the default title.
        if (categoryValue == null || TextUtils.isEmpty(categoryValue.getName())) {
            setActionBarTitle(R.string.lobi_search_group_title);
        } else {
            setActionBarTitle(categoryValue.getName());
        }
    }
}
