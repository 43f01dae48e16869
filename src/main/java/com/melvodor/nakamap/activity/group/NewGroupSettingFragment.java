/*
 * Collects a new group's name and description plus, depending on the group type, a game title or a
 * public category, then creates the group through the API and joins it. onCreateView turns the
 * group-type argument into three flags that decide which selectors are shown, which checks run and
 * which endpoint is called. The check-mark menu item runs createNewGroup. On success, OnPostGroups
 * or OnPostPublicGroups sends a join request, and OnJoinedGroup stores the group, opens its chat
 * and finishes the activity. Public categories are picked in a dialog that walks a tree loaded
 * from the server, with mViewedCategories acting as a back stack of earlier nodes and
 * mSelectedPublicCategory as the node on screen.
 */
package com.melvodor.nakamap.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder;
import com.melvodor.libnakamap.net.tracking.TrackingApiHelperKt;
import com.melvodor.libnakamap.utils.GroupValueUtils;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupInterface;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.game.SearchGameActivity;
import com.melvodor.nakamap.components.CustomDialog;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.InputCountDownTextView;
import com.melvodor.nakamap.components.ListRow;
import com.melvodor.nakamap.components.UIEditText;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.ActivityUtils;
import com.melvodor.nakamap.utils.AnalyticsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import timber.log.Timber;

/**
 * Must be hosted by a CreateNewGroupActivity, because onResume casts getActivity() to that type;
 * arguments are expected in the bundle built by newInstance.
 */
public class NewGroupSettingFragment extends Fragment {
    public static final String TAG = NewGroupSettingFragment.class.getCanonicalName();

    /**
     * Argument keys read back in onCreateView; the group type is stored as the enum constant's
     * name, not as the enum itself.
     */
    public static final String ARGS_GROUP_TYPE = "ARGS_GROUP_TYPE";
    public static final String ARGS_GROUP_NAME = "ARGS_GROUP_NAME";
    public static final String ARGS_GROUP_DESC = "ARGS_GROUP_DESC";
    public static final String ARGS_GAME_VALUE = "ARGS_GAME_VALUE";
    public static final String ARGS_PUBLIC_CATEGORY_VALUE = "ARGS_PUBLIC_CATEGORY_VALUE";

    /**
     * Sent as the "category" parameter for an OtherGame group when no specific game was chosen.
     */
    private static final String GAME_GROUP_CATEGORY_ID = "2";

    /**
     * True only for the OtherGame type, which also counts as a game group.
     */
    private boolean mUseOtherGame;
    private boolean mIsCreatePublicGroup;
    private boolean mIsCreateGameGroup;
    /**
     * Set when the loaded root category has no subcategory that accepts groups, so there is
     * nothing to choose and the category area is hidden.
     */
    private boolean mFixedCategory;

    private LinearLayout mGameTitleSelector;
    private LinearLayout mPublicCategorySelector;
    private View mGameTitleArea;
    private View mPublicCategoryArea;
    private InputCountDownTextView mGroupNameCount;

    private int mMaxGroupNameCount;

    private GameValue mGameValue;

    private UIEditText mGroupNameEditText;
    private UIEditText mGroupDescriptionEditText;

    private TextView mCategory;
    /**
     * Id of the chosen category; selectCategory sets it only when that category allows adding
     * groups, and a public group cannot be created while it is empty.
     */
    private String mCategoryID;
    /**
     * Back stack of category nodes shown before the current one; the last element is the node to
     * return to on back or title tap.
     */
    private final List<PublicCategoryValue> mViewedCategories = new ArrayList<>();
    private PublicCategoryValue mSelectedPublicCategory;
    private CategoriesAdapter mGroupCategoryAdapter;
    private CustomDialog mDialog;

