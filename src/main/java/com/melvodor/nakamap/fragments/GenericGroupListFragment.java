package com.melvodor.nakamap.fragments;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.group.GenericGroupListViewModel;
import com.melvodor.nakamap.components.LobiListView;

import java.util.List;

/**
 * A page of the home tab that lists groups. The stored lists show first; the network is asked
 * when the host says so (first start, a refresh request) or when the user pulls the list down.
 */
public abstract class GenericGroupListFragment extends BaseFragment {

    /**
     * Implemented by the activity that hosts the home tab.
     */
    public interface GenericGroupListInterface {
        boolean getShouldLoadFromNetwork();

        void setShouldLoadFromNetwork(boolean shouldLoadFromNetwork);

        boolean isDisplayed();
    }

    protected Context mContext;
    protected LobiListView mSwipyListView;
    protected ListView mListView;

    public abstract void loadGroupsFromServer();

    protected abstract void loadGroupsFromDisk();

    /**
     * Shows the groups; pages that list something else keep this empty.
     */
    protected void updateList(List<GenericGroupListViewModel.GroupData> groupData) {
    }

    public void onPullDownRefresh() {
        loadGroupsFromServer();
    }

    /**
     * Loads from the network when the host asks for it (every page of the host, so each list comes
     * from the server), else from the stored lists.
     */
    public void refreshGroupList() {
        final Activity activity = getActivity();
        if (activity instanceof GenericGroupListInterface
                && ((GenericGroupListInterface) activity).getShouldLoadFromNetwork()) {
            loadGroupsFromServer();
        } else {
            loadGroupsFromDisk();
        }
    }

    /**
     * Opens the group's chat. The detail is stored first, since the chat screen reads it back.
     */
    protected void screenRoutingOnItemClickEvent(GroupDetailValue groupDetail) {
        TransactionDatastore.setGroupDetail(groupDetail);
        ChatActivity.startChat(groupDetail);
    }
}
