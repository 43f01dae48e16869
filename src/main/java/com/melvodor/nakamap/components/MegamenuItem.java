/*
 * Describes one entry of a megamenu list: a required type and icon, an optional title, and enable
 * and visibility flags. getItemView applies these to a recycled or freshly inflated row view. The
 * base class stores a state value but never reads it. The nested bookmark variant reads the state
 * while styling the title, switching to a marked text color and a trailing notice icon when it is
 * unread. Changes to state or flags show only after the row is bound again.
 */
package com.melvodor.nakamap.components;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.utils.ResourcesUtils;

public class MegamenuItem {
    public enum MenuType {
        GROUP_DETAIL,
        GROUP_BOOKMARK,
        GAME_TOP,
        GROUP_SETTING,
        SHARE_GROUP,
    }

    /**
     * Zero means no special state. Subclasses define other values, such as STATE_UNREAD = 1 in
     * BookmarkMegamenuItem.
     */
    protected static final int STATE_DEFAULT = 0;

    protected int mState = STATE_DEFAULT;

    private Drawable mIcon;
    private String mTitle;
    private MenuType mType;
    private boolean mIsEnable = true;
    private boolean mIsVisible = true;

    /**
     * A null type or icon throws IllegalArgumentException. A null title is allowed; binding then
     * leaves the text view's existing text as it is.
     */
    public MegamenuItem(MenuType type, Drawable icon, String text) {
        if (type == null) {
            throw new IllegalArgumentException("type is required param.");
        }
        if (icon == null) {
            throw new IllegalArgumentException("icon is required param.");
        }
        mIcon = icon;
        mTitle = text;
        mType = type;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public MenuType getType() {
        return mType;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    public void setEnable(boolean flag) {
        mIsEnable = flag;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean flag) {
        mIsVisible = flag;
    }

    /**
     * Reuses convertView when one is passed and otherwise inflates the row with no parent. Each
     * bind sets the icon, the enabled state and the visibility, and sets the title only when it is
     * non-null. A hidden item's row becomes GONE, so it takes no space.
     */
    protected View getItemView(LayoutInflater inflater, View convertView) {
        if (convertView == null) {
            convertView = inflater.inflate(com.melvodor.nakamap.R.layout.lobi_chat_megamenu_list_item, null);
        }

        ImageView icon = (ImageView)convertView.findViewById(com.melvodor.nakamap.R.id.lobi_chat_megamenu_image);
        TextView text = (TextView)convertView.findViewById(com.melvodor.nakamap.R.id.lobi_chat_megamenu_title);
        setImage(icon);
        setText(text);

        convertView.setEnabled(mIsEnable);
        convertView.setVisibility(mIsVisible ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Has no visible effect until the row is bound again through getItemView.
     */
    public void setState(int state) {
        this.mState = state;
    }

    protected void setText(TextView textView) {
        if (mTitle != null) {
            textView.setText(mTitle);
        }
    }

    protected void setImage(ImageView iconView) {
        iconView.setImageDrawable(mIcon);
    }

    public static class BookmarkMegamenuItem extends MegamenuItem {

        public static final int STATE_UNREAD = 1;

        public BookmarkMegamenuItem(MenuType type, Drawable icon, String text) {
            super(type, icon, text);
        }

        /**
         * Starts from the default color, no drawable and zero padding, and only STATE_UNREAD
         * replaces them. All three are applied on every bind, so a recycled row loses an earlier
         * unread marker. If the notice drawable cannot be loaded, the color still changes but no
         * icon or padding is added.
         */
        @Override
        protected void setText(TextView textView) {
            super.setText(textView);
            int colorId = com.melvodor.nakamap.R.color.chat_megamenu_title_selector;
            Drawable dailyDrawable = null;
            int drawablePadding = 0;
            if (mState == STATE_UNREAD) {
                colorId = com.melvodor.nakamap.R.color.chat_megamenu_title_selector_marked;
                dailyDrawable = ResourcesUtils.getResourcesDrawable(textView.getContext(), com.melvodor.nakamap.R.drawable.lobi_icn_notice);
                if (dailyDrawable  != null) {
                    drawablePadding = textView.getResources().getDimensionPixelSize(com.melvodor.nakamap.R.dimen.lobi_chat_megamenu_title_margin);
                    // setCompoundDrawables uses the drawable's own bounds, so the icon is sized
                    // here to its minimum width and height.
                    dailyDrawable.setBounds(0, 0, dailyDrawable.getMinimumWidth(), dailyDrawable.getMinimumHeight());
                }
            }
            textView.setTextColor(textView.getResources().getColorStateList(colorId));
            textView.setCompoundDrawables(null, null, dailyDrawable, null);
            textView.setCompoundDrawablePadding(drawablePadding);
        }
    }
}
