/*
 * Shows the user's stamps as a list with a visibility switch per row, plus a sort mode in which
 * rows are reordered by dragging a handle. The stamp list from the server, or the copy cached in
 * TransactionDatastore, is merged with the saved StampSettings from StampPrefManager by
 * createUpdatedStampSettingsList. The result fills mStampSettingsList, which StampAdapter holds by
 * reference, so the activity changes it in place and then notifies the adapter. In normal mode
 * each switch toggle goes through showStamp or hideStamp and is saved at once by
 * saveStampShowState. In sort mode the adapter's drag callbacks set mIsSorted and the counters;
 * Done saves the new order and Back offers to discard it. The list and session sets are kept
 * across recreation through onSaveInstanceState and loadSavedInstance.
 */
package com.melvodor.nakamap.activity.stamp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.ListRow;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.components.VideoTutorialDialogFragment;
import com.melvodor.nakamap.components.recyclerview.RecyclerViewHandleAdapter;
import com.melvodor.nakamap.components.recyclerview.RecyclerViewLayoutManager;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.pref.StampPrefManager;
import com.melvodor.nakamap.tracking.answers.MyStampAnswersManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives the discard-confirmation dialog's clicks through ConfirmDialogFragment.OnClickListener.
 * Any dismissal delivered to onDismiss marks the stamp tutorial as shown.
 */
public class MyStampActivity extends BaseActivity implements ConfirmDialogFragment.OnClickListener, DialogInterface.OnDismissListener {

    private final static String EXT_WHERE_FROM = "EXT_WHERE_FROM";

    private final static String FRAGMENT_TAG_TUTORIAL = "FRAGMENT_TAG_TUTORIAL";

    private final static String STATE_SETTINGS = "STATE_SETTINGS";
    private final static String STATE_SORT_STAMP_IDS = "STATE_SORT_STAMP_IDS";
    private final static String STATE_RE_SHOWN_STAMP_LIST = "STATE_RE_SHOWN_STAMP_LIST";

    private RecyclerViewHandleAdapter mRecyclerAdapter;
    /**
     * True while the list is in drag-reorder mode. It drives the menu items, the title, the row
     * layout and whether dispatchDrag lets a drag start.
     */
    boolean mIsSortMode = false;
    /**
     * Set when a row icon finishes loading; the scroll listener then rebinds the whole list once
     * scrolling goes idle and clears the flag.
     */
    private boolean mIsShouldReload = false;

    private UserValue mUserValue;

    /**
     * True once any row has moved in the current sort session and reset by changeEditMode. It
     * decides whether Done saves and whether Back asks before discarding.
     */
    boolean mIsSorted = false;
    /**
     * Number of drags in this session that actually moved a row; sent with the commit event.
     */
    int mSortCount;
    /**
     * Distinct ids of the stamps dragged this session; its size over the item count gives the edit
     * percentage in the commit event.
     */
    private final Set<String> mSortStampIds = new HashSet<>();
    /**
     * Ids hidden during this session. showStamp removes an id from here instead of recording the
     * stamp as re-shown. Cleared when sort mode starts.
     */
    private final Set<String> mHideStampIds = new HashSet<>();

    /**
     * Display order of the rows and the adapter's backing list. It is only changed in place with
     * clear, addAll and remove, so the adapter keeps seeing the same instance.
     */
    private final ArrayList<StampPrefManager.StampSettings> mStampSettingsList = new ArrayList<>();

    /**
     * Maps a stamp category, which the settings use as the stamp id, to its StampValue for row
     * binding. It is rebuilt whenever the list is rebuilt.
     */
    private Map<String, StampValue> mCategoryToStampMap = new HashMap<>();

    /**
     * Settings switched back on that were not hidden earlier in this session. saveStampShowState
     * puts them at the front of the saved order and then empties the set.
     */
    private final Set<StampPrefManager.StampSettings> mReShownStampList = new HashSet<>();

    private AdGenerationContainer mStampBanner;

