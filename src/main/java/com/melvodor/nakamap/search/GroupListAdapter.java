package com.melvodor.nakamap.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.group.CategoryNameView;
import com.melvodor.nakamap.components.group.GroupInfoView;

/**
 * Public groups found by a search (or of a game): icon, name with the official mark, members and
 * last chat, game or category name. A tap opens the group's chat, or goes to the select listener.
 */
public class GroupListAdapter extends SearchListAdapter<GroupDetailValue> {

    /** The list kind handed to OnSearchItemSelectedListener. */
    public static final int SEARCH_ITEM_ID = 1;
    private static final int GROUP_ICON_SIZE = 128;

    public interface OnSelectGroupListener {
        void onSelectGroup(GroupDetailValue group);
    }

    private final LayoutInflater mInflater;
    private CategoryNameView.OnClickNameListener mOnClickCategoryNameListener;

    public GroupListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setOnClickCategoryNameListener(CategoryNameView.OnClickNameListener listener) {
        mOnClickCategoryNameListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setupAndBindView(mInflater, convertView, getItem(position), null, position,
                getOnSearchItemSelectedListener(), mOnClickCategoryNameListener, null);
    }

    /**
     * Binds one group row (made anew when convertView is null). gameUid: the game whose name the
     * row leaves out, as the list is that game's. Without a select listener a tap opens the chat.
     */
    public static View setupAndBindView(LayoutInflater inflater, View convertView, final GroupDetailValue group,
                                        String gameUid, final int position,
                                        final OnSearchItemSelectedListener searchItemSelectedListener,
                                        CategoryNameView.OnClickNameListener onClickNameListener,
                                        final OnSelectGroupListener onSelectGroupListener) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.lobi_group_public_list_item, null);
        }
        ((ImageLoaderView) view.findViewById(R.id.lobi_group_list_icon)).loadImage(group.getIcon(), GROUP_ICON_SIZE);
        ((TextView) view.findViewById(R.id.lobi_group_title)).setText(group.getName());
        view.findViewById(R.id.lobi_group_item_is_official).setVisibility(
                group.isOfficial() || group.isAuthorized() ? View.VISIBLE : View.GONE);
        ((GroupInfoView) view.findViewById(R.id.groupInfo)).show(group);
        CategoryNameView categoryNameView = view.findViewById(R.id.categoryNameView);
        categoryNameView.show(group, gameUid, null);
        categoryNameView.setOnClickNameListener(onClickNameListener);
        view.setOnClickListener(v -> {
            if (searchItemSelectedListener != null) {
                searchItemSelectedListener.onSearchItemSelected(v, position, SEARCH_ITEM_ID, group);
            }
            if (onSelectGroupListener != null) {
                onSelectGroupListener.onSelectGroup(group);
            } else {
                ChatActivity.startChat(group, true);
            }
        });
        return view;
    }
}
