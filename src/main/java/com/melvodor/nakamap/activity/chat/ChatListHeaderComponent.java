/*
 * Builds the chat list's header from its layout, holding the memo text, a row of member icons with
 * the member count, and a progress view. setGroup stores the group, shows the content, hides the
 * progress view and calls renderMembers, which redraws the icons from that stored group. Until a
 * group is set, renderMembers does nothing. hide removes both the content and the progress view.
 */
package com.melvodor.nakamap.activity.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.utils.EmoticonUtil;

import java.util.List;

/**
 * The chat list's header row: the group memo and a line of member icons. It stays hidden until
 * the group is set.
 */
public class ChatListHeaderComponent extends LinearLayout {

    private final View mContent;
    private final TextView mDescription;
    private final LinearLayout mMembers;
    private final TextView mMembersCount;
    private final View mHideView;
    private GroupValue mGroup;

    public ChatListHeaderComponent(Context context) {
        super(context);
        inflate(context, R.layout.lobi_chat_list_header, this);
        mContent = findViewById(R.id.lobi_chat_list_header_content);
        mDescription = findViewById(R.id.lobi_chat_list_header_description);
        mMembers = findViewById(R.id.lobi_chat_list_header_members);
        mMembersCount = findViewById(R.id.lobi_chat_list_header_members_count);
        mHideView = findViewById(R.id.lobi_chat_list_header_progress);
    }

    /**
     * How many member icons fit along the screen's long side.
     */
    public static int calculateMembersCount(Resources resources, int longSidePx) {
        final int iconSize = resources.getDimensionPixelSize(R.dimen.lobi_chat_header_member_icon_size);
        // Counts whole icons only, at least one: 1920 px over a 96 px icon gives 20, and a side
        // shorter than one icon still gives 1.
        return Math.max(1, longSidePx / iconSize);
    }

    public void hide() {
        mContent.setVisibility(View.GONE);
        mHideView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        // Reflects only the content view, not the progress view.
        return mContent.getVisibility() == View.VISIBLE;
    }

    /**
     * Shown while newer chats load after a pull at the top; setGroup hides it again.
     */
    public View getHideView() {
        return mHideView;
    }

    public void setDescrription(String description) {
        mDescription.setText(EmoticonUtil.getEmoticonSpannedText(getContext(), description));
    }

    public void setGroup(GroupValue group) {
        mGroup = group;
        mContent.setVisibility(View.VISIBLE);
        mHideView.setVisibility(View.GONE);
        renderMembers();
    }

    /**
     * Shows as many member icons as fit the current width, then the member count.
     */
    public void renderMembers() {
        if (mGroup == null) {
            return;
        }
        // Icons from an earlier render are removed first, so calling this again after a width
        // change redraws instead of adding.
        mMembers.removeAllViews();
        final int iconSize = getResources().getDimensionPixelSize(R.dimen.lobi_chat_header_member_icon_size);
        // Unlike calculateMembersCount, this uses the current width and leaves one icon's room:
        // 1080 px over 96 px is 11, minus 1 gives 10, and the result is never below 1.
        final int fit = Math.max(1, getResources().getDisplayMetrics().widthPixels / iconSize - 1);
        final List<UserValue> members = mGroup.getMembers();
        // A null member list draws no icons; the count text still shows the group's member count,
        // which may exceed the icons drawn.
        for (int i = 0; members != null && i < members.size() && i < fit; i++) {
            final ImageLoaderView icon = new ImageLoaderView(getContext());
            icon.setLayoutParams(new LayoutParams(iconSize, iconSize));
            icon.loadImage(members.get(i).getIcon());
            mMembers.addView(icon);
        }
        mMembersCount.setText(getResources().getString(R.string.lobi_chat_members_count, mGroup.getMemberCount()));
    }
}
