/*
 * Hosts the app's top screen: a ViewPager of five tab pages described by the RootActivityTab enum,
 * a PagerSlidingTabStrip bound to it, and a RootPagerAdapter that builds each page's fragment and
 * keeps per-tab badge flags and counts. onCreate wires the pager, then the tab strip, then picks
 * the starting tab, whose page-selected listener refreshes the page, sets the action bar title and
 * sends analytics. Local broadcasts and fragment callbacks change the selected tab or badge state,
 * and these all go through the adapter. The last chosen tab is stored under the
 * "ACCOUNT"/"LAST_STARTED_TAB_POSITION" key, so the next launch can reopen it.
 */
package com.melvodor.nakamap.activity.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.SuggestReviewActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.components.RootTabView;
import com.melvodor.nakamap.components.UpdateBlogDialogFragment;
import com.melvodor.nakamap.components.browser.InnerBrowserFacade;
import com.melvodor.nakamap.fcm.FCMHelper;
import com.melvodor.nakamap.fragments.GenericGroupListFragment;
import com.melvodor.nakamap.fragments.OtherFragment;
import com.melvodor.nakamap.fragments.activity.TimelineFragment;
import com.melvodor.nakamap.fragments.search.SearchFragment;
import com.melvodor.nakamap.live.LiveStreamService;
import com.melvodor.nakamap.localnotification.RootSelectLocalNotificationListFragment;
import com.melvodor.nakamap.pref.VoiceChatPrefManager;
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardManager;
import com.melvodor.nakamap.tracking.answers.NotificationAnswersManager;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.BlogUtil;
import com.melvodor.nakamap.utils.CacheFileUtil;
import com.melvodor.nakamap.utils.CheckInstallPathUtil;
import com.melvodor.nakamap.utils.InlineAdManager;
import com.melvodor.nakamap.utils.LocalNotificationUtil;
import com.melvodor.nakamap.utils.LoginProcessUtils;
import com.melvodor.nakamap.utils.NewMarkUtil;
import com.melvodor.nakamap.utils.PushNotificationHelper;
import com.melvodor.nakamap.utils.TutorialUtil;
import com.melvodor.nakamap.voice.VoiceChatActivity;
import com.melvodor.nakamap.voice.VoiceChatService;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RootActivity extends SuggestReviewActivity implements GenericGroupListFragment.GenericGroupListInterface,
																																			MyGameListFragment.MyGameListFragmentListener,
																																			UpdateBlogDialogFragment.UpdateBlogDialogFragmentListener {


	/**
	 * Local broadcast actions; each one that onCreate registers has its own branch in
	 * mBroadcastReceiver.
	 */
	public static final String ACTION_REFRESH_MYGROUP_BADGE = "com.melvodor.nakamap.activity.group.ACTION_REFRESH_MYGROUP_BADGE";
	public static final String ACTION_REFRESH_GROUP_LIST = "com.melvodor.nakamap.activity.group.REFRESH_GROUP_LIST";
	public static final String ACTION_REFRESH_NOTIFICATION = "com.melvodor.nakamap.activity.group.REFRESH_NOTIFICATION";
	public static final String ACTION_MOVE_MYGROUP_BOOKMARK = "com.melvodor.nakamap.activity.group.ACTION_MOVE_MYGROUP_BOOKMARK";
	public static final String ACTION_OPEN_DISCOVER = "com.melvodor.nakamap.activity.group.ACTION_OPEN_DISCOVER";

	public static final String ON_ACCOUNT_CHANGE = "com.melvodor.nakamap.activity.group.ON_ACCOUNT_CHANGE";
	public static final String EXTRAS_AUTO_BIND_USER = "auto_bind_user";
	public static final String EXTRAS_OPEN_NOTIFICATION = "open_notification";

	public static final String GROUP_LIST_REFRESHED = RootActivity.class.getCanonicalName() + ".GROUP_LIST_REFRESHED";

	/**
	 * Bundle key for the pager adapter state; initViewPager reads the same key through an equal
	 * string literal, so the two must stay in step.
	 */
	private static final String BUNDLE_PAGEADAPTER_STATE = "pageadapter_state";

	/**
	 * Delay in milliseconds before a launching Nakamap activity is finished in
	 * startRootActivityWithBindUser.
	 */
	private static final int FINISHER_DURATION = 500;

	private ViewPager mRootViewPager;
	private RootPagerAdapter mRootPagerAdapter;
	/**
	 * Tab shown now; set by initTabPosition and by the page-selected listener, and read by
	 * onResume and onDismissDialog.
	 */
	private RootActivityTab mSelectTab;
	/**
	 * Exposed through the getter and setter below; onCreate and a failed group refresh set it back
	 * to true.
	 */
	private boolean mShouldLoadFromNetwork = true;
	/**
	 * Set in onPause and cleared in onResume, so the first onResume after onCreate does not
	 * refresh the page a second time after initTabPosition has already refreshed it.
	 */
	private boolean mShouldRefreshFragmentOnResume = false;
	/**
	 * Path of this screen in the PathRouter stack.
	 */
	public static final String PATH_ROOT = "/";

	public static void startRootActivity(final Activity activity) {
		startRootActivityWithBindUser(activity, null);
	}

	/**
	 * Finishes the caller, then clears the path stack and starts the root with the given user,
	 * which may be null, stored under EXTRAS_AUTO_BIND_USER. onCreate reads that extra, and a
	 * non-null user there stops the update blog popup.
	 */
	public static void startRootActivityWithBindUser(final Activity activity, final UserValue userValue) {
		if (activity instanceof Nakamap) {
			// Nakamapから起動した場合は少し遅らせてfinishする
			new Handler(Looper.getMainLooper()).postDelayed(activity::finish, FINISHER_DURATION);
		} else {
			activity.finish();
		}
		final Bundle savedState = new Bundle();
		savedState.putSerializable(EXTRAS_AUTO_BIND_USER, userValue);
		PathRouter.removeAllPathsAndStartRoot(savedState);
	}

	/** PathスタックにROOTが積まれていなければ処理を実行する.
   * @return trueならRootが存在する. falseだとRootActivity起動処理のみされ、すぐにはRootActivityは起動されない */
	public static boolean startRootActivityIfNotStarted() {
		// Reads the result before the stack is changed, so the return value shows whether a root
		// existed before this call.
		final boolean has = PathRouter.hasPath(PATH_ROOT);
		if (! has) {
			PathRouter.removeAllThePaths();
			PathRouter.startPath(PATH_ROOT);
		}
		return has;
	}

	/**
	 * Writes the same key that initTabPosition reads, so the next launch opens this tab.
	 */
	public static void changeLastSelectedTabPosition(final RootActivityTab tab) {
		AccountDatastore.setKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", tab.getPosition());
	}

	@Override
	protected PathRouterEventReceiver createPathRouterEventReceiver(){
		// Adds the PathRouter activity-created action to the actions the base receiver already
		// listens for.
		return new PathRouterEventReceiver(this) {
			@Override protected void addActions(IntentFilter intentfilter) {
				super.addActions(intentfilter);
				intentfilter.addAction("com.melvodor.nakamap.components.PathRouter.ACTIVITY_ONCREATE");
			}
		};
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.root_activity);

		final Intent intent = getIntent();

		// Root Pager
		initViewPager(savedInstanceState);
		initTab();

		mShouldLoadFromNetwork = true;

		// Listens for every action constant above except GROUP_LIST_REFRESHED; onDestroy
		// unregisters it.
		NakamapBroadcastManager.registerLocalReceiver(this, mBroadcastReceiver, ON_ACCOUNT_CHANGE, ACTION_REFRESH_GROUP_LIST, ACTION_REFRESH_MYGROUP_BADGE, ACTION_MOVE_MYGROUP_BOOKMARK, ACTION_OPEN_DISCOVER, ACTION_REFRESH_NOTIFICATION);

		FCMHelper.addFCMRegisterFragment(this);
		// Runs before showNoticePopups, which marks the recommend-groups tutorial as shown. On a
		// very first launch initTabPosition therefore still sees the flag unset and opens the
		// SEARCH tab.
		initTabPosition(intent);
		// Covers SEARCH, ACTIVITY and OTHERS; the HOME badge is updated only when
		// ACTION_REFRESH_MYGROUP_BADGE arrives.
		updateTabUnreadBadge();

		LoginProcessUtils.moveToPreviousScreen(this);

		InnerBrowserFacade.bindCustomTabsService(this);

		final UserValue myUser = AccountDatastore.getCurrentUser();
		// Passes 0 as the third argument, where onResume passes 300000, and does no null check on
		// the user, which onResume does.
		LocalNotificationUtil.updateNumUnreadMentionNotificationFromServer(this, myUser, 0, null);

		// The root screen is the bottom of the stack, so the home/up button is turned off.
		final ActionBar ab = getSupportActionBarWithAssertNotNull();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(false);

		final UserValue autoBindUser = (UserValue) intent.getSerializableExtra(EXTRAS_AUTO_BIND_USER);
		showNoticePopups(autoBindUser);

		AnalyticsUtil.updateEnabled(myUser);

		StampVideoRewardManager.getInstance().fetchCampaignData(this, myUser);

		CheckInstallPathUtil.sendLogWhenInstalledDifferentPath(this, myUser);

		CacheFileUtil.deleteCacheIfOverflowed(this);
	}


	@Override protected void onResume() {
		super.onResume();

		// InlineAdの読み込み
		InlineAdManager.getInstance().updateInlineAdsCache(this);

		// Each resume re-reads the current user, requests migration of shout settings and
		// re-checks the SEARCH and OTHERS new marks.
		PushNotificationHelper.requestMigrateShoutSettingToServer(this, AccountDatastore.getCurrentUser());

		updateSearchUnreadBadge();
		updateOtherUnreadBadge();

		final UserValue myUser = AccountDatastore.getCurrentUser();
		if (myUser != null) {
			LocalNotificationUtil.updateNumUnreadMentionNotificationFromServer(this, myUser, 300000, null);
		}

		// Set only by onPause, so this refreshes the current tab only when coming back from a
		// paused state.
		if (mShouldRefreshFragmentOnResume) {
			refreshFragmentPage(mSelectTab);
			mShouldRefreshFragmentOnResume = false;
		}
	}

	@Override protected void onPause() {
		super.onPause();
		mShouldRefreshFragmentOnResume = true;
	}

	@Override protected void onDestroy() {
		// Undoes the receiver, FCM fragment and custom tabs binding from onCreate before the base
		// class tears down.
		NakamapBroadcastManager.unregisterLocalReceiver(this, mBroadcastReceiver);
		FCMHelper.removeFCMRegisterFragment(this);

		InnerBrowserFacade.unbindCustomTabsService(this);

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Null only if initViewPager has not run; the saved adapter state lets initViewPager
		// restore fragment state after recreation.
		if (mRootPagerAdapter != null) {
			// PagerAdapterのステートを保存する
			outState.putParcelable(BUNDLE_PAGEADAPTER_STATE, mRootPagerAdapter.saveState());
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Casts the HOME page to MyGroupFragment; findFragmentByPosition creates the fragment
			// if it does not exist yet. A false result from the refresh leaves
			// mShouldLoadFromNetwork true so a later load is known to still need the network.
			if (ACTION_REFRESH_GROUP_LIST.equals(action)) {
				// refresh_group_list
				final MyGroupFragment fragment = (MyGroupFragment) mRootPagerAdapter.findFragmentByPosition(mRootViewPager, RootActivityTab.HOME.getPosition());
				if (!fragment.refreshGroupsFromServer()) {
					mShouldLoadFromNetwork = true;
				}
			} else if (ACTION_REFRESH_MYGROUP_BADGE.equals(action)) {
				// refresh_mygroup_badge
				if (mRootPagerAdapter == null) {
					return;
				}
				updateHomeUnreadBadge();
			} else if (ACTION_MOVE_MYGROUP_BOOKMARK.equals(action)) {
				// skip if current is home page
				if (!isTabDisplayed(RootActivityTab.HOME)) {
					mRootViewPager.setCurrentItem(RootActivityTab.HOME.getPosition());
				}

				final MyGroupFragment fragment = (MyGroupFragment) mRootPagerAdapter.findFragmentByPosition(mRootViewPager, RootActivityTab.HOME.getPosition());
				fragment.onClickGoBookmarkChatList();
			} else if (ACTION_OPEN_DISCOVER.equals(action)) {
				// mDrawerLayout comes from the base activity and may be null, so it is checked
				// before use.
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawers();
				}
				if (!isTabDisplayed(RootActivityTab.SEARCH)) {
					mRootViewPager.setCurrentItem(RootActivityTab.SEARCH.getPosition());
				}
				// Drops every path stacked above the root so the SEARCH tab is what remains shown.
				PathRouter.removePathsGreaterThan(PATH_ROOT);
			} else if(TextUtils.equals(action, ACTION_REFRESH_NOTIFICATION)) {
				// Copies the locally held unread mention count onto the BELL_NOTIFICATION tab
				// badge and its fragment.
				updateAdapterNumberBadgeCount(RootActivityTab.BELL_NOTIFICATION, LocalNotificationUtil.getNumUnreadMentionNotifications());
			}
		}
	};

	@Override public void onBackPressed() {
		// Back on the root asks for confirmation; on OK it stops the live stream and voice chat
		// services before finishing, and Cancel or the neutral button leave the app open.
		ConfirmDialogFragment.build(this)
				.setMessage(R.string.lobi_confirm_finish_app)
				.setPositive(R.string.lobi_ok)
				.setNegative(R.string.lobi_cancel)
				.setListener(new ConfirmDialogFragment.OnClickListener() {
					@Override public void onPositiveClick(final DialogInterface dialog, final int whichButton, final Bundle extras) {
						LiveStreamService.stopService(RootActivity.this);
						VoiceChatService.stopVoiceChatService(RootActivity.this);
						finish();
					}

					@Override public void onNegativeClick(final DialogInterface dialog, final int whichButton, final Bundle extras) {

					}

					@Override public void onNeutralClick(final DialogInterface dialog, final int whichButton, final Bundle extras) {
					}
				})
				.showOnce();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Sends a tracking event for the notification menu item but still lets the base class
		// handle the item.
		if (id == R.id.notification) {
			new NotificationAnswersManager.Builder().place("root").build().sendEvent();
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isSearchFragmentDisplayed() {
		return isTabDisplayed(RootActivityTab.SEARCH);
	}

	private void initViewPager(final Bundle savedInstanceState) {
		mRootViewPager = (ViewPager) findViewById(R.id.lobi_root_viewpager);
		mRootPagerAdapter = new RootPagerAdapter(getSupportFragmentManager(), RootActivity.this);
		// Null on a fresh start; after recreation this holds the state saved in
		// onSaveInstanceState.
		final Parcelable parcelable = savedInstanceState != null ? savedInstanceState.getParcelable("pageadapter_state") : null;

		if (parcelable != null) {
			mRootPagerAdapter.restoreState(parcelable, getClassLoader());
		}
		mRootViewPager.setAdapter(mRootPagerAdapter);
		// Sets the offscreen limit to the tab count, so all five pages stay attached and
		// findFragmentByPosition can usually return a live fragment.
		mRootViewPager.setOffscreenPageLimit(mRootPagerAdapter.getCount());
	}

	private void initTab() {
		final PagerSlidingTabStrip tabsView = (PagerSlidingTabStrip) findViewById(R.id.lobi_sliding_tabs);
		// Binding the strip to the pager makes it ask the adapter's getCustomTabView for each tab
		// view.
		tabsView.setViewPager(mRootViewPager);
		tabsView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, final float positionOffset, final int positionOffsetPixels) {}

			@Override
			public void onPageSelected(final int position) {
				mSelectTab = RootActivityTab.getTab(position);
        refreshFragmentPage(mSelectTab);
        // Persists the index so the next launch can reopen this tab; this is the same key as
        // changeLastSelectedTabPosition.
        AccountDatastore.setKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", position);
			}

			@Override public void onPageScrollStateChanged(final int state) {}
		});
	}

	private void initTabPosition(Intent intent) {
		final boolean fromLocalNotification = intent.getBooleanExtra(EXTRAS_OPEN_NOTIFICATION, false);
		// -1 means no tab has been stored yet for this account.
		final int lastStartedTabPosition = AccountDatastore.getKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", -1);
		final boolean showedGroupListTutorial = lastStartedTabPosition != -1;
		// Priority: notification extra, then stored tab, then first-launch default. For example, a
		// stored value of 7 matches no tab, so getTab logs the failure and HOME is used.
		if (fromLocalNotification) {
			// show notification tab if intent extras has "open_notification"
			mSelectTab = RootActivityTab.BELL_NOTIFICATION;
		} else if (showedGroupListTutorial) {
			// open last selected tab
			mSelectTab = RootActivityTab.getTab(lastStartedTabPosition, RootActivityTab.HOME);
		} else {
			// show MyGroup tab if tutorial is shown otherwise Search tab
			mSelectTab = TutorialUtil.getIsShown("JOIN_RECOMMEND_GROUPS_DIALOG_SHOWN") ?
					RootActivityTab.HOME : RootActivityTab.SEARCH;
			// Stores the default at once, so later launches take the stored-tab branch.
			AccountDatastore.setKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", mSelectTab.getPosition());
		}
		// setCurrentItem on the page already shown does not fire onPageSelected, so the page is
		// refreshed directly in that case.
		if (isTabDisplayed(mSelectTab)) {
			refreshFragmentPage(mSelectTab);
		} else {
			mRootViewPager.setCurrentItem(mSelectTab.getPosition());
		}
	}

	/**
	 * Called on each tab change and on resume: sets the title, lets a DynamicContentFragment
	 * reload and redraws the tab strip, loads ads on the group page, then sends the tab's
	 * analytics screen.
	 */
	private void refreshFragmentPage(RootActivityTab selectTab) {
		Timber.d("refreshFragmentPage");

		updateActionBar(selectTab);

		// findFragmentByPosition returns the existing fragment or creates one, so the instanceof
		// checks below see the real page.
		final Fragment fragment = mRootPagerAdapter.findFragmentByPosition(mRootViewPager, selectTab.getPosition());
		if (fragment instanceof DynamicContentFragment) {
			((DynamicContentFragment) fragment).refreshPage();
			// Tabの表示を更新
      ((PagerSlidingTabStrip) findViewById(R.id.lobi_sliding_tabs)).notifyDataSetChanged();
		}
    if(fragment instanceof MyGroupFragment){
      // 広告のロードを行う
      ((MyGroupFragment)fragment).loadAd();
    }

		selectTab.sendAnalyticsScreen();
	}

	/**
	 * Sets the flag badge for the three tabs from NewMarkUtil; HOME has its own method, used by
	 * the receiver.
	 */
	private void updateTabUnreadBadge(){
		updateSearchUnreadBadge();
		updateActivityUnreadBadge();
		updateOtherUnreadBadge();
	}

	private void updateSearchUnreadBadge(){
		final RootActivityTab tab = RootActivityTab.SEARCH;
		final boolean isNewTag = NewMarkUtil.isTabNew(tab);
		updateAdapterBadge(tab, isNewTag);
	}

	private void updateHomeUnreadBadge(){
		final RootActivityTab tab = RootActivityTab.HOME;
		final boolean isNewTag = NewMarkUtil.isTabNew(tab);
		updateAdapterBadge(tab, isNewTag);
	}

	private void updateActivityUnreadBadge(){
		final RootActivityTab tab = RootActivityTab.ACTIVITY;
		final boolean isNewTag = NewMarkUtil.isTabNew(tab);
		updateAdapterBadge(tab, isNewTag);
	}

	private void updateOtherUnreadBadge(){
		final RootActivityTab tab = RootActivityTab.OTHERS;
		final boolean hasInvitation = NewMarkUtil.isTabNew(tab);
		updateAdapterBadge(tab, hasInvitation);
	}

	/** PagerAdapterに対して、タブに通知バッジを表示させるべきかタブごとに個別に設定する. */
	private void updateAdapterBadge(final RootActivityTab tab, final boolean isDisplay) {
		mRootPagerAdapter.setTabBadgeVisibility(tab.getPosition(), isDisplay);
	}

	/**
	 * Number badges go both to the adapter, for the tab view, and to the page itself if it
	 * implements NumberBadgeFragment.
	 */
	private void updateAdapterNumberBadgeCount(final RootActivityTab tab, final int number){
		mRootPagerAdapter.setTabNumberBadgeCount(tab.getPosition(), number);

		// タブの中身のFragmentにも通知を行う
		final Fragment fragment = mRootPagerAdapter.findFragmentByPosition(mRootViewPager, tab.getPosition());
		if(fragment instanceof NumberBadgeFragment){
			((NumberBadgeFragment) fragment).onUpdateNumberBadge(number);
		}
	}

	private void updateActionBar(RootActivityTab selectTab) {
		final ActionBar ab = getSupportActionBarWithAssertNotNull();
		ab.setTitle(selectTab.getTabTitle());
	}

	/**
	 * Shows at most one popup path: the update blog dialog returns early, so the voice chat resume
	 * below runs only when that dialog is not shown now.
	 */
	private void showNoticePopups(final UserValue autoBindUser) {
		// On first run, marks the tutorial shown and records the current version code as the last
		// blog version.
		if (!TutorialUtil.getIsShown("JOIN_RECOMMEND_GROUPS_DIALOG_SHOWN")) {
			// set current version if tutorial is not shown
			TutorialUtil.setIsShown("JOIN_RECOMMEND_GROUPS_DIALOG_SHOWN");
			BlogUtil.setLastUpdatedVersion(String.valueOf(AppUtil.getAppVersionCode()));
		}
		if (autoBindUser == null && BlogUtil.isBlogShowable(this)) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final Fragment fragment = fragmentManager.findFragmentByTag(UpdateBlogDialogFragment.FRAGMENT_TAG);
			// The tag lookup stops a second dialog when one is already attached, for example after
			// recreation.
			if (fragment == null) {
				UpdateBlogDialogFragment.getInstance(BlogUtil.makeBlogUrl())
						.show(fragmentManager, UpdateBlogDialogFragment.FRAGMENT_TAG);
				return;
			}
		}
		// A stored connecting channel with no running service means a voice chat was left open;
		// the activity is reopened with the stored group uid and chat id.
		if(!VoiceChatService.isRunning(this) && !TextUtils.isEmpty(VoiceChatService.connectingChannel(this)) ){
			VoiceChatActivity.startActivity(this,
					VoiceChatPrefManager.getVoiceChatConnectionGroupUid(this),
					VoiceChatPrefManager.getVoiceChatConnectionChatId(this));
		}
	}

	private boolean isTabDisplayed(RootActivityTab tab) {
		// False while the pager is not yet set up, so early broadcasts do not treat any tab as
		// shown.
		return mRootViewPager != null && mRootViewPager.getCurrentItem() == tab.getPosition();
	}

	public boolean getShouldLoadFromNetwork() {
		return mShouldLoadFromNetwork;
	}

	public boolean isDisplayed() {
		return isTabDisplayed(RootActivityTab.HOME);
	}

	public void setShouldLoadFromNetwork(boolean shouldLoadFromNetwork) {
		mShouldLoadFromNetwork = shouldLoadFromNetwork;
	}

	public void onMyGameClicked(final GameValue game) {
		GameTopActivity.startGameTop(game);
	}

	@Override
	public void onDismissDialog() {
		if (isSearchFragmentDisplayed()) {
			final SearchFragment fragment = (SearchFragment) mRootPagerAdapter.findFragmentByPosition(mRootViewPager, mSelectTab.getPosition());
			fragment.startIntroductionHint();
		}
	}

	/**
	 * Positions must run 0 to 4 without gaps: the adapter count is values().length and its badge
	 * lists are indexed by position. A null analytics name means no screen is sent for that tab.
	 */
	public enum RootActivityTab {
		SEARCH (0, R.string.lobi_search, R.drawable.lobi_icn_tab_search_selector, "SearchDetail") {
			@Override public Fragment createFragment() {
				return SearchFragment.newInstance();
			}
		},
		HOME (1, R.string.lobi_home, R.drawable.lobi_icn_tab_home_selector, null) {
			@Override public Fragment createFragment() {
				return MyGroupFragment.newInstance();
			}
		},
		ACTIVITY (2, R.string.lobi_activity, R.drawable.lobi_icn_tab_activity_selector, "ActivityList") {
			@Override public Fragment createFragment() {
				return TimelineFragment.newInstance();
			}
		},
		BELL_NOTIFICATION (3, R.string.lobi_notification, R.drawable.lobi_icn_tab_notification_selector, null) {
			@Override
			public Fragment createFragment() {
				return RootSelectLocalNotificationListFragment.newInstance();
			}
		},
		OTHERS (4, R.string.lobi_others, R.drawable.lobi_icn_tab_others_selector, "EtcDetail") {
			@Override public Fragment createFragment() {
				return OtherFragment.newInstance();
			}
		};


		private int mPosition;
		private int mTabTitle;
		private int mTabIcon;
		private String mGAScreenName;

		RootActivityTab(int position, int tabTitle, final int tabIcon, final String gaScreenName) {
			mPosition = position;
			mTabTitle = tabTitle;
			mTabIcon = tabIcon;
			mGAScreenName = gaScreenName;
		}

		public int getPosition() {
			return mPosition;
		}

		public int getTabTitle() {
			return mTabTitle;
		}

		public int getTabIcon() {
			return mTabIcon;
		}

		/**
		 * Sends both the screen and a GLANCE event; tabs with no name send nothing.
		 */
		public void sendAnalyticsScreen() {
			if (TextUtils.isEmpty(mGAScreenName)) {
				return;
			}
			AnalyticsUtil.sendScreen(mGAScreenName);
			AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);
		}

		public abstract Fragment createFragment();

		/**
		 * Linear search by position; an unknown position goes to DebugAssert and returns null, so
		 * callers must handle null.
		 */
		public static RootActivityTab getTab(final int tabPosition) {
			final RootActivityTab[] tabs = values();
			for (RootActivityTab tab: tabs) {
				if (tab.getPosition() == tabPosition) {
					return tab;
				}
			}
			DebugAssert.failOrLog("Invalid RootActivityTab position: " + tabPosition);
			return null;
		}

		@NonNull
		public static RootActivityTab getTab(final int tabPosition, @NonNull RootActivityTab fallbackTab) {
			final RootActivityTab tab = getTab(tabPosition);
			return tab != null ? tab : fallbackTab;
		}
	}

	/** Rootの管理しているFragmentがバッジを表示するかどうかをリクエストし、Rootで情報を管理するためのリスナーを設定するためのinterface */
	public interface BadgeFragment {
		public void setRequestBadgeUpdateCallback(RootActivityTab tabType, RequestBadgeUpdateCallbackListener listener);
	}

	public interface RequestBadgeUpdateCallbackListener {
		public void onRequestBadgeUpdate(RootActivityTab tabType, boolean isDisplay);
	}

	/**
	 * Pages that reload when their tab is selected or resumed, through refreshPage.
	 */
	public interface DynamicContentFragment {
		public void refreshPage();
	}

	public interface NumberBadgeFragment {
		public void onUpdateNumberBadge(int number);
	}



	/**
	 * Builds the tab pages and tab views, and keeps one badge flag and one badge count per tab.
	 */
	public static class RootPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {
		private final RootActivity mRootActivity;
		private final List<Boolean> mBadgeVisibilityList = new ArrayList<>();
		private final ArrayList<Integer> mNumberBadgeCountList = new ArrayList<>();

		private static final int TAB_POSITION_UNDEFINE = -1;

		private RootPagerAdapter(final FragmentManager fm, final RootActivity rootActivity) {
			super(fm);
			mRootActivity = rootActivity;
			// Fills both lists with one false and one 0 per tab, so set(position, ...) is always
			// in range for positions 0 to 4.
			for (int i = 0; i < getCount(); i++) {
				mBadgeVisibilityList.add(false);
				mNumberBadgeCountList.add(0);
			}
		}

		@Override
		public int getCount() {
			return RootActivityTab.values().length;
		}

		@Override
		public Fragment getItem(final int position) {
			// Returns null for a position with no tab, which getTab already logs.
			final RootActivityTab tab = RootActivityTab.getTab(position);
			if (tab == null) {
				return null;
			}
			final Fragment fragment = tab.createFragment();
			if (fragment instanceof BadgeFragment) {
				((BadgeFragment)fragment).setRequestBadgeUpdateCallback(tab, (type, isDisplay) -> mRootActivity.updateAdapterBadge(tab, isDisplay));
			}
			return fragment;
		}

		/**
		 * startUpdate, instantiateItem and finishUpdate together return the fragment already held
		 * for the position, or create it through getItem and commit it in finishUpdate.
		 */
		private Fragment findFragmentByPosition(final ViewPager viewPager, final int position) {
			startUpdate(viewPager);
			final Fragment fr = (Fragment)instantiateItem(viewPager, position);
			finishUpdate(viewPager);
			return fr;
		}

		@Override
		public View getCustomTabView(final ViewGroup parent, final int position){
			// If the activity is already destroyed, the inflated view is returned without tab
			// content.
			final RootTabView view = (RootTabView) LayoutInflater.from(mRootActivity).inflate(R.layout.root_tab_view, null);
			if(mRootActivity.isDestroyed()){
				return view;
			}

			final RootActivityTab tab = RootActivityTab.getTab(position);
			if (tab != null) {
				// The OTHERS tab shows the current user's icon and name instead of the enum's
				// static icon and title.
				if(RootActivityTab.OTHERS == tab) {
					final UserValue user = AccountDatastore.getCurrentUser();
					view.setTabImage(user.getIcon());
					view.setTabText(user.getName());
				}else{
					view.setTabImage(tab.getTabIcon());
					view.setTabText(tab.getTabTitle());
				}
				// Reads the flag and count stored by the setters below, so a rebuilt tab view
				// shows the latest badge state.
				view.setTabBadgeVisibility(mBadgeVisibilityList.get(position));
				view.setTabNumberBadgeCount(mNumberBadgeCountList.get(position));
			}
			return view;
		}

		@Override
		public void tabSelected(final View view) {
			// The selected state drives the selector drawables given as tab icons.
			view.setSelected(true);
		}

		@Override
		public void tabUnselected(final View view) {
			view.setSelected(false);
		}

		/**
		 * Each setter stores the value at the tab index, then notifies the adapter's observers of
		 * the change.
		 */
		void setTabBadgeVisibility(final int position, boolean isDisplay) {
			mBadgeVisibilityList.set(position,isDisplay);
			notifyDataSetChanged();
		}

		void setTabNumberBadgeCount(final int position, final int count){
			mNumberBadgeCountList.set(position, count);
			notifyDataSetChanged();
		}

	}
}
