/*
 * Lets the signed-in user report a user, a chat or a group by choosing a category and writing a
 * reason. startAccusationActivity passes the target type and id as intent extras. onCreate reads
 * them, sets up the views and fetches the category list from the API into mAccusationCategories.
 * Tapping the category row opens a single-select dialog whose pick sets mSelectedIndex. Both that
 * pick and each text change invalidate the options menu, so the post item is enabled only while
 * checkInputValues passes. Posting sends the report, then shows a toast, logs an event and closes
 * the screen.
 */
package com.melvodor.nakamap.activity.accusations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CheckResult;
import androidx.annotation.IntDef;
import androidx.appcompat.app.ActionBar;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.value.AccusationCategoryValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.MultilineDialogFragment;
import com.melvodor.nakamap.components.MultilineSingleSelectDialogFragment;
import com.melvodor.nakamap.components.UIEditText;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.tracking.answers.AccusationAnswersManager;
import com.melvodor.nakamap.utils.AnalyticsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import timber.log.Timber;

/**
 * Acts as its own listener for the category row click, the category dialog's item click and the
 * reason field's text changes.
 */
public class AccusationActivity extends BaseActivity implements View.OnClickListener,
        MultilineDialogFragment.OnMultilineDialogItemClickListener,
        UIEditText.OnTextChangedListener
{

    /**
     * Target kinds carried in EXT_TARGET_TYPE; TYPE_USER and TYPE_CHAT are both posted under the
     * "user" key, TYPE_GROUP under "group".
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_CHAT = 2;
    public static final int TYPE_GROUP = 3;

    /**
     * Both extras must be present, otherwise onCreate finishes the activity at once.
     */
    private static final String EXT_TARGET_TYPE = "EXT_TARGET_TYPE";
    private static final String EXT_TARGET_ID = "EXT_TARGET_ID";
    /**
     * Tag passed to showOnce for the category dialog.
     */
    private static final String FRAGMENT_TAG = "AccusationDialog";

    /**
     * Lets lint check that only the three TYPE_ constants are passed where this annotation
     * appears.
     */
    @IntDef({TYPE_USER, TYPE_CHAT, TYPE_GROUP})
    public @interface AccusationType{};

    private UserValue mCurrentUserValue;
    private TextView mCategoryView;
    private UIEditText mEditText;

    @AccusationType
    private int mAccusationType;
    private String mTargetId;
    private final List<AccusationCategoryValue> mAccusationCategories
            = new ArrayList<>();
    private int mMinTextLength;
    /**
     * Index into mAccusationCategories of the chosen category; -1 means none chosen, which keeps
     * the post item disabled.
     */
    private int mSelectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate AccusationActivity. intent:" + getIntent());
        setContentView(R.layout.lobi_accsation_activity);
        Intent intent = getIntent();
        if (intent.hasExtra(EXT_TARGET_TYPE)
                && intent.hasExtra(EXT_TARGET_ID)) {
            // A default of 0 matches none of the TYPE_ constants.
            mAccusationType = intent.getIntExtra(EXT_TARGET_TYPE, 0);
            mTargetId = intent.getStringExtra(EXT_TARGET_ID);
            mCurrentUserValue = AccountDatastore.getCurrentUser();
            // Minimum reason length that checkInputValues compares against the typed text.
            mMinTextLength = getResources().getInteger(R.integer.lobi_accusation_text_min_length);
            initView();
            loadAccusationList();
        } else {
            DebugAssert.fail("Required extras not be set. :" + intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accusation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.lobi_post);
        // Re-run on every supportInvalidateOptionsMenu call, so the post item follows the current
        // selection and text.
        item.setEnabled(checkInputValues());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.lobi_post:
                postAccusation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lobi_accusation_category_layout:
                showSelectCategoryDialog();
                break;
        }
    }

    @Override
    public void onMultilineItemClick(AdapterView<?> parent, int position, String tag) {
        // The dialog rows were built from mAccusationCategories in list order, so the clicked
        // position is also the category's index in that list.
        mSelectedIndex = position;
        mCategoryView.setText(mAccusationCategories.get(position).getName());
        mEditText.requestFocusFromTouch();
        // Forces onPrepareOptionsMenu to run again so the post item can become enabled.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTextChanged(CharSequence text) {
        supportInvalidateOptionsMenu();
    }

    private void initView() {
        findViewById(R.id.lobi_accusation_category_layout).setOnClickListener(this);
        mCategoryView = (TextView) findViewById(R.id.lobi_accusation_category_text);
        mEditText = (UIEditText) findViewById(R.id.lobi_accusation_edit);

        // Keeps any filters the field already has and appends the length limit; with 2 existing
        // filters the new array has 3 slots and the LengthFilter goes in slot 2.
        InputFilter[] filters = mEditText.getFilters();
        InputFilter[] ifs = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, ifs, 0, filters.length);
        int maxLength = getResources().getInteger(R.integer.lobi_accusation_text_max_length);
        ifs[filters.length] = new InputFilter.LengthFilter(maxLength);
        mEditText.setFilters(ifs);
        mEditText.setOnTextChangedListener(this);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        // Reads the type straight from the intent; with the default 0 no case matches and textId
        // stays 0.
        int type = getIntent().getIntExtra(EXT_TARGET_TYPE, 0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int textId = 0;
            switch (type) {
                case TYPE_USER:
                    textId = R.string.lobi_accusation_title_user;
                    break;
                case TYPE_CHAT:
                    textId = R.string.lobi_accusation_title_chat;
                    break;
                case TYPE_GROUP:
                    textId = R.string.lobi_accusation_title_group;
                    break;
            }
            setActionBarTitle(textId);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadAccusationList() {
        LobiAPICallback callback = new LobiAPICallback<APIRes.GetAccusationCategories>(this) {

            @Override
            public void onResponse(APIRes.GetAccusationCategories response) {
                super.onResponse(response);
                // The list is filled on the UI thread, the same thread that reads it when showing
                // the dialog and posting.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAccusationCategories.addAll(response.accusationCategories);
                    }
                });
            }

            @Override
            protected void onPostError() {
                super.onPostError();
                // Without a category list nothing can be selected, so the screen closes when the
                // request fails.
                finish();
            }
        };
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mCurrentUserValue);
        API.getAccusationCategories(params, callback);
    }

    private void showSelectCategoryDialog() {
        int size = mAccusationCategories.size();
        List<Pair<String, Boolean>> items = new ArrayList<>(size);
        int i = 0;
        for (AccusationCategoryValue accusationCategory : mAccusationCategories) {
            boolean selected = false;
            // The comparison uses i before it is incremented, so with mSelectedIndex 2 the third
            // row is the one marked selected.
            if (i++ == mSelectedIndex) {
                selected = true;
            }
            items.add(Pair.of(accusationCategory.getName(), selected));
        }
        new MultilineSingleSelectDialogFragment.Builder(this, items)
                .setIsMultiLines(true)
                .setTitle(R.string.lobi_accusation_reason)
                .showOnce(FRAGMENT_TAG);
    }

    @CheckResult
    private boolean checkInputValues() {
        if (mSelectedIndex < 0) {
            return false;
        }

        // With a minimum of 10, a 9-character reason returns false and a 10-character one passes.
        if (mEditText.getText().length() < mMinTextLength) {
            return false;
        }
        return true;
    }

    private void postAccusation() {
        Map<String, String> params = new HashMap<>();
        // Fetches the current user again here rather than using mCurrentUserValue.
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        String key = null;
        switch (mAccusationType) {
            // chat accusations are reported against the posting user
            case TYPE_USER:
            case TYPE_CHAT:
                key = "user";
                break;
            case TYPE_GROUP:
                key = "group";
                break;
            default:
                DebugAssert.fail("Invalid accusation target type.");
        }
        params.put(key, mTargetId);
        // Requires mSelectedIndex >= 0; this method is reached from the post item, which
        // onPrepareOptionsMenu enables only when checkInputValues holds.
        params.put("category", String.valueOf(mAccusationCategories.get(
                mSelectedIndex).getId()));
        params.put("reason", mEditText.getText().toString());
        API.postAccusations(params, new LobiAPICallback<APIRes.Success>(this) {

            @Override
            public void onResponse(APIRes.Success response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The toast, the event and finish run only after the server reports
                        // success; on failure the screen stays open with the input intact.
                        Toast.makeText(getApplicationContext(),
                                R.string.lobi_accusation_post_message, Toast.LENGTH_SHORT)
                                .show();
                        AccusationAnswersManager.AccusationEventBuilder builder = new AccusationAnswersManager.AccusationEventBuilder();
                        builder.type(mAccusationType)
                                .build().sendEvent();
                        finish();
                    }
                });
            }

        });
        // This analytics event is sent right after the request is dispatched, without waiting for
        // the response, and only for group reports.
        if (mAccusationType == TYPE_GROUP) {
            AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COMMUNICATION, AnalyticsUtil.GALabel.BLAME);
        }
    }

    /**
     * Builds the intent with both required extras; targetId is the id of the reported user or
     * group, as chosen by accusationType.
     */
    public static void startAccusationActivity(Activity activity,
            @AccusationType int accusationType, String targetId) {
        Intent intent = new Intent(activity.getApplicationContext(),
                AccusationActivity.class);
        intent.putExtra(EXT_TARGET_TYPE, accusationType);
        intent.putExtra(EXT_TARGET_ID, targetId);
        activity.startActivity(intent);
    }

}
