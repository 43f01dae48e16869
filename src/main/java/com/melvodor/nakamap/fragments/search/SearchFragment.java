/*
 * Builds and drives the search tab's top screen: onCreateView inflates the layout, wires every
 * listener and creates a SearchTopPresenter, which then calls back through the
 * SearchTopContract.View methods here to show or hide each section (my games, filter content with
 * its spinner, new groups, hot groups above and below, reservations). refreshPage starts all loads
 * through the presenter, or defers them through mIsPendingLoading until onResume when the view
 * does not exist yet. Row methods fill rows that already sit in the inflated content layouts,
 * addressed by position, and reset every field because the rows are reused across loads.
 */
package com.melvodor.nakamap.fragments.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.ConnectivityUtil;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.value.FilterGroupValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;
import com.melvodor.libnakamap.value.ReservationValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.benefit.AdBaseActivity;
import com.melvodor.nakamap.activity.benefit.AdPreOrderActivity;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.advertisement.AdPlaces;
import com.melvodor.nakamap.advertisement.WifiAdContainer;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationAdType;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer;
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.MultiValueTextView;
import com.melvodor.nakamap.components.PromoteReservationDialogFragment;
import com.melvodor.nakamap.components.SearchBox;
import com.melvodor.nakamap.components.group.CategoryNameView;
import com.melvodor.nakamap.components.group.GroupInfoView;
import com.melvodor.nakamap.components.group.TagContainer;
import com.melvodor.nakamap.components.purchase.AppStateFacade;
import com.melvodor.nakamap.components.searchtop.FilterRepository;
import com.melvodor.nakamap.components.searchtop.MyGamesHorizontalLoadableListView;
import com.melvodor.nakamap.components.searchtop.MyGamesListAdapter;
import com.melvodor.nakamap.components.searchtop.MyGamesPagerLoader;
import com.melvodor.nakamap.components.searchtop.SearchTopContract;
import com.melvodor.nakamap.components.searchtop.SearchTopPresenter;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.search.KeyWordSearchActivity;
import com.melvodor.nakamap.utils.AdUtil;
import com.melvodor.nakamap.utils.DeviceUUID;
import com.melvodor.nakamap.utils.ResourcesUtils;
import com.melvodor.nakamap.utils.TutorialViewGroup;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 検索タブのトップページとなるFragment
 * ここから数多のページに遷移する
 */