    /**
     * Any of the text or value arguments may be null; onCreateView checks the names and the form
     * setup checks the game and category.
     */
    public static NewGroupSettingFragment newInstance(
            CreateNewGroupActivity.GroupType groupType, String groupName, String groupDescription,
            GameValue gameValue, PublicCategoryValue publicCategoryValue) {
        NewGroupSettingFragment fragment = new NewGroupSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_GROUP_TYPE, groupType.name());
        bundle.putString(ARGS_GROUP_NAME, groupName);
        bundle.putString(ARGS_GROUP_DESC, groupDescription);
        bundle.putSerializable(ARGS_GAME_VALUE, gameValue);
        bundle.putSerializable(ARGS_PUBLIC_CATEGORY_VALUE, publicCategoryValue);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the check mark that
        // triggers createNewGroup never appears.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lobi_group_create_new_group_activity, null);

        mGameTitleArea = root.findViewById(R.id.lobi_group_create_new_group_game_group_area);
        mGameTitleSelector = (LinearLayout) root.findViewById(R.id.lobi_group_create_new_group_game_group_selector);
        mPublicCategoryArea = root.findViewById(R.id.lobi_group_create_new_group_public_group_category_area);
        mPublicCategorySelector = (LinearLayout) root.findViewById(R.id.lobi_group_create_new_group_public_group_category_selector);

        Bundle bundle = getArguments();

        String groupTypeStr = bundle.getString(ARGS_GROUP_TYPE);
        GameValue gameValue = (GameValue) bundle.getSerializable(ARGS_GAME_VALUE);
        PublicCategoryValue category = (PublicCategoryValue) bundle.getSerializable(ARGS_PUBLIC_CATEGORY_VALUE);
        String groupName = bundle.getString(ARGS_GROUP_NAME);
        String groupDescription = bundle.getString(ARGS_GROUP_DESC);

        // Example: for "OtherGame" both mUseOtherGame and mIsCreateGameGroup become true and
        // mIsCreatePublicGroup false; a type matching none of the three names leaves all flags
        // false, which is handled as a private group.
        mUseOtherGame = TextUtils.equals(groupTypeStr, CreateNewGroupActivity.GroupType.OtherGame.name());
        mIsCreatePublicGroup = TextUtils.equals(groupTypeStr, CreateNewGroupActivity.GroupType.Public.name());
        mIsCreateGameGroup = mUseOtherGame || TextUtils.equals(groupTypeStr, CreateNewGroupActivity.GroupType.Game.name());

        // Runs before the category tree loads, while mFixedCategory is still false, so a public
        // group first shows its category area; it is re-run if the tree later fixes the category.
        updateSelectorsAreaVisibility();

        mGroupNameEditText = (UIEditText) root.findViewById(R.id.lobi_group_create_new_group_name);
        mGroupDescriptionEditText = (UIEditText) root.findViewById(R.id.lobi_group_create_new_group_description);

        // Prefills text passed in the arguments, such as the name and description that the game
        // search is handed from this form.
        if (groupName != null) {
            mGroupNameEditText.setText(groupName);
        }
        if (groupDescription != null) {
            mGroupDescriptionEditText.setText(groupDescription);
        }

        // Only one of the two selector forms is set up, so the other form's views stay unbound for
        // this fragment.
        if (mIsCreateGameGroup) {
            setupGameTitleForm(gameValue);
        }

        if (mIsCreatePublicGroup) {
            setupPublicCategoryForm(category);
        }

