/*
 * Hosts the mention and news lists as two child fragments in one container and shows one at a
 * time. onCreate reuses the children the FragmentManager restored by tag, or adds both with news
 * hidden. It also wires each child's read callback. The segment switch sets mSelectedType, swaps
 * visibility and refreshes the visible list. refreshPage requests from the root screen that arrive
 * before onCreate are held in mRequestRefreshPageOnCreate and replayed there. Badge updates are
 * ignored until the view exists, and onCreateView then seeds the badge from the stored unread
 * count.
 */
package com.melvodor.nakamap.localnotification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.TwoSegmentButton;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.fragments.notifications.LocalNotificationFragment;
import com.melvodor.nakamap.utils.LocalNotificationUtil;

/**
 * The BELL tab: mentions or news, one list at a time, chosen with a two-segment switch. The
 * mention segment shows the number of unread mentions.
 */
public class RootSelectLocalNotificationListFragment extends BaseFragment
        implements RootActivity.DynamicContentFragment, RootActivity.NumberBadgeFragment {

    /**
     * The tags let onCreate find children restored after recreation instead of adding second
     * copies.
     */
    private static final String TAG_MENTION = "mention";
    private static final String TAG_NEWS = "news";

    private LocalNotificationFragment mMentionFragment;
    private LocalNotificationFragment mNewsFragment;
    private TextView mMentionBadge;
    /**
     * Mention is selected at first, which matches onCreate hiding the news list.
     */
    private int mSelectedType = LocalNotificationFragment.NOTIFICATION_TYPE_MENTION;
    private boolean mRequestRefreshPageOnCreate = false;

    public static RootSelectLocalNotificationListFragment newInstance() {
        return new RootSelectLocalNotificationListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        mMentionFragment = (LocalNotificationFragment) fm.findFragmentByTag(TAG_MENTION);
        mNewsFragment = (LocalNotificationFragment) fm.findFragmentByTag(TAG_NEWS);
        // Both children are added in one transaction, so a missing mention fragment is taken to
        // mean neither exists.
        if (mMentionFragment == null) {
            mMentionFragment = LocalNotificationFragment.newInstance(LocalNotificationFragment.NOTIFICATION_TYPE_MENTION);
            mNewsFragment = LocalNotificationFragment.newInstance(LocalNotificationFragment.NOTIFICATION_TYPE_NEWS);
            fm.beginTransaction()
                    .add(R.id.lobi_notification_list_container, mMentionFragment, TAG_MENTION)
                    .add(R.id.lobi_notification_list_container, mNewsFragment, TAG_NEWS)
                    .hide(mNewsFragment)
                    .commit();
        }
        // Reading the first page of a list marks that list as read; for mentions the unread
        // count goes back to 0.
        mMentionFragment.setLocalNotificationCallbackListener(() -> {
            mMentionFragment.updateAppLastReadNotificationTime();
            // Resets the stored unread-mention count to zero once the mention list reports its
            // first page read.
            LocalNotificationUtil.updateNumUnreadMentionNotifications(getContext(), 0);
        });
        mNewsFragment.setLocalNotificationCallbackListener(mNewsFragment::updateAppLastReadNotificationTime);
        // A refresh requested before creation runs here once, then the flag is cleared.
        if (mRequestRefreshPageOnCreate) {
            mRequestRefreshPageOnCreate = false;
            refreshPage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lobi_root_select_notification_fragment, container, false);
        mMentionBadge = (TextView) v.findViewById(R.id.lobi_notification_mention_badge);
        TwoSegmentButton segment = (TwoSegmentButton) v.findViewById(R.id.lobi_notification_segment);
        segment.setOnChangeListener(selected -> {
            // Segment index 1 means mention; any other value selects news.
            mSelectedType = selected == 1 ? LocalNotificationFragment.NOTIFICATION_TYPE_MENTION
                    : LocalNotificationFragment.NOTIFICATION_TYPE_NEWS;
            showSelectedList();
            // The newly shown list is refreshed on every switch.
            refreshPage();
        });

        // Badge updates sent before the view existed were dropped, so the badge starts from the
        // stored count.
        onUpdateNumberBadge(LocalNotificationUtil.getNumUnreadMentionNotifications());
        return v;
    }

    private void showSelectedList() {
        boolean mention = mSelectedType == LocalNotificationFragment.NOTIFICATION_TYPE_MENTION;
        getChildFragmentManager().beginTransaction()
                .show(mention ? mMentionFragment : mNewsFragment)
                .hide(mention ? mNewsFragment : mMentionFragment)
                .commit();
    }

    private LocalNotificationFragment getSelectedFragment() {
        return mSelectedType == LocalNotificationFragment.NOTIFICATION_TYPE_MENTION ? mMentionFragment : mNewsFragment;
    }

    @Override
    public void refreshPage() {
        // The root screen may ask before this fragment is created; the lists exist from onCreate.
        if (mMentionFragment == null) {
            mRequestRefreshPageOnCreate = true;
            return;
        }
        // Without a signed-in user, no list is loaded.
        if (AccountDatastore.getCurrentUser() == null) {
            return;
        }
        getSelectedFragment().refreshPage();
    }

    @Override
    public void onUpdateNumberBadge(int number) {
        // Before onCreateView the number is discarded; onCreateView reads the stored count
        // instead.
        if (mMentionBadge == null) {
            return;
        }
        mMentionBadge.setText(String.valueOf(number));
        // A count of 0 or less hides the badge; 5 shows "5".
        mMentionBadge.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
    }
}
