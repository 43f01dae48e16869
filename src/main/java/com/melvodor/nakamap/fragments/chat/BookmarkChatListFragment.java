/*
 * Shows the user's bookmarked chats as a paged list, optionally filtered to one group. The filter
 * button opens a selection screen through the parent fragment. onActivityResult reads the chosen
 * group and game, redraws the button, clears the list and installs a fresh pager loader. That
 * loader sends the user token, the group uid when set, and a cursor in which "-1" means none. Each
 * response is appended on the UI thread. A filtered list that comes back empty drops the filter
 * and reloads all bookmarks, while an empty unfiltered list hides the filter button and the list
 * layout.
 */
package com.melvodor.nakamap.fragments.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.BookmarkChatListFilterSelectActivity;
import com.melvodor.nakamap.components.BookmarkChatListAdapter;
import com.melvodor.nakamap.components.EmptyStateView;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.VerticalLoadableListView;
import com.melvodor.nakamap.fragments.GenericGroupListFragment;
import com.melvodor.nakamap.net.PagerLoader;

import java.util.HashMap;
import java.util.Map;

public class BookmarkChatListFragment extends GenericGroupListFragment
{
//***************************************
// Constant
//---------------------------------------
	public static final String TAG = BookmarkChatListFragment.class.getName();
	/**
	 * This request code is passed to the parent fragment's startActivityForResult and checked
	 * first in onActivityResult.
	 */
	public static final int REQUEST_CODE_FROM_BOOKMARK_CHAT_LIST_FRAGMENT = 0xFFF0;

//***************************************
// Variable
//---------------------------------------
	private BookmarkChatListFragmentListener mListener;

//***************************************
// Variable
//---------------------------------------
	private String mSelectedGroupUid;

//***************************************
// Component
//---------------------------------------
	private VerticalLoadableListView mListView;
	private LinearLayout mListFullLayout;
	private BookmarkChatListAdapter mAdapter;
	/**
	 * setGroupFilterButton switches this container's children between the all-groups title and the
	 * selected group's details.
	 */
	private LinearLayout mGroupFilterButton;

//***************************************
// LifeCycle
//---------------------------------------
	public static BookmarkChatListFragment newInstance()
	{
		final BookmarkChatListFragment fragment = new BookmarkChatListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A parent that does not implement the listener throws ClassCastException, which is
		// swallowed. A null parent casts to null. In both cases mListener stays null and the
		// empty-state button does nothing.
		try
		{
			final Fragment fragment = getParentFragment();
			mListener = (BookmarkChatListFragmentListener) fragment;
		}
		catch (ClassCastException e)
		{
			// Do nothing.
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.lobi_bookmark_chat_list_fragment, null);
		mListView = (VerticalLoadableListView) rootView.findViewById(R.id.lobi_bookmark_chat_list_view);
		mListFullLayout = (LinearLayout) rootView.findViewById(R.id.lobi_list_full);
		EmptyStateView emptyView = (EmptyStateView) rootView.findViewById(R.id.lobi_list_empty);
		emptyView.setButtonClickListener(v -> {
			if (mListener == null)
			{
				return;
			}
			mListener.onClickGoPublicGroupList();
		});

		mGroupFilterButton = (LinearLayout) rootView.findViewById(R.id.lobi_select_group_button_container);
		mGroupFilterButton.setOnClickListener(v -> {
			final Intent intent = new Intent(getActivity(), BookmarkChatListFilterSelectActivity.class);
			// The selection screen is started from the parent fragment, not from this one, with
			// the request code that onActivityResult checks.
			getParentFragment().startActivityForResult(intent, REQUEST_CODE_FROM_BOOKMARK_CHAT_LIST_FRAGMENT);
		});

		mAdapter = new BookmarkChatListAdapter(getActivity(),
				AccountDatastore.getCurrentUser(), null, null);
		final View marginView = inflater.inflate(R.layout.lobi_margin_view, null);
		// The margin footer is added before setAdapter.
		mListView.addFooterView(marginView);
		mListView.setAdapter(mAdapter);
		// Each new loader starts with the cursor "-1" and with paging enabled.
		mListView.setPagerLoader(new BookmarkChatListPagerLoader());
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The block list is re-read on every resume and the rows are redrawn with it.
		mAdapter.updateBlockUserIds();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes and any result other than RESULT_OK leave the filter and the list
		// untouched.
		if (requestCode != REQUEST_CODE_FROM_BOOKMARK_CHAT_LIST_FRAGMENT)
		{
			return;
		}
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		GroupValue.GroupInfoValue selectedGroup = null;
		GameValue selectedGame = null;
		// A null data intent clears the group filter. The button then shows the all-groups state,
		// because both values stay null.
		if (data != null)
		{
			selectedGroup = (GroupValue.GroupInfoValue) data.getSerializableExtra("EXTRAS_SELECTED_GROUP_INFO_VALUE");
			if (selectedGroup != null)
			{
				mSelectedGroupUid = selectedGroup.getUid();
			}
			selectedGame = (GameValue) data.getSerializableExtra("EXTRAS_SELECTED_GROUP_GAME_VALUE");
		}
		else
		{
			mSelectedGroupUid = null;
		}
		setGroupFilterButton(selectedGroup, selectedGame);

		// The items are cleared and the loader is replaced, so the old cursor is discarded and
		// loading restarts from the first page with the new filter.
		mAdapter.clearItems();
		mListView.setPagerLoader(new BookmarkChatListPagerLoader());
	}

//***************************************
// Facade Method
//---------------------------------------
	@Override
	protected void loadGroupsFromDisk()
	{
	}

