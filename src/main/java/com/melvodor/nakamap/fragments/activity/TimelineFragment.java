/*
 * Shows the current user's activity timeline as a paged list. onCreateView builds the list, picks
 * either an ad-bearing or a plain adapter, and starts the first load through the inner
 * ActivitiesPagerLoader. Each page is requested with a count of 30 and the previous cursor. The
 * response is filtered on the UI thread, dropping chat posts whose message is empty, and then
 * appended to the adapter. A pull from the top resets the loader and raises a flag so the next
 * fetched page replaces the list instead of extending it. refreshPage stores the current time for
 * the user and asks the root activity to update this tab's badge.
 */
package com.melvodor.nakamap.fragments.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.activity.ActivityUnitValue;
import com.melvodor.libnakamap.value.activity.ActivityValue;
import com.melvodor.libnakamap.value.activity.ChatActivityUnitValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.friend.AddFriendActivity;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.advertisement.Destroyable;
import com.melvodor.nakamap.components.EmptyStateView;
import com.melvodor.nakamap.components.LobiListView;
import com.melvodor.nakamap.components.VerticalLoadableListView;
import com.melvodor.nakamap.components.activity.ActivityListAdapter;
import com.melvodor.nakamap.components.activity.AdsActivityListAdapter;
import com.melvodor.nakamap.components.purchase.AppStateFacade;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.net.PagerLoader;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.SettingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class TimelineFragment extends BaseFragment implements RootActivity.DynamicContentFragment,
	RootActivity.BadgeFragment
{
//***************************************
// Constant
//---------------------------------------
	public static final String TAG = TimelineFragment.class.getName();

//***************************************
// Constant
//---------------------------------------
	public static final String LOAD_COUNT = "30";

//***************************************
// Variable
//---------------------------------------
	private ActivitiesPagerLoader mPagerLoader;
	/**
	 * Raised by resetPagerLoader and lowered by the first onFetchActivities that follows. Only
	 * that first page after a reset clears the adapter; later pages append.
	 */
	private boolean mIsResetListOnFetchActivities;
	/**
	 * Read once in onCreate. When it is null or empty, the setting menu item is still consumed but
	 * opens nothing.
	 */
	private String mCurrentUserUid;
	/**
	 * Both are set by setRequestBadgeUpdateCallback and may stay null, so refreshPage checks the
	 * listener before calling it.
	 */
	RootActivity.RequestBadgeUpdateCallbackListener mRequestBadgeUpdateCallbackListener;
	RootActivity.RootActivityTab mRootActivityTab;

//***************************************
// Component
//---------------------------------------
	private VerticalLoadableListView mListView;
	private ActivityListAdapter mAdapter;
	private LinearLayout mListFullLayout;

//***************************************
// LifeCycle
//---------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		mCurrentUserUid = AccountUtils.getUserUid(AccountDatastore.getCurrentUser());
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		/* 現在のユーザーがデフォルトユーザーの場合のみ設定アイコンを表示する */
		final boolean shouldShowSetting = AccountDatastore.getCurrentUser() != null
				&& AccountDatastore.getCurrentUser().isDefault();

		if (shouldShowSetting)
		{
			inflater.inflate(R.menu.activity_setting, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The setting item always returns true, even when no screen is opened; any other item is
		// handed to the superclass.
		boolean callSuper = false;
		switch (item.getItemId())
		{
		case R.id.setting:
			if (!TextUtils.isEmpty(mCurrentUserUid))
			{
				SettingUtil.startActivitySetting(getContext(), mCurrentUserUid);
			}
			break;
		default:
			callSuper = true;
			break;
		}

		if (callSuper)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.lobi_timeline_fragment, container, false);
		mListFullLayout = view.findViewById(R.id.lobi_list_full);
		EmptyStateView emptyView = view.findViewById(R.id.lobi_list_empty);
		emptyView.setButtonClickListener(v -> AddFriendActivity.startAddFriend());

		LobiListView lobiListView = (LobiListView) view.findViewById(R.id.lobi_timeline_list);
		lobiListView.setVisibility(View.VISIBLE);
		// Pulling from the top runs the same reset path as the initial load; it is ignored while a
		// page is loading.
		lobiListView.setOnTopRefreshListener(() -> resetPagerLoader());

		final FragmentActivity activity = getActivity();
		// The list view is inflated on its own with no parent and is handed to the LobiListView
		// below.
		mListView = (VerticalLoadableListView) inflater.inflate(R.layout.lobi_timelne_list_view, null, false);

		// The adapter type is chosen once per view creation; onDestroyView and refreshPage test
		// for it with instanceof.
		if (AppStateFacade.isAllowAd())
		{
			mAdapter = new AdsActivityListAdapter(activity);
		}
		else
		{
			mAdapter = new ActivityListAdapter(activity);
		}
		mListView.setAdapter(mAdapter);

		mPagerLoader = new ActivitiesPagerLoader();
		mListView.setPagerLoader(mPagerLoader);
		lobiListView.setListView(mListView);

		// The initial load goes through the reset path, so the first page clears the still-empty
		// adapter before adding.
		resetPagerLoader();
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Only adapters that implement Destroyable are released here; the field itself keeps its
		// reference.
		if (mAdapter instanceof Destroyable)
		{
			((Destroyable) mAdapter).destroy();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// mListView is null if onCreateView never ran, so the adapter is detached only when a list
		// exists.
		if (mListView != null)
		{
			mListView.setAdapter(null);
		}
	}

	@Override
	public void refreshPage()
	{
		// clear timeline tab notification
		TransactionDatastoreAsync.setKKValue("LAST_ACTIVITY_CALL_AT",
				AccountDatastore.getCurrentUser().getUid(), System.currentTimeMillis(), null);

		// update RootActivity badge
		if (mRequestBadgeUpdateCallbackListener != null)
		{
			mRequestBadgeUpdateCallbackListener.onRequestBadgeUpdate(mRootActivityTab, false);
		}
		if (mAdapter instanceof AdsActivityListAdapter)
		{
			((AdsActivityListAdapter) mAdapter).reloadAds();
		}
	}

//***************************************
// Action
//---------------------------------------
	private void resetPagerLoader()
	{
		// A reset requested during a load is dropped entirely, so the flag is not raised and the
		// list is not cleared.
		if (mPagerLoader.isLoading())
		{
			return;
		}
		// reset() clears the cursor and re-enables paging. The flag must be raised before load()
		// so that the response replaces the old items.
		mPagerLoader.reset();
		mIsResetListOnFetchActivities = true;
		mPagerLoader.load();
	}

//***************************************
// Factory
//---------------------------------------
	public static TimelineFragment newInstance()
	{
		return new TimelineFragment();
	}

//***************************************
// Callback
//---------------------------------------
	private void onFetchActivities(List<ActivityValue> activities)
	{
		// mAdapter is null only before onCreateView has run, so pages that arrive earlier are
		// discarded.
		if (mAdapter != null)
		{
			if (mIsResetListOnFetchActivities)
			{
				mAdapter.clearItems();
				mIsResetListOnFetchActivities = false;
			}

			/* メッセージが空のチャット投稿は表示しない */
			List<ActivityValue> emptyActivities = new ArrayList<>();
			// Empty chat posts are gathered first and removed after the loop, so the list is not
			// modified while it is iterated. For example, a page of 30 with 2 CHAT_POSTED units
			// whose message is null or empty adds 28 items. The removal changes the response's own
			// list.
			for (ActivityValue value : activities)
			{
				ActivityUnitValue unit = value.getUnit();
				if (unit.getType() == ActivityUnitValue.UnitType.CHAT_POSTED)
				{
					// The cast relies on every CHAT_POSTED unit being a ChatActivityUnitValue.
					ChatActivityUnitValue chatUnit = (ChatActivityUnitValue) unit;
					if (TextUtils.isEmpty(chatUnit.getMessage()))
					{
						emptyActivities.add(value);
					}
				}
			}
			activities.removeAll(emptyActivities);

			mAdapter.addItems(activities);
			// The loading footer is dismissed only when the adapter is still empty after adding,
			// which also hides the list layout.
			if (mAdapter.getCount() > 0)
			{
				mListFullLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				mListFullLayout.setVisibility(View.GONE);
				dismissLoadingFooterView();
			}
		}
	}

	private void dismissLoadingFooterView()
	{
		runOnUiThreadSafely(() -> mListView.dismissFooterLoaderView());
	}

	@Override
	public void setRequestBadgeUpdateCallback(RootActivity.RootActivityTab rootActivityTab,
			RootActivity.RequestBadgeUpdateCallbackListener requestBadgeUpdateCallbackListener)
	{
		mRootActivityTab = rootActivityTab;
		mRequestBadgeUpdateCallbackListener = requestBadgeUpdateCallbackListener;
	}

//***************************************
// Inner Class
//---------------------------------------
	private class ActivitiesPagerLoader extends PagerLoader<APIRes.GetActivities>
	{
		/**
		 * Starts true and is turned off by onResponse when the server signals the end; reset()
		 * turns it back on.
		 */
		private boolean mShouldLoadNext = true;

		private void reset()
		{
			resetCursor();
			mShouldLoadNext = true;
		}

		@Override
		protected boolean shouldLoadNext()
		{
			synchronized (mLock)
			{
				return mShouldLoadNext;
			}
		}

		@Override
		protected void load()
		{
			Map<String, String> params = new HashMap<>();
			APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
			params.put("count", LOAD_COUNT);

			synchronized (mLock)
			{
				// The first page after a reset sends no last_cursor; later pages send the cursor
				// taken from getNextCursor.
				if (mNextCursor != null)
				{
					params.put("last_cursor", mNextCursor);
				}
			}
			API.getActivities(params, getApiCallback());
		}

		@Override
		protected String getNextCursor(APIRes.GetActivities response)
		{
			// Supplies the lastCursor value that the base loader keeps for the next request.
			return response.lastCursor;
		}

		@Override
		protected void onResponse(final APIRes.GetActivities response)
		{
			synchronized (mLock)
			{
				// Paging stops when a page is empty or lastCursor is "0". For example, 30 items
				// with lastCursor "0" are still shown, but no further page is requested.
				mShouldLoadNext = (response.activityValue.size() > 0
						&& !"0".equals(response.lastCursor));
				// The item list is handed to the UI thread before super.onResponse runs.
				runOnUiThreadSafely(() -> onFetchActivities(response.activityValue));
			}
			super.onResponse(response);
		}

		@Override
		protected void onError()
		{
			// The toast uses the activity passed into the callback, and the footer is told to
			// update its state after the failure.
			runOnUiThreadSafely(activity -> {
				Toast.makeText(activity, R.string.nakamapapi_something_wrong, Toast.LENGTH_SHORT).show();
				mListView.updateFooterViewState();
			});

			Timber.tag(TAG).i("GetActivities : onError");
			super.onError();
		}
	}
}