    /**
     * The whereFrom value is read back by sendOpenMeasureLog only on a fresh creation; flag is
     * added to the intent's flags.
     */
    public static void startMyStampActivity(Context context, String whereFrom, int flag) {
        Intent intent = new Intent(context, MyStampActivity.class);
        intent.putExtra(EXT_WHERE_FROM, whereFrom);
        intent.addFlags(flag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current user there is no token for the stamp request, so the activity finishes
        // before any layout is inflated.
        mUserValue = AccountDatastore.getCurrentUser();
        if (mUserValue == null) {
            finish();
            return;
        }

        setContentView(R.layout.lobi_my_stamp_activity);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lobi_stamp_recycler_view);
        recyclerView.setHasFixedSize(true);

        final RecyclerViewLayoutManager layoutManager = new RecyclerViewLayoutManager(getApplicationContext());
        layoutManager.setMinScrollSpeed(getResources().getDimensionPixelSize(R.dimen.lobi_list_handle_scroll_min_speed));
        recyclerView.setLayoutManager(layoutManager);

        mStampBanner = (AdGenerationContainer) findViewById(R.id.lobi_my_stamp_header_ad);
        // If the banner ad fails to load, the banner is removed from the layout; the callback
        // returns null.
        mStampBanner.setOnLoadFailed(()-> {
            mStampBanner.setVisibility(View.GONE);
            return null;
        });
        mStampBanner.reload();

        // The adapter shares mStampSettingsList itself, so every later rebuild of that list only
        // needs a notify call.
        mRecyclerAdapter = new StampAdapter(mStampSettingsList);
        recyclerView.setAdapter(mRecyclerAdapter);

        recyclerView.addOnScrollListener(mOnScrollListener);

        // スタンプ一覧を表示
        if (savedInstanceState != null) {
            // A restored list avoids a server call. If filtering in loadSavedInstance leaves it
            // empty, the size check below fetches from the server again.
            loadSavedInstance(savedInstanceState);
            updateTitle();
        } else {
            // The open event is sent only on a fresh start, not when the activity is recreated.
            sendOpenMeasureLog();
        }

        // Runs for a fresh start and for a restore whose list ended up empty.
        if (mStampSettingsList.size() == 0) {
            loadStampsFromServer();
        }
        StampPrefManager.setIsMystampOpened(getApplicationContext(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStampBanner != null) {
            // The banner is destroyed and the reference dropped so nothing uses it after
            // destruction.
            mStampBanner.destroy();
            mStampBanner = null;
        }
    }

    private void loadSavedInstance(Bundle savedInstanceState) {
        // This relies on onSaveInstanceState having stored the list under STATE_SETTINGS, which it
        // does on every save.
        final ArrayList<StampPrefManager.StampSettings> savedSettings = savedInstanceState.getParcelableArrayList(STATE_SETTINGS);
        mStampSettingsList.addAll(savedSettings);

        String[] savedSortStampIds = savedInstanceState.getStringArray(STATE_SORT_STAMP_IDS);
        if (savedSortStampIds != null) {
            mSortStampIds.addAll(Arrays.asList(savedSortStampIds));
        }

        ArrayList<StampPrefManager.StampSettings> savedReShownStampList = savedInstanceState.getParcelableArrayList(STATE_RE_SHOWN_STAMP_LIST);
        if (savedReShownStampList != null) {
            mReShownStampList.addAll(savedReShownStampList);
        }

        // The category map is not saved in the bundle, so it is rebuilt from the cached stamp
        // list.
        mCategoryToStampMap = createStampValueMap(TransactionDatastore.getStampList());
        int settingSize = mStampSettingsList.size();
        // Drops settings whose stamp is no longer in the cache, so onBindViewHolder never looks up
        // a missing StampValue. After a removal, i and the size are both decremented so the
        // element shifted into slot i is checked next. Example: [a,b,c] with b missing removes b
        // at i=1, the size becomes 2, i returns to 0 and then 1, and c is checked.
        for (int i = 0; i < settingSize; i++) {
            if (!mCategoryToStampMap.containsKey(mStampSettingsList.get(i).getStampId())) {
                mStampSettingsList.remove(i);
                settingSize--;
                i--;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The ArrayList keeps both the order and each setting's hidden flag.
        outState.putParcelableArrayList(STATE_SETTINGS, mStampSettingsList);
        outState.putStringArray(STATE_SORT_STAMP_IDS, mSortStampIds.toArray(new String[0]));
        // The set is copied into an ArrayList because the bundle stores parcelable lists; any
        // order among its elements is not kept.
        outState.putParcelableArrayList(STATE_RE_SHOWN_STAMP_LIST, new ArrayList<>(mReShownStampList));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.lobi_my_stamp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_stamp, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Edit shows only in normal mode and Done only in sort mode; changeEditMode calls
        // refreshOptionsMenu after every mode switch.
        menu.findItem(R.id.edit_mode).setVisible(!mIsSortMode);
        menu.findItem(R.id.done).setVisible(mIsSortMode);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button and the hardware Back key both go through backAction.
        switch (item.getItemId()) {
            case android.R.id.home:
                backAction();
                break;
            case R.id.edit_mode:
                changeToSortMode();
                break;
            case R.id.done:
                changeToNormalMode();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int id, Bundle data) {
        // The id must match the one set in showConfirmFinishDialog.
        if (id == ConfirmDialogFragment.DIALOG_ID_CONFIRM_DISCARD_STAMP_SETTING) {
            discardChange();
        }
    }

    /**
     * Cancelling the discard dialog does nothing, so the user stays in sort mode with the moves
     * not yet saved.
     */
    @Override
    public void onNegativeClick(DialogInterface dialog, int id, Bundle data) {

    }

    @Override
    public void onNeutralClick(DialogInterface dialog, int id, Bundle data) {

    }

    /**
     * In sort mode with moves, the user must confirm discarding. In sort mode without moves, it
     * returns to normal mode, which still logs a commit but saves nothing because mIsSorted is
     * false. In normal mode it closes the screen.
     */
    private void backAction() {
        if (mIsSortMode) {
            if (mIsSorted) {
                showConfirmFinishDialog();
            } else {
                changeToNormalMode();
            }
        } else {
            finish();
        }
    }

    private void showConfirmFinishDialog() {
        // The id lets onPositiveClick tell this dialog apart before it discards the changes.
        ConfirmDialogFragment.build(this)
                .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_DISCARD_STAMP_SETTING)
                .setCancelable(true)
                .setMessage(R.string.lobi_discard_change)
                .setPositive(R.string.lobi_ok)
                .setNegative(R.string.lobi_cancel)
                .show();
    }

    /**
     * Called after each server load, so the tutorial shows again on each load until onDismiss
     * records it as shown.
     */
    private void showTutorialDialog() {
        if (!StampPrefManager.isShowMystampTutorial(getApplicationContext())) {
            new VideoTutorialDialogFragment.Builder(this)
                    .addTutorial(R.raw.movie_mystamp_tutorial_sort,
                            getString(R.string.lobi_my_stamp_tutorial_sort_title),
                            getString(R.string.lobi_my_stamp_tutorial_sort_message),
                            getString(R.string.lobi_next))
                    .addTutorial(R.raw.movie_mystamp_tutorial_hide,
                            getString(R.string.lobi_my_stamp_tutorial_hide_title),
                            getString(R.string.lobi_my_stamp_tutorial_hide_message),
                            getString(R.string.lobi_ok))
                    .show(FRAGMENT_TAG_TUTORIAL);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        StampPrefManager.setIsMystampTutorialShown(getApplicationContext(), true);
    }

    /**
     * The empty layout appears only in sort mode when no setting is visible; that includes an
     * empty list, since the loop never clears the flag. In normal mode hidden rows still appear
     * with their switches, so the list never counts as empty.
     */
    private void updateZeroLayoutVisibility() {
        boolean isListEmpty = false;
        if (mIsSortMode) {
            isListEmpty = true;
            for (StampPrefManager.StampSettings settings: mStampSettingsList) {
                if (!settings.isHidden()) {
                    isListEmpty = false;
                    break;
                }
            }
        }

        findViewById(R.id.lobi_zero_layout).setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the list from the cache and the saved settings, so sorting starts from the stored
     * order, then resets the session counters and the hide set.
     */
    private void changeToSortMode() {
        loadStampsFromLocal();
        changeEditMode(true);

        mSortCount = 0;
        mSortStampIds.clear();
        mHideStampIds.clear();

        sendEditMeasureLog();
    }

    private void changeToNormalMode() {
        // The commit event is sent before saving, using this session's counters.
        sendCommitMeasureLog();

        // Only an actual move is saved; changeEditMode then resets mIsSorted.
        if (mIsSorted) {
            saveStampSettings(mStampSettingsList);
        }
        changeEditMode(false);
    }

    /**
     * Discards unsaved moves by rebuilding the list from the cached stamps and the saved settings.
     */
    private void discardChange() {
        updateStampData(TransactionDatastore.getStampList());

        changeEditMode(false);
    }

    private void changeEditMode(boolean isSortMode) {
        mIsSortMode = isSortMode;
        mIsSorted = false;
        updateTitle();
        refreshOptionsMenu();
        // A full rebind is needed because row height, handle and switch visibility all depend on
        // the mode.
        mRecyclerAdapter.notifyDataSetChanged();

        updateZeroLayoutVisibility();
    }

    private void updateTitle() {
        setActionBarTitle(mIsSortMode ? R.string.lobi_my_stamp_sort_title : R.string.lobi_my_stamp);
    }

    private LinkedHashSet<StampPrefManager.StampSettings> loadStampSettings() {
        return StampPrefManager.getMyStamp(getApplicationContext());
    }

    private void saveStampSettings(List<StampPrefManager.StampSettings> myStampValues) {
        // setMyStamp gets its own list, so later in-place changes to mStampSettingsList do not
        // reach the list that was passed.
        final List<StampPrefManager.StampSettings> valuesCopy = new ArrayList<>(myStampValues.size());
        valuesCopy.addAll(myStampValues);
        StampPrefManager.setMyStamp(getApplicationContext(), valuesCopy);
        // The sorted flag is stored only when mIsSorted is true. Calls from saveStampShowState in
        // normal mode have it false and just store the order.
        if (mIsSorted) {
            StampPrefManager.setIsSorted(getApplicationContext(), true);
        }
    }

    /**
     * Saves the order as re-shown stamps first, then hidden ones in list order, then visible ones.
     * Example: A visible, B hidden, C just re-shown gives hiddenOrder [C], then B is appended, and
     * A goes to result, so [C,B,A] is saved. The next merge splits that into visible [C,A] and
     * hidden [B], so C appears first. The in-memory list itself is not reordered here.
     */
    private void saveStampShowState() {
        final List<StampPrefManager.StampSettings> hiddenOrder = new ArrayList<>();
        hiddenOrder.addAll(mReShownStampList);
        // Emptying the set means each re-shown stamp moves to the front in one save only.
        mReShownStampList.clear();

        final List<StampPrefManager.StampSettings> result = new ArrayList<>();
        for (StampPrefManager.StampSettings stampValue: mStampSettingsList) {
            // Entries already placed from the re-shown set are skipped so they appear only once.
            if (hiddenOrder.contains(stampValue)) {
                continue;
            }

            if (!stampValue.isHidden()) {
                result.add(stampValue);
            } else {
                hiddenOrder.add(stampValue);
            }
        }

        // 再表示したもの・非表示のものを先頭に、表示中のものを後ろに並べて保存
        hiddenOrder.addAll(result);
        saveStampSettings(hiddenOrder);
    }

    private void loadStampsFromServer() {
        final HashMap<String, String> params = new HashMap<>();
        // The request is authorised with the current user's token.
        APIUtil.setUserToken(params, mUserValue);

        API.getStamps(params, new LobiAPICallback<APIRes.GetStamps>(this, true) {
            @Override
            public void onResponse(final APIRes.GetStamps res) {
                // Caching the list first lets later local loads, restores and discards use it.
                TransactionDatastore.setStampList(res.items);

                super.onResponse(res);

                // The UI updates go through postToHandler rather than running directly in the
                // callback.
                postToHandler(() -> {
                    // Merges the fresh server list with the saved settings before the adapter is
                    // notified.
                    updateStampData(res.items);
                    mRecyclerAdapter.notifyDataSetChanged();
                    showTutorialDialog();
                });
            }
        });
    }

    private void loadStampsFromLocal() {
        updateStampData(TransactionDatastore.getStampList());
        mRecyclerAdapter.notifyDataSetChanged();
    }

    private void sendOpenMeasureLog() {
        String whereFrom = getIntent().getStringExtra(EXT_WHERE_FROM);
        if (whereFrom == null) {
            DebugAssert.fail("EXT_WHERE_FROM is not set");
            whereFrom = "";
        }
        new MyStampAnswersManager.MyStampEventBuilder("Open MyStamp")
                .whereFrom(whereFrom)
                .build()
                .sendEvent();
    }

    private void sendEditMeasureLog() {
        new MyStampAnswersManager.MyStampEventBuilder("Start Edit MyStamp")
                .build()
                .sendEvent();
    }

    private void sendCommitMeasureLog() {
        // The percentage of listed items that were dragged; for example, 3 distinct stamps out of
        // 12 items gives round(25.0) = 25. With no items, 0 * 100f / 0 is NaN, and Math.round
        // returns 0.
        final int editPar = Math.round(mSortStampIds.size() * 100f / mRecyclerAdapter.getItemCount());
        new MyStampAnswersManager.MyStampEventBuilder("Commit Edit MyStamp")
                .editCount(mSortCount)
                .editPar(editPar)
                .build()
                .sendEvent();
    }

    /**
     * This dialog has no Cancel button and cannot be dismissed by tapping outside, so the user
     * must choose OK or back out. OK hides the stamp; the negative path rebinds the row, so the
     * switch the user turned off shows checked again because the setting was never changed.
     */
    private void showConfirmHideStampDialog(final StampPrefManager.StampSettings target) {
        ConfirmDialogFragment.build(MyStampActivity.this)
                .setTitle(R.string.lobi_my_stamp_hide_dialog_title)
                .setMessage(R.string.lobi_my_stamp_hide_dialog_messsage)
                .setPositive(R.string.lobi_ok)
                .setListener(new ConfirmDialogFragment.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int id, Bundle data) {
                        hideStamp(target);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int id, Bundle data) {
                        // The setting is still not hidden, so rebinding resets the switch to on.
                        mRecyclerAdapter.notifyItemChanged(mStampSettingsList.indexOf(target));
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, int id, Bundle data) {

                    }
                })
                .setCancelable(false)
                .showOnce();
    }

    private void showStamp(StampPrefManager.StampSettings stampSettings) {
        // If the stamp was hidden earlier in this session, removing its id undoes that. Otherwise
        // it is recorded as re-shown so the save puts it first. Either way the new state is saved
        // at once.
        if (!mHideStampIds.remove(stampSettings.getStampId())) {
            mReShownStampList.add(stampSettings);
        }
        updateStampVisibility(stampSettings, true);
        saveStampShowState();
    }

    private void hideStamp(StampPrefManager.StampSettings stampSettings) {
        // This mirrors showStamp: a pending re-show is cancelled, otherwise the id is recorded as
        // hidden this session. The global hidden flag is also stored before saving.
        if (!mReShownStampList.remove(stampSettings)) {
            mHideStampIds.add(stampSettings.getStampId());
        }
        updateStampVisibility(stampSettings, false);
        StampPrefManager.setIsHidden(getApplicationContext(), true);
        saveStampShowState();
    }

    private void updateStampVisibility(final StampPrefManager.StampSettings stampSettings, boolean isShow) {
        // The flag is changed on the shared settings object, and only that object's row is
        // rebound, found by indexOf.
        stampSettings.setHidden(!isShow);
        final int index = mStampSettingsList.indexOf(stampSettings);
        mRecyclerAdapter.notifyItemChanged(index);
    }

    private void updateStampData(List<StampValue> stampValueList) {
        // The map is rebuilt before the list, so every setting added below has a matching
        // StampValue. clear and addAll keep the adapter's list instance.
        mCategoryToStampMap = createStampValueMap(stampValueList);
        mStampSettingsList.clear();
        mStampSettingsList.addAll(createUpdatedStampSettingsList(stampValueList, loadStampSettings()));
    }

    private static Map<String, StampValue> createStampValueMap(List<StampValue> stampValueList) {
        final Map<String, StampValue> result = new HashMap<>();
        for (StampValue value: stampValueList) {
            // If two stamps share a category, the later one replaces the earlier one.
            result.put(value.getCategory(), value);
        }
        return result;
    }

    /**
     * Saved settings that match a current stamp keep their saved order, split into visible and
     * then hidden. Stamps with no saved setting get new settings placed first, in stamp-list
     * order. Settings for stamps no longer listed are dropped. Example: stamps [X,Y,Z] and saved
     * [Z hidden, Q, X] give visible [X], hidden [Z] and new [Y], so the result is [Y,X,Z] and Q is
     * dropped.
     */
    private static ArrayList<StampPrefManager.StampSettings> createUpdatedStampSettingsList(List<StampValue> stampList, LinkedHashSet<StampPrefManager.StampSettings> orderedStampSettings) {
        List<StampPrefManager.StampSettings> visible = new ArrayList<>();
        List<StampPrefManager.StampSettings> hidden = new ArrayList<>();
        List<StampValue> usedStampList = new ArrayList<>();
        for (StampPrefManager.StampSettings stampSettings: orderedStampSettings) {
            for (StampValue stampValue: stampList) {
                // The break stops at the first stamp matching the setting, so each setting is
                // placed at most once.
                if (TextUtils.equals(stampValue.getCategory(), stampSettings.getStampId())) {
                    if (!stampSettings.isHidden()) {
                        visible.add(stampSettings);
                    } else {
                        hidden.add(stampSettings);
                    }
                    usedStampList.add(stampValue);
                    break;
                }
            }
        }

        // These are the stamps that no saved setting matched.
        List<StampValue> unusedList = new ArrayList<>(stampList);
        unusedList.removeAll(usedStampList);

        ArrayList<StampPrefManager.StampSettings> unshown = new ArrayList<>();
        for (StampValue stampValue: unusedList) {
            unshown.add(new StampPrefManager.StampSettings(stampValue.getCategory()));
        }

        final ArrayList<StampPrefManager.StampSettings> result = new ArrayList<>();
        result.addAll(unshown);
        result.addAll(visible);
        result.addAll(hidden);

        return result;
    }

    private class StampAdapter extends RecyclerViewHandleAdapter<StampPrefManager.StampSettings, StampViewHolder> {
        private StampPrefManager.StampSettings mMovingStampValue = null;
        private boolean mIsMoved = false;

        /**
         * A saturation of 0 turns a hidden stamp's icon grey.
         */
        private final ColorFilter mGrayFilter;

        private StampAdapter(List<StampPrefManager.StampSettings> list) {
            super(list);
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            mGrayFilter = new ColorMatrixColorFilter(colorMatrix);
        }

        @Override
        public StampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.lobi_my_stamp_item, parent, false);
            return new StampViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StampViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            final StampPrefManager.StampSettings item = getItem(position);

            if (mIsSortMode && item.isHidden()) {
                // In sort mode, hidden rows collapse to zero height, so they cannot be seen or
                // dragged but keep their place in the list and in what is saved.
                holder.itemView.getLayoutParams().height = 0;
            } else {
                // updateStampData and loadSavedInstance keep only settings whose id is in the map,
                // so the lookup finds a stamp.
                final StampValue stamp = mCategoryToStampMap.get(item.getStampId());
                holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.mIconView.loadImage(StampActivity.formatThumbnailOn(stamp.getIcon()), new ImageLoaderView.RequestListenerProcess() {
                            @Override
                            public void onResourceReadyProcess(Drawable resource) {
                                // Any icon load schedules one full refresh for the next time
                                // scrolling goes idle.
                                mIsShouldReload = true;
                            }

                            @Override
                            public void onExceptionProcess() {
                            }
                        }
                );
                holder.mTextView.setText(stamp.getName());

                holder.mHandleView.setVisibility(mIsSortMode ? View.VISIBLE : View.GONE);
                holder.mSwitch.setVisibility(mIsSortMode ? View.GONE : View.VISIBLE);
                // The state is set without firing the listener, so binding never triggers a show
                // or hide. The listener is replaced on every bind because holders are recycled.
                holder.mSwitch.setCheckedWithoutCallback(!item.isHidden());
                holder.mSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (compoundButton, isChecked) -> {
                    if (isChecked) {
                        showStamp(item);
                    } else {
                        // 非表示確認ダイアログは初回だけ出す
                        final Context context = getApplicationContext();
                        // The flag is stored before the dialog appears, so later hides skip the
                        // dialog even if the user declines this time.
                        if (!StampPrefManager.isStampHideDialogShown(context)) {
                            StampPrefManager.setIsStampHideDialogShown(context, true);
                            showConfirmHideStampDialog(item);
                        } else {
                            hideStamp(item);
                        }
                    }
                });
                // Registers the handle view as the drag handle; dispatchDrag still blocks drags
                // outside sort mode.
                setAsHandle(holder, holder.mHandleView);

                // Hidden rows, which are only visible in normal mode, get grey text and a grey
                // icon; visible rows are reset because views are recycled.
                if (item.isHidden()) {
                    holder.mTextView.setTextColor(Color.GRAY);
                    holder.mIconView.setColorFilter(mGrayFilter);
                } else {
                    holder.mTextView.setTextColor(Color.BLACK);
                    holder.mIconView.clearColorFilter();
                }
            }
        }

        @Override
        protected void onStartDrag(RecyclerView.ViewHolder holder) {
            // Remembers which setting is being dragged and clears the moved flag, so only a real
            // move is counted.
            mIsMoved = false;
            mMovingStampValue = getItem(holder.getAdapterPosition());
        }

        @Override
        protected void onMoveItem() {
            // Any move marks the session as sorted, which makes Done save and Back ask before
            // discarding.
            mIsSorted = true;
            mIsMoved = true;
        }

        @Override
        protected void onFinishDrag() {
            // A drag that never moved a row is ignored. Dragging the same stamp twice gives
            // mSortCount 2 but adds only one id.
            if (mIsMoved) {
                mSortCount++;
                mSortStampIds.add(mMovingStampValue.getStampId());
            }
        }

        @Override
        protected boolean dispatchDrag(int position) {
            return mIsSortMode;
        }

        @Override
        protected void onItemClick(RecyclerView.ViewHolder holder) {
            // Opens the store detail page for the tapped stamp's id.
            final StampPrefManager.StampSettings stampValue = getItem(holder.getAdapterPosition());
            StampStoreDetailActivity.startStampStoreDetailActivityFromMyStamp(stampValue.getStampId());
        }
    }