	/**
	 * Both group-loading hooks of the base class do nothing here; the list content comes only from
	 * BookmarkChatListPagerLoader.
	 */
	@Override
	public void loadGroupsFromServer()
	{
	}

//***************************************
// Action
//---------------------------------------
	private void setGroupFilterButton(final GroupValue.GroupInfoValue selectedGroup, final GameValue selectedGame)
	{
		ImageLoaderView iconView = (ImageLoaderView) mGroupFilterButton.findViewById(R.id.lobi_select_group_button_icon);
		LinearLayout groupDetailView = (LinearLayout) mGroupFilterButton.findViewById(R.id.lobi_select_group_button_group_detail_container);
		TextView allGroupTitleView = (TextView) mGroupFilterButton.findViewById(R.id.lobi_select_group_button_all_group_title);

		// With a group selected, the details replace the all-groups title and show the group's
		// icon, name, public or private label and game name.
		if (selectedGroup != null)
		{
			allGroupTitleView.setVisibility(View.GONE);
			groupDetailView.setVisibility(View.VISIBLE);
			iconView.loadImage(selectedGroup.getIcon());
			TextView groupNameView = (TextView) groupDetailView.findViewById(R.id.lobi_select_group_button_group_detail_name);
			groupNameView.setText(selectedGroup.getName());
			String isPublic = getActivity().getResources().getString(R.string.lobi_public_groups);
			if (!selectedGroup.isPublic())
			{
				isPublic = getActivity().getResources().getString(R.string.lobi_private_groups);
			}
			TextView groupIsPublicView = (TextView) groupDetailView.findViewById(R.id.lobi_select_group_button_group_detail_is_public);
			groupIsPublicView.setText(isPublic);
			// The game part is " / " followed by the game name, for example " / Puzzle", or empty
			// when no game was passed.
			String gameName = "";
			if (selectedGame != null)
			{
				gameName = " / " + selectedGame.getName();
			}
			TextView groupGameView = (TextView) groupDetailView.findViewById(R.id.lobi_select_group_button_group_detail_game_name);
			groupGameView.setText(gameName);
		}
		else
		{
			// With no group selected, the all-groups title is shown with the bookmark star icon.
			groupDetailView.setVisibility(View.GONE);
			allGroupTitleView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.lobi_img_bookmark_star);
		}
	}

	private void dismissLoadingFooterView()
	{
		runOnUiThreadSafely(() -> mListView.dismissFooterLoaderView());
	}

//***************************************
// Inner Class
//---------------------------------------
	public interface BookmarkChatListFragmentListener
	{
		void onClickGoPublicGroupList();
		void onClickGoBookmarkChatList();
	}

//***************************************
// Inner Class
//---------------------------------------
	private class BookmarkChatListPagerLoader extends PagerLoader<APIRes.GetMeBookmarks>
	{
		private boolean mShouldLoadNext = true;

		/**
		 * The cursor "-1" stands for no cursor, so the first request sends none.
		 */
		BookmarkChatListPagerLoader()
		{
			super();
			// カーソルの初期値"-1"はカーソル未指定を表す
			mNextCursor = "-1";
		}

		@Override
		protected String getNextCursor(APIRes.GetMeBookmarks response)
		{
			// GetMeBookmarks のAPIレスポンスに含まれるカーソルを取得する
			return response.nextCursor;
		}

		@Override
		protected boolean shouldLoadNext()
		{
			return mShouldLoadNext;
		}

		@Override
		protected void load()
		{
			Map<String, String> params = new HashMap<>();
			APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());

			// The group uid is sent only when a filter is set; otherwise bookmarks from all groups
			// are requested.
			if (!TextUtils.isEmpty(mSelectedGroupUid))
			{
				params.put("group_uid", mSelectedGroupUid);
			}

			synchronized (mLock)
			{
				// Every cursor other than "-1" is sent as "cursor".
				if (!"-1".equals(mNextCursor))
				{
					params.put("cursor", mNextCursor);
				}
			}
			API.getMeBookmarks(params, getApiCallback());
		}

		@Override
		protected void onResponse(final APIRes.GetMeBookmarks response)
		{
			synchronized (mLock)
			{
				// Paging stops when a page is empty or nextCursor is "-1". For example, 10
				// bookmarks with nextCursor "-1" are shown, but no further page is requested.
				mShouldLoadNext = (response.bookmarkChatValues.size() > 0
						&& !"-1".equals(response.nextCursor));
			}
			runOnUiThreadSafely(() -> {
				// Returns early when no adapter has been created yet.
				if (mAdapter == null)
				{
					return;
				}

				mAdapter.addItems(response.bookmarkChatValues);
				if (mAdapter.getCount() <= 0)
				{
					// An empty unfiltered list hides both the filter button and the list layout.
					// An empty filtered list instead clears the filter and starts a fresh loader,
					// so all bookmarks are fetched.
					if (TextUtils.isEmpty(mSelectedGroupUid))
					{
						mGroupFilterButton.setVisibility(View.GONE);
						mListFullLayout.setVisibility(View.GONE);
					}
					else
					{
						mSelectedGroupUid = null;
						setGroupFilterButton(null, null);

						mAdapter.clearItems();
						mListView.setPagerLoader(new BookmarkChatListPagerLoader());
					}
				}
				else
				{
					mListFullLayout.setVisibility(View.VISIBLE);
				}

				// The loading footer is dismissed after every response, whether or not items were
				// added.
				dismissLoadingFooterView();
			});
			super.onResponse(response);
		}

		@Override
		protected void onError()
		{
			// Shows the error toast with getActivity() and refreshes the footer state on the UI
			// thread.
			runOnUiThreadSafely(() -> {
				Toast.makeText(getActivity(), R.string.nakamapapi_something_wrong,
						Toast.LENGTH_SHORT).show();
				mListView.updateFooterViewState();
			});
			super.onError();
		}
	}
}