        mMaxGroupNameCount = getResources().getInteger(R.integer.lobi_group_name_max_length);
        mGroupNameCount = (InputCountDownTextView) root.findViewById(R.id.lobi_group_create_new_group_name_count);
        mGroupNameCount.setMaxLength(mMaxGroupNameCount);
        // Keeps the remaining-character counter in step with every edit of the name field.
        mGroupNameEditText.setOnTextChangedListener(new UIEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(UIEditText edit, CharSequence text, int start, int lengthBefore, int lengthAfter) {
                mGroupNameCount.updateInputCountDown(text);
            }
        });

        sendAnalyticsScreen();
        return root;
    }

    @Override public void onResume() {
        super.onResume();

        // change activity title
        CreateNewGroupActivity activity = (CreateNewGroupActivity) getActivity();
        if (activity != null) {
            // Game type takes precedence over public, and anything else gets the private-group
            // title.
            activity.setActionbarTitle(mIsCreateGameGroup
                    ? R.string.lobi_new_game_group
                    : mIsCreatePublicGroup
                    ? R.string.lobi_new_public_group
                    : R.string.lobi_new_private_group);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_group, menu);
        menu.findItem(R.id.check_mark).setVisible(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case R.id.check_mark:
                // Consumes the event; validation and the request happen in createNewGroup.
                createNewGroup();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * With no game and not OtherGame, the label keeps whatever text and colour the layout gives
     * it, so the user sees the selector unset.
     */
    private void setupGameTitleForm(GameValue gameValue) {
        mGameValue = gameValue;

        TextView gameName = (TextView) mGameTitleSelector.findViewById(R.id.lobi_group_create_new_group_game_group_label);
        ImageLoaderView gameIcon = (ImageLoaderView) mGameTitleSelector.findViewById(R.id.lobi_group_create_new_group_game_group_icon);

        if (mGameValue != null) {
            gameName.setText(mGameValue.getName());
            gameName.setTextColor(getResources().getColor(R.color.lobi_text_black));
            gameIcon.loadImage(mGameValue.getIcon());
        } else if (mUseOtherGame) {
            gameName.setText(getActivity().getString(R.string.lobi_etc_game));
            gameName.setTextColor(getResources().getColor(R.color.lobi_text_black));
        }

        mGameTitleSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search receives the current name and description so they can be carried on
                // with the chosen game.
                SearchGameActivity.startSearchNewGroupGame(mGroupNameEditText.getText().toString(), mGroupDescriptionEditText.getText().toString());
            }
        });
    }

    /**
     * The dialog and its adapter are built before the tree request is sent, because the response
     * calls displayPublicCategories, which clears and fills mGroupCategoryAdapter.
     */
    private void setupPublicCategoryForm(PublicCategoryValue category) {
        mCategory = (TextView) mPublicCategorySelector.findViewById(R.id.lobi_group_create_new_group_public_group_category_label);

        mPublicCategorySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each opening clears the back stack and reloads the root tree; the list is
                // refilled when the response arrives.
                mDialog.hideTitle();
                mViewedCategories.clear();
                loadCategoriesTree(null);
                mDialog.showTitle();
                mDialog.show();
            }
        });

        setupCategorySelectDialog();

        mFixedCategory = false;
        // The response to this root load is displayed with fixCategory true, so a root with no
        // selectable subcategories is selected directly and its area hidden.
        loadCategoriesTree(null);

        // A preselected category is applied now; it is replaced later only if the root response
        // finds no selectable subcategory and selects the root itself.
        if (category != null) {
            selectCategory(category);
        }
    }

    private void updateSelectorsAreaVisibility() {
        mGameTitleArea.setVisibility(mIsCreateGameGroup ? View.VISIBLE : View.GONE);
        // The category area needs both a public group and a category that was not fixed by the
        // loaded tree.
        mPublicCategoryArea.setVisibility(mIsCreatePublicGroup && !mFixedCategory ? View.VISIBLE : View.GONE);
    }
    private void setupCategorySelectDialog() {

        mGroupCategoryAdapter = new CategoriesAdapter(getActivity());
        ListView listView = createCategoryListView();
        mDialog = new CustomDialog(getActivity(), listView);
        // Back navigates up one level inside the dialog; with one or no stacked node it returns
        // false and the dialog handles back itself.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && mViewedCategories.size() > 1) {
                    // Trace: root is displayed with an empty stack, giving [root]; tapping child A
                    // pushes root again, giving [root, root], and shows A; back then shows root
                    // and pops to [root], and a second back closes the dialog.
                    int index = mViewedCategories.size() - 1;
                    mDialog.setTitle(getResources().getString(R.string.lobi_select_category));
                    displayPublicCategories(mViewedCategories.get(index));
                    mViewedCategories.remove(index);
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(mGroupCategoryAdapter);

        // Tapping the title redisplays the last stacked node; it pops only when more than one node
        // is stacked, so at the top level the root is simply shown again.
        mDialog.findViewById(R.id.lobi_custom_dialog_title_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mViewedCategories != null && mViewedCategories.size() > 0) {
                    int index = mViewedCategories.size() - 1;
                    displayPublicCategories(mViewedCategories.get(index));
                    if (mViewedCategories.size() > 1) {
                        mDialog.setTitle(getResources().getString(R.string.lobi_select_category));
                        mViewedCategories.remove(index);
                    }
                }
            }
        });
    }

    /**
     * Checks run in order and the first failing one shows a toast and returns without any request.
     */
    private void createNewGroup() {
        final String groupName = mGroupNameEditText.getText().toString();
        final String description = mGroupDescriptionEditText.getText().toString();

        if (TextUtils.isEmpty(groupName)) {
            Toast.makeText(getActivity(), R.string.lobi_create_group_no_title, Toast.LENGTH_SHORT).show();
            return;
        }

        // A game group needs a picked game unless it is the OtherGame type, which is sent with the
        // fixed category instead.
        if (mIsCreateGameGroup && mGameValue == null && !mUseOtherGame) {
            Toast.makeText(getActivity(), R.string.lobi_create_group_no_game_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mIsCreatePublicGroup && TextUtils.isEmpty(mCategoryID)) {
            Toast.makeText(getActivity(), R.string.lobi_create_group_no_category, Toast.LENGTH_SHORT).show();
            return;
        }

        // Every request carries the current user's token.
        final UserValue self = AccountDatastore.getCurrentUser();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", self.getToken());
        params.put("name", groupName);
        params.put("description", description);
        // Game and public groups go to the public-groups endpoint; a private group is sent with
        // only token, name and description.
        if (mIsCreateGameGroup) {
            if (mGameValue != null) {
                params.put("game_uid", mGameValue.getUid());
            } else if (mUseOtherGame) {
                params.put("category", GAME_GROUP_CATEGORY_ID);
            }
            API.postPublicGroups(params, new OnPostPublicGroups(getActivity()));
        } else if (mIsCreatePublicGroup) {
            params.put("category", mCategoryID);
            API.postPublicGroups(params, new OnPostPublicGroups(getActivity()));
        } else {
            API.postGroups(params, new OnPostGroups(getActivity()));
        }
    }

    private void sendAnalyticsScreen() {
        String screenName = mIsCreateGameGroup ? "CreateGameGroup" :
                mIsCreatePublicGroup ? "CreatePublicGroup" : "CreatePrivateGroup";
        AnalyticsUtil.sendScreen(screenName);
    }

    private ListView createCategoryListView() {
        ListView listView = new ListView(getActivity());
        listView.setDivider(null);
        listView.setBackgroundColor(getResources().getColor(R.color.lobi_white));
        // Pushes the node being left before navigating, so back and title taps can return to it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mViewedCategories.add(mSelectedPublicCategory);

                PublicCategoryValue category = mGroupCategoryAdapter.getItem(position);
                // Only the first child is inspected: if it is a category whose own items are
                // empty, the subtree is fetched while the current data is shown, and the response
                // redraws the list.
                if (category.getItems() != null && category.getItems().size() > 0) {
                    Pair<String, GroupInterface> firstItem = category.getItems().get(0);
                    if ("category".equals(firstItem.getLeft())) {
                        PublicCategoryValue child = (PublicCategoryValue) firstItem.getRight();
                        if (child.getItems() == null || child.getItems().size() <= 0) {
                            loadCategoriesTree(category.getId());
                        }
                    }
                    displayPublicCategories(category);
                } else {
                    // A category with no items is fetched from the server; nothing is drawn until
                    // the response arrives.
                    loadCategoriesTree(category.getId());
                }
            }
        });
        return listView;
    }

    private void displayPublicCategories(PublicCategoryValue category) {
        displayPublicCategories(category, false);
    }

    /**
     * True when the category allows adding groups itself or any nested category does, searched
     * depth first; "group" items are ignored. Example: a parent without permission whose
     * grandchild has it returns true.
     */
    private boolean canAddGroup(PublicCategoryValue category) {
        if (category.getItems() != null) {
            for (Pair<String, GroupInterface> item : category.getItems()) {
                if ("category".equals(item.getLeft())
                        && canAddGroup((PublicCategoryValue) item.getRight())) {
                    return true;
                }
            }
        }

        return category.getPermission().isAddGroup();
    }
    
    /**
     * fixCategory is true only for server responses; list taps and back navigation pass false.
     */
    private void displayPublicCategories(PublicCategoryValue category, boolean fixCategory) {

        // Responses arriving after the fragment has detached are ignored.
        if (category == null || getActivity() == null) {
            return;
        }

        Timber.v("displaying categories");
        mSelectedPublicCategory = category;
        // Seeds the back stack with the first node shown after it was cleared.
        if (mViewedCategories.size() == 0) {
            mViewedCategories.add(category);
        }

        if (mDialog != null) {
            mDialog.setTitle(getResources().getString(R.string.lobi_select_category));
        }

        mGroupCategoryAdapter.clearAll();
        List<PublicCategoryValue> categories = new ArrayList<PublicCategoryValue>();

        // Only subcategories that lead to a category accepting groups are listed.
        for (Pair<String, GroupInterface> item : category.getItems()) {
            if (!"category".equals(item.getLeft())) {
                continue;
            }

            PublicCategoryValue publicCategory = (PublicCategoryValue) item.getRight();
            if (canAddGroup(publicCategory)) {
                categories.add(publicCategory);
            }
        }

        // With nothing to list, this node is the final choice: it is selected, which also closes
        // the dialog.
        if (categories.size() == 0) {
            selectCategory(category);
            // If the whole tree offered no choice at the root, the selector is hidden for good.
            if (fixCategory && "root".equals(category.getType())) {
                mFixedCategory = true;
                updateSelectorsAreaVisibility();
            }
        } else {
            mGroupCategoryAdapter.addAll(categories);
        }
    }

    /**
     * A null id asks for the root tree; the response goes through OnGetCategoriesTree.
     */
    private void loadCategoriesTree(final String categoryID) {
        UserValue self = AccountDatastore.getCurrentUser();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", self.getToken());
        if (categoryID != null) {
            params.put("category", categoryID);
        }
        API.getPublicGroupsTreeV2(params, new OnGetCategoriesTree(getActivity()));
    }

    private void selectCategory(PublicCategoryValue category) {
        // A category without add permission clears both label and id, so createNewGroup will
        // refuse to create a public group.
        if (category != null && category.getPermission().isAddGroup()) {
            mCategory.setText(category.getName());
            mCategoryID = category.getId();
        } else {
            mCategory.setText("");
            mCategoryID = null;
        }

        if (mDialog != null) {
            // The dialog is closed whether or not the category could be used.
            mDialog.cancel();
        }
    }

    private final class OnGetCategoriesTree extends LobiAPICallback<APIRes.GetPublicGroupsTree> {

        OnGetCategoriesTree(Context context) {
            super(context, false);
        }

        @Override
        public void onResponse(final APIRes.GetPublicGroupsTree response) {
            super.onResponse(response);
            // Drawing is posted to the handler and always uses fixCategory true.
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    Timber.v("loaded from server");
                    displayPublicCategories(response.publicCategory, true);
                }
            });
        }

    }

    /**
     * Private group creation is followed by joining the returned group uid.
     */
    private final class OnPostGroups extends LobiAPICallback<APIRes.PostGroups> {
        OnPostGroups(Activity context) {
            super(context);
        }

        @Override
        public void onResponse(APIRes.PostGroups response) {
            super.onResponse(response);

            final UserValue user = AccountDatastore.getCurrentUser();
            API.postGroupJoinWithGroupUidV2(PostGroupJoinWithGroupUidV2ParamsBuilder.of(user, response.uid).build(), new OnJoinedGroup(NewGroupSettingFragment.this.getActivity()));
        }
    }

    /**
     * Game and public groups are joined the same way after creation.
     */
    private final class OnPostPublicGroups extends LobiAPICallback<APIRes.PostPublicGroups> {
        OnPostPublicGroups(Activity context) {
            super(context);
        }

        @Override
        public void onResponse(APIRes.PostPublicGroups response) {
            super.onResponse(response);

            final UserValue self = AccountDatastore.getCurrentUser();

            API.postGroupJoinWithGroupUidV2(PostGroupJoinWithGroupUidV2ParamsBuilder.of(self, response.uid).build(),
                    new OnJoinedGroup(NewGroupSettingFragment.this.getActivity()));
        }
    }

    /**
     * Handles the join result: stores the group, reads its detail back from the same store and
     * updates it before opening chat.
     */
    private final class OnJoinedGroup extends LobiAPICallback<APIRes.PostGroupJoinWithGroupUid> {

        OnJoinedGroup(Activity context) {
            super(context, false);
        }

        @Override
        public void onResponse(APIRes.PostGroupJoinWithGroupUid response) {
            super.onResponse(response);

            GroupValue value = response.group;
            TransactionDatastore.setGroup(value);
            GroupDetailValue loadedGroup = TransactionDatastore.getGroupDetail(value.getUid());
            // Stamps the current time as the last chat time on the copy passed to the chat screen.
            loadedGroup = GroupValueUtils.createBuilder(loadedGroup).
                    lastChatAt(System.currentTimeMillis()).build();

            // Tracking is posted before the chat opens; navigation itself runs on the handler.
            TrackingApiHelperKt.tryPostJoinedTrackingAdId(getContext(), value);
            final GroupDetailValue finalLoadedGroup = loadedGroup;
            postToHandler(() -> {
                ChatActivity.startChat(finalLoadedGroup);
                // Closes the create-group activity after the chat screen has been started.
                ActivityUtils.finishSafely(NewGroupSettingFragment.this.getActivity());
            });
        }
    }

    /**
     * Backs the dialog's list of subcategories; item ids are simply positions.
     */
    private class CategoriesAdapter extends BaseAdapter {
        private final List<PublicCategoryValue> mData = new ArrayList<PublicCategoryValue>();
        private final LayoutInflater mLayoutInflater;

        public CategoriesAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PublicCategoryValue getItem(int position) {
            return mData.get(position);
        }

        /**
         * Each change notifies the list so it redraws at once.
         */
        public void addAll(List<PublicCategoryValue> list) {
            mData.addAll(list);
            notifyDataSetChanged();
        }

        public void clearAll() {
            mData.clear();
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ItemHolder stored in the view tag; new rows are inflated and
            // tagged first.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.lobi_community_list_item_category, null);
                convertView.setTag(new ItemHolder(convertView));
            }

            PublicCategoryValue category = getItem(position);
            ItemHolder holder = (ItemHolder) convertView.getTag();
            holder.bind(category);
            return convertView;
        }

        private class ItemHolder {
            public final ListRow container;

            public ItemHolder(View v) {
                container = (ListRow) v.findViewById(R.id.lobi_community_title_row);
            }

            public void bind(PublicCategoryValue category) {
                // Row slot 0 is hidden and slot 1 shows only its main text, the category title,
                // with the second line hidden.
                ListRow.TwoLine rightContainer = (ListRow.TwoLine) container.getContent(1);
                container.getContent(0).setVisibility(View.GONE);
                rightContainer.setMainText(category.getTitle());
                rightContainer.setVisibility(1, View.GONE);

                // the arrow is shown only when the category contains sub categories
                final boolean hasNoSubCategories = category.getItems() == null
                        || category.getItems().size() <= 0
                        || "group".equals(category.getItems().get(0).getLeft());
                container.getContent(2).setVisibility(hasNoSubCategories ? View.GONE : View.VISIBLE);
            }
        }
    }
}
