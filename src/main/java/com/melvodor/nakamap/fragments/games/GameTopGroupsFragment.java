/*
 * Builds the group list on a game's top screen, row by row, in a LinearLayout. The host activity
 * supplies the game, the gift flag and the callbacks. The host reports that game details loaded
 * through onGetGameDetailSuccess, which clears the rows and calls startPageLoadAPI to request the
 * first page of groups. The response callback posts to the handler and appends the rows: an
 * optional gift row, a create-group row, one row per group, an optional see-more row and a bottom
 * margin. It then tells the host once layout has run. An empty result or an error shows the
 * not-found view instead of the list.
 */
package com.melvodor.nakamap.fragments.games;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.utils.ViewUtils;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.benefit.AdPrizeGroupsActivity;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.activity.game.GameTopContentGroupsActivity;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.pref.GeneralPrefManager;
import com.melvodor.nakamap.search.GroupListAdapter;
import com.melvodor.nakamap.search.OnSearchItemSelectedListener;
import com.melvodor.nakamap.utils.TutorialUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameTopGroupsFragment extends BaseFragment implements OnSearchItemSelectedListener, GroupListAdapter.OnSelectGroupListener {
    /**
     * Sent as the "count" parameter, so at most this many groups are asked for per request.
     */
    public static final int DEFAULT_GET_COUNT_PAR_PAGE = 30;
    /**
     * Only this page is requested here; the see-more screen receives the groups of this first
     * page.
     */
    public static final int INIT_LOADER_PAGE = 1;

    private GameTopFragmentListener mGameTopFragmentListener;

    private LinearLayout mLinearLayout;
    private View mSeeMoreListItem;
    private View mLoadingFooterView;
    private View mNotFoundView;
    /**
     * Reset to null before each reload, then set to the first row bound in the next successful
     * load.
     */
    private View mFirstGroupView;
    private View mGiftGroupNaviListItem;
    private View mCreateGroupListItem;
    /**
     * Groups of the last non-empty response; stays null until one arrives and is kept when a later
     * response is empty.
     */
    private  List<GroupDetailValue> mFirstPageGroups;

    private LayoutInflater mLayoutInflater;
    private View mListBottomMarginView;
    /**
     * Set true after the first onGetGameDetailSuccess call.
     */
    private boolean mIsFirstPageLoad;
    /**
     * This class only ever sets this to true, in onCreate, so the reload check in
     * onGetGameDetailSuccess passes on every call after creation.
     */
    private boolean mIsOnResumeReload = false;
    /**
     * False while a request is in flight and true once it ends; the host reads it through
     * isDoneGetGroup.
     */
    private boolean mIsDoneGetGroup = false;

    private boolean mFromInitTutorial;

    public View getFirstGroupView() {
        return mFirstGroupView;
    }

    public boolean isDoneGetGroup() {
        return this.mIsDoneGetGroup;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a GameTopActivity; any other context throws
        // ClassCastException here.
        mGameTopFragmentListener = (GameTopActivity) context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsOnResumeReload = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is cast to ViewGroup because the not-found view is added straight to it below.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.lobi_game_top_fragment, container, false);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.lobi_game_top_list_layout);
        mLoadingFooterView = v.findViewById(R.id.lobi_game_top_loading_view);
        mLoadingFooterView.setVisibility(View.GONE);

        // Rows are inflated without a parent so they can be appended to the list on each load and
        // reused after removeAllViews.
        mSeeMoreListItem = inflater.inflate(R.layout.lobi_game_top_see_more_list_item, null, false);
        mSeeMoreListItem.setVisibility(View.GONE);

        mSeeMoreListItem.findViewById(R.id.lobi_game_see_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mSeeMoreButton) {
                onSeeMoreButtonClick();
            }
        });
        
        mNotFoundView = mLayoutInflater.inflate(R.layout.lobi_game_top_groups_not_found_view, null, false);
        v.addView(mNotFoundView);
        mNotFoundView.setVisibility(View.GONE);

        mListBottomMarginView = mLayoutInflater.inflate(R.layout.lobi_margin_view, null);

        // The loading view shows and hides both the list and the not-found view until the first
        // response or error.
        setLoadingVisibility(true);

        mNotFoundView.findViewById(R.id.lobi_game_top_groups_not_found_button).setOnClickListener(new CreateGroupOnClickListener());

        mCreateGroupListItem = mLayoutInflater.inflate(R.layout.lobi_game_group_list_create_group_item, null, false);
        mCreateGroupListItem.findViewById(R.id.lobi_create_group_button).setOnClickListener(new CreateGroupOnClickListener());

        mGiftGroupNaviListItem = mLayoutInflater.inflate(R.layout.lobi_gift_group_navi_list_item, null, false);

        mGiftGroupNaviListItem.findViewById(R.id.lobi_gift_group_navi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdPrizeGroupsActivity.startAdPrizeGroups();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mGameTopFragmentListener.onResumeFragment();
    }

    /**
     * Returns without changing the loading state when the host has no game yet. Otherwise it sends
     * the user token, the game uid, count 30 and page 1.
     */
    public void startPageLoadAPI() {
        GameValue gameValue = mGameTopFragmentListener.getGameValue();
        if (gameValue == null) {
            return;
        }
        mIsDoneGetGroup = false;
        setLoadingVisibility(true);
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("uid", gameValue.getUid());
        params.put("count", String.valueOf(DEFAULT_GET_COUNT_PAR_PAGE));
        params.put("page", String.valueOf(INIT_LOADER_PAGE));
        API.getGameGroups(params, new GameGroupsAPICallback(getActivity()));
    }

    public void onSeeMoreButtonClick() {
        if (mGameTopFragmentListener.getGameValue() != null) {
            // The cast requires the response list to be an ArrayList. Before any non-empty load it
            // passes null.
            GameTopContentGroupsActivity.startGameTopContentGroups(mGameTopFragmentListener.getGameValue(), (ArrayList<GroupDetailValue>) mFirstPageGroups);
        }
    }

    @Override
    public void onSearchItemSelected(View view, int position, int id, Object object) {
        // The tutorial event is logged only while the highlight preference is set, and clearing
        // the preference makes that happen once.
        if(GeneralPrefManager.isGametopHighlight(getContext())){
            TutorialUtil.sendEventLog("Group Join Tutorial Select Group");
            GeneralPrefManager.setIsGametopHighlight(getContext(), false);
        }
    }

    private class GameGroupsAPICallback extends LobiAPICallback<APIRes.GetGameGroups> {

        public GameGroupsAPICallback(Context context) {
            super(context, false);
        }

        @Override
        public void onResponse(final APIRes.GetGameGroups response) {
            super.onResponse(response);
            // When the view is gone the response is dropped and mIsDoneGetGroup stays false.
            if (!hasView()) {
                return;
            }
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    mIsDoneGetGroup = true;
                    List<GroupDetailValue> groups = response.groups;
                    final int size = groups.size();
                    // An empty page shows the not-found view and adds no rows, so the gift, create
                    // and margin rows are left out too.
                    if (size <= 0) {
                        setNotFoundVisibility(true);
                        return;
                    } else {
                        setNotFoundVisibility(false);
                    }
                    mFirstPageGroups = groups;

                    // The gift row is added only when the host reports a granted gift of exactly
                    // 1.
                    if (mGameTopFragmentListener.getGrantedGift() == 1) {
                        ViewUtils.addViewSafely(mLinearLayout, mGiftGroupNaviListItem);
                    }

                    ViewUtils.addViewSafely(mLinearLayout, mCreateGroupListItem);

                    for (int i = 0; i < size; i++) {
                        GroupDetailValue groupDetailValue = groups.get(i);
                        // Each row gets its index and this fragment as both the search-item and
                        // group-select listener.
                        View view = GroupListAdapter.setupAndBindView(mLayoutInflater,
                                null,
                                groupDetailValue,
                                mGameTopFragmentListener.getGameValue().getUid(),
                                i,
                                GameTopGroupsFragment.this,
                                null,
                                GameTopGroupsFragment.this);
                        // Only the first row view bound since the rows were last cleared is kept;
                        // later rows of the same load do not replace it.
                        if(mFirstGroupView == null){
                            mFirstGroupView = view;
                        }
                        ViewUtils.addViewSafely(mLinearLayout, view);
                    }

                    // The server marks the last page with nextPage "-1". Any other value, such as
                    // "2" or null, shows the see-more row.
                    boolean hasNext = !"-1".equals(response.nextPage);
                    if (hasNext) {
                        mSeeMoreListItem.setVisibility(View.VISIBLE);
                        ViewUtils.addViewSafely(mLinearLayout, mSeeMoreListItem);
                    } else {
                        mSeeMoreListItem.setVisibility(View.GONE);
                    }

                    ViewUtils.addViewSafely(mLinearLayout, mListBottomMarginView);

                    mIsDoneGetGroup = true;

                    // The listener removes itself on the first layout pass, so onLoadGroupList
                    // runs once per load and only after the new rows are laid out.
                    mLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mGameTopFragmentListener.onLoadGroupList();
                        }
                    });
                }
            });
        }

        @Override
        public void onPostError() {
            super.onPostError();
            // Unlike onResponse, this sets the flag at once, before the posted UI change.
            mIsDoneGetGroup = true;
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    setNotFoundVisibility(true);
                }
            });
        }
    }

    /**
     * The host must implement this interface. getGameValue may return null, which stops loads and
     * see-more navigation.
     */
    public interface GameTopFragmentListener {
        GameValue getGameValue();

        int getGrantedGift();

        void onLoadGroupList();

        void onResumeFragment();
    }

    public static GameTopGroupsFragment newInstance() {
        return new GameTopGroupsFragment();
    }

    /**
     * The not-found view and the list are shown one at a time, and the loading view is always
     * hidden. Nothing changes if the fragment is detached or has no activity.
     */
    private void setNotFoundVisibility(boolean visible) {
        if (isDetached()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (mNotFoundView != null) {
            mNotFoundView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (mLinearLayout != null) {
            mLinearLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (mLoadingFooterView != null) {
            mLoadingFooterView.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the loading view hides the list and the not-found view. Hiding it leaves their
     * visibility as it was. A missing loading view is reported to Crashlytics instead of throwing.
     */
    private void setLoadingVisibility(boolean visibility) {
        if (isDetached()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (mLoadingFooterView == null) {
            Crashlytics.logException(new NakamapException.Error("mLoadingFooterView is null"));
            return;
        }
        mLoadingFooterView.setVisibility(visibility ? View.VISIBLE : View.GONE);
        if (visibility) {
            mNotFoundView.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used by both the not-found button and the create-group row, with "GameTop" as the origin
     * label. The game value passed on may be null.
     */
    private class CreateGroupOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GameValue gameValue = mGameTopFragmentListener.getGameValue();
            GroupCreateActivity.start(v.getContext(), gameValue, "GameTop");
        }
    }

    /**
     * Because mIsOnResumeReload is true once onCreate has run, each call clears the rows, resets
     * the first-row view and requests page 1 again. Clearing first keeps the reused rows from
     * being added twice.
     */
    public void onGetGameDetailSuccess() {
        if (!mIsFirstPageLoad || mIsOnResumeReload) {
            if (mLinearLayout != null && mLinearLayout.getChildCount() > 0) {
                mLinearLayout.removeAllViews();
            }
            mFirstGroupView = null;
            startPageLoadAPI();
        }
        mIsFirstPageLoad = true;
    }

    /**
     * A failed detail load gives the same screen as an empty group list.
     */
    public void onGetGameDetailFailure() {
        setNotFoundVisibility(true);
    }

    @Override
    public void onSelectGroup(GroupDetailValue groupInfo) {
        // Picks the tutorial variant of the chat screen when the fragment came from the initial
        // tutorial.
        if (mFromInitTutorial) {
            ChatActivity.startChatFromFromInitialTutorial(groupInfo);
        } else {
            ChatActivity.startChat(groupInfo, true);
        }
    }
}
