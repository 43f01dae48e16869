package com.melvodor.nakamap.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.melvodor.libnakamap.net.API;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.community.GroupPublicListFragment;
import com.melvodor.nakamap.activity.group.model.AdBannerRepository;
import com.melvodor.nakamap.activity.group.view.AdBannerPickupView;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.fragments.GenericGroupListFragment;
import com.melvodor.nakamap.fragments.chat.BookmarkChatListFragment;

import java.io.IOException;

import timber.log.Timber;

/**
 * The HOME tab: my private groups, my public groups and my bookmarked chats, one page each, with
 * the reservation ad banner above them.
 */
public class MyGroupFragment extends BaseFragment implements BookmarkChatListFragment.BookmarkChatListFragmentListener,
        RootActivity.DynamicContentFragment {

    private static final int PAGE_PRIVATE = 0;
    private static final int PAGE_PUBLIC = 1;
    private static final int PAGE_BOOKMARK = 2;

    private ViewPager mViewPager;
    private MyGroupPagerAdapter mPagerAdapter;
    private AdBannerPickupView mAdBannerView;
    private final AdBannerRepository mAdBannerRepository = new AdBannerRepository();

    public static MyGroupFragment newInstance() {
        return new MyGroupFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.lobi_my_group_fragment, container, false);
        mAdBannerView = view.findViewById(R.id.lobi_my_group_ad_banner);
        mViewPager = view.findViewById(R.id.lobi_my_group_pager);
        mPagerAdapter = new MyGroupPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOffscreenPageLimit(2);
        ((PagerSlidingTabStrip) view.findViewById(R.id.lobi_my_group_tabs)).setViewPager(mViewPager);
        // The first reservation banner shows; without one the banner stays hidden.
        mAdBannerRepository.getAdBanners().observe(getViewLifecycleOwner(), banners -> {
            final boolean show = banners != null && !banners.isEmpty();
            if (show) {
                mAdBannerView.load(banners.get(0));
            }
            mAdBannerView.setVisibility(show ? View.VISIBLE : View.GONE);
        });
        loadAd();
        return view;
    }

    /**
     * Asks both group pages to load from the server.
     *
     * @return false when the pages are not made yet; the host then loads from the network later.
     */
    public boolean refreshGroupsFromServer() {
        if (mPagerAdapter == null) {
            return false;
        }
        boolean refreshed = false;
        for (int page : new int[]{PAGE_PRIVATE, PAGE_PUBLIC}) {
            final Fragment fragment = mPagerAdapter.getPage(page);
            if (fragment instanceof GenericGroupListFragment && fragment.getView() != null) {
                ((GenericGroupListFragment) fragment).loadGroupsFromServer();
                refreshed = true;
            }
        }
        return refreshed;
    }

    /** The HOME tab shows again (the root screen resumes on it): its groups come from the server. */
    @Override
    public void refreshPage() {
        refreshGroupsFromServer();
    }

    /**
     * Fetches the reservation ad banners again; the banner follows what arrives.
     */
    public void loadAd() {
        API.getExecutorService().submit(() -> {
            try {
                mAdBannerRepository.fetchAdBanners();
            } catch (IOException e) {
                Timber.w(e);
            }
        });
    }

    @Override
    public void onClickGoPublicGroupList() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(PAGE_PUBLIC);
        }
    }

    @Override
    public void onClickGoBookmarkChatList() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(PAGE_BOOKMARK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bookmark page starts its filter screen from here, so its result is handed back.
        if (requestCode == BookmarkChatListFragment.REQUEST_CODE_FROM_BOOKMARK_CHAT_LIST_FRAGMENT && mPagerAdapter != null) {
            final Fragment fragment = mPagerAdapter.getPage(PAGE_BOOKMARK);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private class MyGroupPagerAdapter extends FragmentPagerAdapter {

        MyGroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            final Bundle args = new Bundle();
            switch (position) {
                case PAGE_PRIVATE: {
                    final GroupListFragment fragment = new GroupListFragment();
                    args.putBoolean(GroupListFragment.EXTRAS_SHOULD_VISIBLE_SEARCH_BOX, true);
                    fragment.setArguments(args);
                    return fragment;
                }
                case PAGE_PUBLIC: {
                    final GroupPublicListFragment fragment = new GroupPublicListFragment();
                    args.putBoolean(GroupPublicListFragment.EXTRAS_SHOULD_VISIBLE_SEARCH_BOX, true);
                    fragment.setArguments(args);
                    return fragment;
                }
                default:
                    return BookmarkChatListFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_PRIVATE:
                    return getString(R.string.lobi_private_groups);
                case PAGE_PUBLIC:
                    return getString(R.string.lobi_public_groups);
                default:
                    return getString(R.string.lobi_bookmark);
            }
        }

        /**
         * The page the pager made for this position, found by the tag FragmentPagerAdapter gives it.
         */
        @Nullable
        Fragment getPage(int position) {
            return getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
        }
    }
}