    private static class StampViewHolder extends RecyclerView.ViewHolder {
        final ImageLoaderView mIconView;
        final TextView mTextView;
        final View mHandleView;
        final LobiSwitchCompat mSwitch;

        private StampViewHolder(View itemView) {
            super(itemView);

            // The row's content slots hold the icon in 0 and the name and handle in 1; slot 2 is
            // hidden for this screen.
            final ListRow root = (ListRow) itemView.findViewById(R.id.lobi_my_stamp_container);
            final View contentV = root.getContent(1);
            mIconView = (ImageLoaderView) root.getContent(0);
            mTextView = (TextView) contentV.findViewById(R.id.lobi_stamp_name);
            mHandleView = contentV.findViewById(R.id.lobi_bandle_image);
            mSwitch = (LobiSwitchCompat) itemView.findViewById(R.id.lobi_my_stamp_switch);
            root.getContent(2).setVisibility(View.GONE);
        }
    }

    /**
     * Full refreshes requested by icon loads are held back until scrolling stops, so the list does
     * not rebind while it is moving.
     */
    final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (mIsShouldReload && newState == RecyclerView.SCROLL_STATE_IDLE) {
                mRecyclerAdapter.notifyDataSetChanged();
                mIsShouldReload = false;
            }
        }
    };
}