public class SearchFragment extends BaseFragment
        implements
        RootActivity.DynamicContentFragment,
        SearchTopContract.View,
        MyGamesListAdapter.FilterItemListener {

    /**
     * Created anew in each onCreateView; every load goes through it, and it answers by calling the
     * show and hide methods of this fragment.
     */
    private SearchTopPresenter mPresenter;

    /**
     * Moment the filter spinner was last shown, or -1 before any showProgressBar; hideProgressBar
     * measures the spinner's time on screen from it.
     */
    private long mProgressBarCreatedTime = -1;
    /**
     * Runs the delayed hide of the filter spinner on the main thread; showProgressBar clears it so
     * a hide scheduled by an earlier load cannot hide the spinner of a newer one.
     */
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper());

    /**
     * Milliseconds the filter spinner stays visible at least, so a fast load does not make it
     * flash.
     */
    private static final int MINIMAL_DISPLAY_TIME = 500;
    /**
     * Upper bound of remaining reservation slots that still counts as running low; 1 to 1000
     * remaining gives the orange wording in showReservationsItem.
     */
    public static final int REST_COUNT = 1000;

    // 各リストのアイテム数
    public static final int RESERVATION_ITEM_NUM = 4;
    public static final int NEW_GROUP_ITEM_NUM = 4;
    public static final int ABOVE_HOT_GROUP_ITEM_NUM = 4;
    public static final int BELOW_HOT_GROUP_ITEM_NUM = 4;

    private MyGamesHorizontalLoadableListView mMyGamesListView;
    private MyGamesListAdapter mMyGamesListAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set by refreshPage when no view exists yet; onResume clears it and runs refreshPage again.
     */
    private boolean mIsPendingLoading = false;
    /**
     * Hidden on load failure and made visible again by each showNextHeaderAd.
     */
    private AdGenerationContainer mAdGenerationAdViewHeader;
    /**
     * Middle and footer ads are loaded or hidden on each reload depending on whether ads are
     * allowed.
     */
    private WifiAdContainer mInlineWifiAdContainer;
    private WifiAdContainer mFooterWifiAdContainer;

    private ScrollView mScrollView;
    private RelativeLayout mNetworkErrorView;
    private View mFilterContentContainer;
    private ProgressBar mFilterContentProgressBar;
    private TextView mFilterTitle;
    private TextView mFilterMemberNum;
    private TextView mFilterGroupNum;
    private View mFilterTotalCountInfoContainer;
    private View mNewGroupsLabel;
    private LinearLayout mNewGroupsContainer;
    private LinearLayout mNewGroupsContent;
    private View mNoNewGroupsView;
    private LinearLayout mHotGroupsAboveContainer;
    private LinearLayout mHotGroupsAboveContent;
    private View mNoHotGroupsView;
    private View mReservationsContainer;
    private LinearLayout mReservationsContent;
    private LinearLayout mHotGroupsBelowContainer;
    private LinearLayout mHotGroupsBelowContent;

    /**
     * リスト要素のイベントタイプの値
     */
    private static final String EVENT_VALUE_TAPPED_LIST_TYPE_NEW = "new"; // 新着グループ
    private static final String EVENT_VALUE_TAPPED_LIST_TYPE_SPIKE = "spike"; // 急上昇グループ

    /**
     * リスト要素のイベント中のアイテムの値
     */
    private static final String EVENT_VALUE_TAPPED_LIST_ITEM_TO_ALL = "to all"; // 全てを見るをタップ

    /**
     * リスト要素のイベント名
     */
    private static final String EVENT_KEY_TAPPED_LIST_TYPE = "tapped list type";
    private static final String EVENT_KEY_TAPPED_LIST_ITEM = "tapped list item";
    private static final String EVENT_NAME = "Tapped Search-tab any list";


    // グループアイコンのサイズ
    private static final int GROUP_ICON_SIZE = 128;
    private static final String TEXT_END_ELLIPSIS = "...";
    /**
     * One-character placeholder appended to official or authorized group names;
     * getGroupNameInsertedAuthorizedMark covers it with the official icon, so its length is
     * reserved when the name is cut.
     */
    private static final String AUTHORIZED_ICON_INSERT_STUB_STRINGS = "あ";

    /**
     * Margin in dp on the left, right and top of the 16:9 header ad.
     */
    private static final int HOUSE_AD_MARGIN = 16;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Opens the pre-order page for this reservation's ad id; used by the row itself and by the
     * already-reserved and limit buttons.
     */
    private View.OnClickListener buildStartAdPreOrderListener(final ReservationValue reservation) {
        return v -> AdPreOrderActivity.startAdPreOrderWithNoReferer(reservation.getAdId(), true);
    }

    /**
     * Reserve flow: fetch the device UUID, post the reservation with user token, ad id and install
     * id, and on success count a click and a conversion, swap the row's buttons and show the perk
     * dialog; itemView is the tapped row, so only that row changes.
     */
    private View.OnClickListener buildAdReserveListener(final View itemView, final ReservationValue reservation) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured once at click time and reused by the API callback and the dialog.
                FragmentActivity activity = getActivity();
                DeviceUUID.getUUID(activity.getApplicationContext(), new DeviceUUID.OnGetUUID() {
                    @Override
                    public void onGetUUID(String uuid) {
                        Map<String, String> params = new HashMap<>();
                        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
                        params.put("ad_id", reservation.getAdId());
                        params.put("install_id", uuid);

                        API.postAdReservation(params, new LobiAPICallback<APIRes.Success>(activity, true) {
                            @Override
                            public void onResponse(APIRes.Success response) {
                                super.onResponse(response);
                                runOnUiThreadSafely(() -> {
                                    AdUtil.countUpClick(reservation.getAdId(), "app");
                                    AdUtil.countUpConversion(getContext(), reservation.getAdId(), "app");

                                    // Shows the reserved state in place, without reloading the
                                    // list; the new button opens the pre-order page.
                                    itemView.findViewById(R.id.lobi_ad_reservation_button_reserve).setVisibility(View.GONE);
                                    View alreadyReserved = itemView.findViewById(R.id.lobi_ad_reservation_button_already_reserved);
                                    alreadyReserved.setVisibility(View.VISIBLE);
                                    alreadyReserved.setOnClickListener(buildStartAdPreOrderListener(reservation));

                                    PromoteReservationDialogFragment.showPromoteReservationDialog(
                                            activity, reservation.getPerkImage());
                                });
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * The list's own pager loader is passed so the presenter can restart paging of my games from
     * it.
     */
    private void refreshMyGame() {
        mPresenter.refreshMyGame(mMyGamesListView.getPagerLoader());
    }

    @Nullable
    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before anything below, since the listeners and the pager loader all call into
        // this presenter.
        mPresenter = new SearchTopPresenter(FilterRepository.getInstance(), this);

        View view = inflater.inflate(R.layout.lobi_search_fragment, container, false);

        SearchBox searchBox = view.findViewById(R.id.lobi_search_box);
        // Not focusable, so a tap never opens the keyboard here; it only fires the click that
        // opens the keyword search screen.
        searchBox.getEditText().setFocusable(false);
        searchBox.getEditText().setOnClickListener(
                v -> KeyWordSearchActivity.startKeyWordSearch());

        mSwipeRefreshLayout = view.findViewById(R.id.lobi_search_fragment_swipelayout);
        // Pull-to-refresh asks the presenter to reload all contents and turns its own indicator
        // off at once instead of waiting for the loads.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
                // The cast holds because the loader set on this list below is a
                // MyGamesPagerLoader.
                mPresenter.swipeRefreshAllContents(((MyGamesPagerLoader) mMyGamesListView.getPagerLoader()));
                mSwipeRefreshLayout.setRefreshing(false);
            }
        );

        // マイゲーム
        mMyGamesListView = view.findViewById(R.id.lobi_search_top_my_games);
        mMyGamesListAdapter = new MyGamesListAdapter(this);
        mMyGamesListView.setAdapter(mMyGamesListAdapter);
        // Each page request of the horizontal list is forwarded to the presenter with its offset.
        mMyGamesListView.setPagerLoader(new MyGamesPagerLoader() {
            @Override
            public void callAPI(API.APICallback<APIRes.GetFinderMyGame> callback, String offset) {
                mPresenter.loadMyGames(callback, offset);
            }
        });
        mMyGamesListView.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                // Pull-to-refresh is turned back on only once the horizontal scroll has come to
                // rest.
                boolean isIdle = (scrollState == AbsHListView.OnScrollListener.SCROLL_STATE_IDLE);
                /*
                 * マイゲームリストを横スクロールしている時に SwipeRefreshLayout が縦スクロールと判定されないようにする
                 */
                mSwipeRefreshLayout.setEnabled(isIdle);
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mScrollView = view.findViewById(R.id.lobi_search_top_scroll_view);
        mNetworkErrorView = view.findViewById(R.id.lobi_search_top_network_error);

        mFilterContentProgressBar = view.findViewById(R.id.lobi_search_top_filter_content_progress);
        // Tints the indeterminate spinner with the app's orange by multiplying its colours.
        mFilterContentProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.lobi_orange), PorterDuff.Mode.MULTIPLY);
        mFilterContentContainer = view.findViewById(R.id.lobi_search_top_filter_content_container);
        mFilterTitle = view.findViewById(R.id.lobi_search_top_filter_title);
        mFilterTotalCountInfoContainer = view.findViewById(R.id.lobi_search_top_filter_total_count_info_container);
        mFilterMemberNum = view.findViewById(R.id.lobi_search_top_filter_member_number);
        mFilterGroupNum = view.findViewById(R.id.lobi_search_top_filter_group_number);

        mAdGenerationAdViewHeader = view.findViewById(R.id.lobi_search_top_header_ad_generation_view);
        // A failed header ad is taken out of the layout; null is returned because the callback
        // type expects a return value.
        mAdGenerationAdViewHeader.setOnLoadFailed(() -> {
            mAdGenerationAdViewHeader.setVisibility(View.GONE);
            return null;
        });
        // Sizes the header ad to 16:9 of the screen width minus margins.
        mAdGenerationAdViewHeader.setLayoutParams(createHouseAdLayoutParams(getContext()));

        // 新着グループ
        mNewGroupsLabel = view.findViewById(R.id.lobi_search_top_new_groups_label);
        ((EmojiAppCompatTextView) view.findViewById(R.id.lobi_search_top_new_group_label_emoji)).setText("\ud83d\udc23");
        mNewGroupsContainer = view.findViewById(R.id.lobi_search_top_new_groups_container);
        // Each list container holds a content layout with the same id; the show and hide row
        // methods address its children by position.
        mNewGroupsContent = mNewGroupsContainer.findViewById(R.id.lobi_search_top_groups_content);
        TextView newGroupsSeeMore = view.findViewById(R.id.lobi_new_groups_see_more);
        // See-more for new groups opens the group filter with category and logs the type "new"
        // with item "to all".
        newGroupsSeeMore.setOnClickListener(v -> {
            mPresenter.startFilterGroupsWithCategory();
            sendCommonAnalytics(EVENT_VALUE_TAPPED_LIST_TYPE_NEW, EVENT_VALUE_TAPPED_LIST_ITEM_TO_ALL);
        });
        mNoNewGroupsView = view.findViewById(R.id.lobi_search_top_no_new_groups);

        // Hotグループ
        ((EmojiAppCompatTextView) view.findViewById(R.id.lobi_search_top_hot_group_label_emoji)).setText("\ud83d\ude80");
        mHotGroupsAboveContainer = view.findViewById(R.id.lobi_search_tab_hot_groups_above_container);
        mHotGroupsAboveContent = mHotGroupsAboveContainer.findViewById(R.id.lobi_search_top_groups_content);
        TextView hotGroupsSeeMore = view.findViewById(R.id.lobi_hot_groups_see_more);
        // See-more for hot groups opens the group filter without category and logs the type
        // "spike".
        hotGroupsSeeMore.setOnClickListener(v -> {
            mPresenter.startFilterGroups();
            sendCommonAnalytics(EVENT_VALUE_TAPPED_LIST_TYPE_SPIKE, EVENT_VALUE_TAPPED_LIST_ITEM_TO_ALL);
        });
        mNoHotGroupsView = view.findViewById(R.id.lobi_search_top_no_hot_groups);

        // 事前予約
        mReservationsContainer = view.findViewById(R.id.lobi_search_top_reservations_container);
        // The reservation banner and the unit button both open the pre-order menu page.
        View.OnClickListener seeMoreClickListener = v -> AdBaseActivity.startFromMenu("/ad_pre_order");
        mReservationsContainer.findViewById(R.id.lobi_search_top_list_item_reservation_banner)
                .setOnClickListener(seeMoreClickListener);
        mReservationsContent = view.findViewById(R.id.lobi_search_top_reservations_content);
        ((TextView) mReservationsContainer.findViewById(R.id.lobi_search_tab_list_unit_button))
                .setOnClickListener(seeMoreClickListener);

        // Hotグループ 下部
        mHotGroupsBelowContainer = view.findViewById(R.id.lobi_search_tab_hot_groups_below_container);
        mHotGroupsBelowContent = mHotGroupsBelowContainer.findViewById(R.id.lobi_search_top_groups_content);


        mInlineWifiAdContainer = view.findViewById(R.id.lobi_search_top_inline_ad_view);
        // Middle and footer ads are bound to their ad places by factory before any loadAd call.
        mInlineWifiAdContainer.init(AdPlaces.SearchMiddle.INSTANCE.getFactory());

        mFooterWifiAdContainer = view.findViewById(R.id.lobi_search_top_footer_ad_view);
        mFooterWifiAdContainer.init(AdPlaces.SearchBottom.INSTANCE.getFactory());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes a refresh that arrived while no view existed.
        if (mIsPendingLoading) {
            mIsPendingLoading = false;
            refreshPage();
        }
        // Updated on every resume, not only on refresh, so the unread count stays current after
        // returning from other screens.
        mPresenter.updateReservationUnreadText();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ad containers are destroyed with the view. The footer reference is cleared so that
        // refreshPage before the next onCreateView marks the load pending.
        mAdGenerationAdViewHeader.destroy();
        mInlineWifiAdContainer.destroy();
        mFooterWifiAdContainer.destroy();
        mFooterWifiAdContainer = null;
    }

    @Override
    public void refreshPage() {
        // Without a view there is nothing to fill; the request is kept for onResume.
        if (mFooterWifiAdContainer == null) {
            mIsPendingLoading = true;
            return;
        }
        // Offline, the error view replaces the scroll content and nothing is loaded.
        if (! ConnectivityUtil.isNetworkAvailable(getContext())) {
            showNetworkError();
            return;
        }
        // Loads run in this order: region, my games, filter content, ads, then the introduction
        // hint.
        mPresenter.loadMyRegion();
        refreshMyGame();
        loadFinderFilterContent();
        reloadAd();
        startIntroductionHint();
    }

    @Override
    public void onFilterClick(int position) {
        mPresenter.changeTargetFilter(position);
    }

    @Override
    public Context getViewContext() {
        return this.getContext();
    }

    @Override
    public void showProgressBar() {
        // Drops any pending delayed hide, then records the start time and swaps the content for
        // the spinner.
        mProgressHandler.removeCallbacksAndMessages(null);
        mProgressBarCreatedTime = System.currentTimeMillis();
        mFilterContentProgressBar.setVisibility(View.VISIBLE);
        mFilterContentContainer.setVisibility(View.GONE);
    }

    @Override
    public void hideProgressBar() {
        // Shown 200 ms ago gives a hide delayed by 300 ms; shown 700 ms ago hides at once; with no
        // prior show the -1 start makes the time large and hides at once.
        final long displayTime = System.currentTimeMillis() - mProgressBarCreatedTime;
        if (displayTime <= MINIMAL_DISPLAY_TIME) {
            mProgressHandler.postDelayed(() -> {
                mFilterContentProgressBar.setVisibility(View.GONE);
                mFilterContentContainer.setVisibility(View.VISIBLE);
            }, MINIMAL_DISPLAY_TIME - displayTime);
        } else {
            mFilterContentProgressBar.setVisibility(View.GONE);
            mFilterContentContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showMyGame(List<FilterRepository.FilterWithSelectState> myGames) {
        // The adapter receives its own list, so later changes to the presenter's list do not reach
        // it.
        mMyGamesListAdapter.replaceData(new ArrayList<>(myGames));
    }

    @Override
    public void showNetworkError() {
        mNetworkErrorView.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);
    }

    @Override
    public void hideNetworkError() {
        mNetworkErrorView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFooterLoaderView() {
        mMyGamesListView.dismissFooterLoaderView();
    }

    @Override
    public void showMyGameEditButton() {
        mMyGamesListView.showEditButton();
    }

    @Override
    public void showFilterName(String name) {
        mFilterTitle.setText(name);
    }

    @Override
    public void showFilterTotalCountInfo(int memberNum, int groupNum) {
        // Without a context the fragment is detached, and the texts are left as they are.
        Context context = getContext();
        if (context == null) return;
        final String formattedMemberNum =
                context.getString(R.string.lobi_number_of_people_belong_filter, memberNum);
        // The member count goes through a formatted resource, while the group count is just
        // prefixed to the groups label.
        final String formattedGroupNum = groupNum + context.getString(R.string.lobi_groups);

        mFilterMemberNum.setText(formattedMemberNum);
        mFilterGroupNum.setText(formattedGroupNum);

        mFilterTotalCountInfoContainer.setVisibility(View.VISIBLE);
        mFilterMemberNum.setVisibility(View.VISIBLE);
        mFilterGroupNum.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFilterTotalCountInfo() {
        Context context = getContext();
        if (context == null) return;
        mFilterTotalCountInfoContainer.setVisibility(View.GONE);
    }

    /**
     * Making it visible again undoes the GONE set by an earlier load failure.
     */
    private void showNextHeaderAd() {
        mAdGenerationAdViewHeader.reload();
        mAdGenerationAdViewHeader.setVisibility(View.VISIBLE);
    }

    /**
     * The new groups section has three states: rows shown, label with an empty message, or
     * everything hidden.
     */
    @Override
    public void showNewGroups() {
        mNewGroupsLabel.setVisibility(View.VISIBLE);
        mNewGroupsContainer.setVisibility(View.VISIBLE);
        mNoNewGroupsView.setVisibility(View.GONE);
    }

    @Override
    public void showNoNewGroups() {
        mNewGroupsLabel.setVisibility(View.VISIBLE);
        mNewGroupsContainer.setVisibility(View.GONE);
        mNoNewGroupsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNewGroups() {
        mNewGroupsLabel.setVisibility(View.GONE);
        mNewGroupsContainer.setVisibility(View.GONE);
        mNoNewGroupsView.setVisibility(View.GONE);
    }

    @Override
    public void showNewGroupItem(int position, GroupDetailValue groupDetailValue) {
        // The position must be an index of an existing row in the content layout.
        View childView = mNewGroupsContent.getChildAt(position);
        // The group is converted to FilterGroupValue and passed with false and no member count, so
        // taps on it log the type "new".
        showGroupItem(
                childView,
                SearchTopPresenter.convertGroupDetailValueToFilterGroupValue(groupDetailValue), false, null);
    }

    @Override
    public void hideNewGroupItem(int position) {
        View childView = mNewGroupsContent.getChildAt(position);
        childView.setVisibility(View.GONE);
    }

    @Override
    public void showAboveHotGroupItem(int position, FilterGroupValue group, String memberCount) {
        View childView = mHotGroupsAboveContent.getChildAt(position);
        // Both hot lists pass true, so taps in the lower hot list are logged as "spike" as well.
        showGroupItem(childView, group, true, memberCount);
    }

    @Override
    public void showBelowHotGroupItem(int position, FilterGroupValue group, String memberCount) {
        View childView = mHotGroupsBelowContent.getChildAt(position);
        showGroupItem(childView, group, true, memberCount);
    }

    /**
     * Fills a reused row, so every field, including ellipsizing and the click listener, is set
     * again on each call; isAboveHotGroup only chooses the analytics type.
     */
    private void showGroupItem(View childView, FilterGroupValue group, boolean isAboveHotGroup,
                               @Nullable String minMemberCount) {
        childView.setVisibility(View.VISIBLE);
        ((ImageLoaderRoundCornerView) childView.findViewById(R.id.lobi_search_top_group_item_icon))
                .loadImage(group.getIcon(), GROUP_ICON_SIZE);

        final CategoryNameView categoryNameView = childView.findViewById(R.id.categoryNameView);
        categoryNameView.show(group, minMemberCount);
        categoryNameView.setOnClickNameListener(new CategoryNameView.OnClickNameListener(){
            @Override
            public void onClickGame(GameValue game) {
                GameTopActivity.startGameTop(game);
            }

            @Override
            public void onClickCategory(PublicCategoryMinimalValue category) {
                SearchGroupActivity.startSearchGroup(category.getId());
            }
        });

        TextView name = childView.findViewById(R.id.lobi_search_top_group_item_group_name);
        final String groupName = group.getName();

        // 公式グループ と 認証済みグループ
        final boolean isOfficialOrAuthorizedGroup = (group.isOfficial() || group.isAuthorized());
        // Official or authorized names turn off automatic ellipsizing and get the placeholder
        // appended; the icon and any cut are applied once layout has measured the text.
        if (isOfficialOrAuthorizedGroup) {
            name.setEllipsize(null);
            name.setText(groupName + AUTHORIZED_ICON_INSERT_STUB_STRINGS);
            name.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the adjustment runs only once per name set, and not again
                    // after the text changes below.
                    name.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // True when the name wraps onto more than two lines.
                    final boolean isTwoLines = (name.getLineCount() > 2);
                    if (isTwoLines) {
                        // Offset just past the second line; with lineEnd 40 the first 36
                        // characters are kept and "..." plus the placeholder added, giving 40
                        // characters with the icon on the last.
                        final int lineEnd = name.getLayout().getLineEnd(1);
                        // 組織マーク分のTextEndEllipsisとAUTHORIZED_ICON_INSERT_STUB_STRINGSを考慮
                        String ellipsized = name.getText().subSequence(0, lineEnd - TEXT_END_ELLIPSIS.length() - AUTHORIZED_ICON_INSERT_STUB_STRINGS.length())
                                + TEXT_END_ELLIPSIS + AUTHORIZED_ICON_INSERT_STUB_STRINGS;
                        // The icon replaces the last character, which is the placeholder.
                        name.setText(getGroupNameInsertedAuthorizedMark(ellipsized, ellipsized.length() - AUTHORIZED_ICON_INSERT_STUB_STRINGS.length(), ellipsized.length()));
                    } else {
                        String currentText = name.getText().toString();
                        // Names within two lines keep their full text, with the icon over the
                        // trailing placeholder.
                        name.setText(getGroupNameInsertedAuthorizedMark(currentText, currentText.length() - AUTHORIZED_ICON_INSERT_STUB_STRINGS.length(), currentText.length()));
                    }
                }
            });
        } else {
            // Plain names let the TextView cut the end itself.
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setText(groupName);
        }

        GroupInfoView groupInfo = childView.findViewById(R.id.groupInfo);
        groupInfo.show(group);

        TagContainer groupTags = childView.findViewById(R.id.groupTagsContainer);
        groupTags.setTags(group.getTags());

        // A tap opens the group chat through the presenter and logs the group uid with the list
        // type.
        childView.setOnClickListener(v -> {
            mPresenter.startChat(group);
            if (isAboveHotGroup) {
                sendCommonAnalytics(EVENT_VALUE_TAPPED_LIST_TYPE_SPIKE, group.getUid());
            } else {
                sendCommonAnalytics(EVENT_VALUE_TAPPED_LIST_TYPE_NEW, group.getUid());
            }
        });
    }

    @Override
    public void hideAboveHotGroupItem(int position) {
        mHotGroupsAboveContent.getChildAt(position).setVisibility(View.GONE);
    }

    @Override
    public void hideBelowHotGroupItem(int position) {
        mHotGroupsBelowContent.getChildAt(position).setVisibility(View.GONE);
    }

    @Override
    public void showAboveHotGroups() {
        mHotGroupsAboveContainer.setVisibility(View.VISIBLE);
        mNoHotGroupsView.setVisibility(View.GONE);

    }

    @Override
    public void showNoAboveHotGroups() {
        // With no hot groups, the empty message takes the upper list's place.
        mHotGroupsAboveContainer.setVisibility(View.GONE);
        mNoHotGroupsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBelowHotGroups() {
        mHotGroupsBelowContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBelowHotGroups() {
        mHotGroupsBelowContainer.setVisibility(View.GONE);
    }

    @Override
    public void showUnreadText(String unreadCount) {
        // The unread badge sits inside the reservations container, so it follows that container's
        // visibility.
        View unreadLayout = mReservationsContainer.findViewById(R.id.lobi_search_top_list_unread_layout);
        TextView unreadText = unreadLayout.findViewById(R.id.lobi_search_top_list_unread_text);
        unreadLayout.setVisibility(View.VISIBLE);

        unreadText.setText(getString(R.string.lobi_ad_reservation_unread, unreadCount));
    }

    @Override
    public void hideUnreadText() {
        View unreadLayout = mReservationsContainer.findViewById(R.id.lobi_search_top_list_unread_layout);
        unreadLayout.setVisibility(View.GONE);
    }

    @Override
    public void showReservationContainer() {
        mReservationsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideReservationContainer() {
        mReservationsContainer.setVisibility(View.GONE);
    }

    @Override
    public void showReservationsItem(int position, ReservationValue reservation) {
        // The cast holds only while reservation rows are FrameLayouts in the layout.
        FrameLayout childLayout = (FrameLayout) mReservationsContent.getChildAt(position);
        childLayout.setVisibility(View.VISIBLE);
        childLayout.setOnClickListener(buildStartAdPreOrderListener(reservation));
        ((ImageLoaderView) childLayout.findViewById(R.id.lobi_ad_reservation_icon)).loadImage(reservation.getIcon());
        ((TextView) childLayout.findViewById(R.id.lobi_ad_reservation_name)).setText(reservation.getName());

        int restCount = reservation.getRemainingCount();
        int totalCount = reservation.getTotalCount();
        // Joined count is total minus remaining, e.g. total 5000 with 300 left gives 4700.
        int joinedNumber = totalCount - restCount;
        MultiValueTextView descView = (MultiValueTextView) childLayout.findViewById(R.id.lobi_ad_reservation_description);
        int filterColorId;

        // 1 to 1000 left (e.g. 300) gives orange text with a two-line variant; 0 left or more than
        // 1000 (e.g. 2000) gives gray text with the plain total wording.
        if (restCount > 0 && restCount <= REST_COUNT) {
            filterColorId = R.color.lobi_orange;
            descView.setText(getString(R.string.lobi_ad_reservation_join_total_count_rest, joinedNumber, reservation.getTotalCount()));
            descView.setSubString(getString(R.string.lobi_ad_reservation_join_total_count_rest_twe_lines, joinedNumber, reservation.getTotalCount()));
        } else {
            filterColorId = R.color.lobi_text_gray;
            descView.setText(getString(R.string.lobi_ad_reservation_join_total_count, joinedNumber, reservation.getTotalCount()));
        }
        descView.setTextColor(ResourcesUtils.getResourcesColor(getContext(), filterColorId));
        childLayout.findViewById(R.id.lobi_ad_reservation_new).setVisibility(
                reservation.isNew() ? View.VISIBLE : View.GONE);
        // All three buttons are hidden first because rows are reused; exactly one is shown below.
        childLayout.findViewById(R.id.lobi_ad_reservation_button_already_reserved).setVisibility(View.GONE);
        childLayout.findViewById(R.id.lobi_ad_reservation_button_limit).setVisibility(View.GONE);
        childLayout.findViewById(R.id.lobi_ad_reservation_button_reserve).setVisibility(View.GONE);
        // Reserved takes precedence over full, and full over reservable.
        if (reservation.isReserved()) {
            View buttonAlreadyReserved = childLayout.findViewById(R.id.lobi_ad_reservation_button_already_reserved);
            buttonAlreadyReserved.setVisibility(View.VISIBLE);
            buttonAlreadyReserved.setOnClickListener(buildStartAdPreOrderListener(reservation));
        } else if (reservation.getRemainingCount() == 0) {
            // 定員に達した表示
            View buttonLimit = childLayout.findViewById(R.id.lobi_ad_reservation_button_limit);
            buttonLimit.setVisibility(View.VISIBLE);
            buttonLimit.setOnClickListener(buildStartAdPreOrderListener(reservation));
        } else {
            View buttonReserve = childLayout.findViewById(R.id.lobi_ad_reservation_button_reserve);
            buttonReserve.setVisibility(View.VISIBLE);
            buttonReserve.setOnClickListener(buildAdReserveListener(childLayout, reservation));
        }
    }

    @Override
    public void hideReservationsItem(int position) {
        mReservationsContent.getChildAt(position).setVisibility(View.GONE);
    }

    @Override
    public void reloadAd() {
        showNextHeaderAd();
        reloadInlineAd();
        reloadFooterAd();
    }

    @Override
    public void startIntroductionHint() {
        mPresenter.startIntroductionHint();
    }

    @Override
    public void showIntroductionHint() {
        // The hint shows only while the root activity displays this fragment; the scroll view goes
        // to the top first. The cast assumes the host is a RootActivity.
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null && activity.isSearchFragmentDisplayed()) {
            mScrollView.fullScroll(View.FOCUS_UP);
            TutorialEditMyGame.build(getActivity()).display();
        }
    }

    @Override
    public boolean isActive() {
        // Attached state is taken from isAdded.
        return isAdded();
    }

    /**
     * Returns the text with the range from start to end drawn as the official icon, aligned to the
     * baseline.
     */
    private SpannableString getGroupNameInsertedAuthorizedMark(String replaceText, int start, int end) {
        final int padding = DeviceUtil.dp2Pixel(getContext(), 2);
        SpannableString sb = new SpannableString(replaceText);
        Drawable icon = getResources().getDrawable(R.drawable.lobi_icn_group_official_large);
        // Bounds start 2 dp in from the top left, so the icon is drawn 2 dp smaller than its
        // intrinsic size in each direction.
        icon.setBounds(padding, padding, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
        // Exclusive-inclusive makes text inserted at the end of the range join the icon span.
        sb.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return sb;
    }

    private void loadFinderFilterContent() {
        mPresenter.loadFilterContent();
    }

    /**
     * Picks one of four ad types by connection and position, e.g. not Wi-Fi and inline gives
     * SEARCH_TOP_INLINE; requireContext throws when the fragment is not attached.
     */
    private AdGenerationContainer createAdGenerationContainer(boolean isWifi, boolean isInline) {
        Context context = requireContext();
        AdGenerationContainer container = new AdGenerationContainer(context);
        AdGenerationAdType adType;
        if (isWifi) {
            adType = isInline ? AdGenerationAdType.SEARCH_TOP_INLINE_WIFI : AdGenerationAdType.SEARCH_TOP_FOOTER_WIFI;
        } else {
            adType = isInline ? AdGenerationAdType.SEARCH_TOP_INLINE : AdGenerationAdType.SEARCH_TOP_FOOTER;
        }
        container.setAdType(adType);
        return container;
    }

    private void reloadInlineAd() {
        // Ad permission is checked at every reload, so a change takes effect on the next refresh.
        if (AppStateFacade.isAllowAd()) {
            mInlineWifiAdContainer.loadAd();
        } else {
            mInlineWifiAdContainer.hideAd();
        }
    }

    private void reloadFooterAd() {
        if (AppStateFacade.isAllowAd()) {
            mFooterWifiAdContainer.loadAd();
        } else {
            mFooterWifiAdContainer.hideAd();
        }
    }

    /**
     * 全ての要素に共通のイベントを送信
     *
     * @param type "new" / "spike"
     * @param item 各項目のUID / "to all"
     */
    private static void sendCommonAnalytics(String type, String item) {
        // Any analytics failure is caught and sent to Crashlytics, so the tap's navigation is not
        // interrupted.
        try {
            CustomEvent event = new CustomEvent(EVENT_NAME);
            event.putCustomAttribute(EVENT_KEY_TAPPED_LIST_TYPE, type);
            event.putCustomAttribute(EVENT_KEY_TAPPED_LIST_ITEM, item);
            Answers.getInstance().logCustom(event);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds the edit-my-games hint from a fixed key, layout, content id and balloon background
     * passed to TutorialViewGroup.
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public static class TutorialEditMyGame {
        private static final String mKey = "FIRST_MYGAME_EDIT_SHOWN";
        private static final int mLayoutResId = R.layout.lobi_hint_search_top_edit_my_game;
        private static final int mContentId = R.id.lobi_hint_edit_my_game;
        private static final int mBackgroundResId = R.drawable.lobi_balloon_search_top_edit_my_game;

        public static TutorialViewGroup build(Context context) {
            return new TutorialViewGroup(context, mKey, mLayoutResId, mContentId, mBackgroundResId);
        }
    }

    /**
     * Width is the screen width minus the margin on both sides, height 9/16 of it, with no bottom
     * margin and centred.
     */
    public static LinearLayout.LayoutParams createHouseAdLayoutParams(Context context) {
        // 16：9 で
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // With a density of 3, 16 dp gives 48 px; on a 1080 px screen the width is 984 and the
        // height 553, the fraction dropped by integer division.
        int horizontalMargin = DeviceUtil.dp2Pixel(context, HOUSE_AD_MARGIN);
        int width = metrics.widthPixels - horizontalMargin * 2;
        int height = width * 9 / 16;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(horizontalMargin, horizontalMargin, horizontalMargin, 0);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }
}
