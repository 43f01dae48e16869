/*
 * Adapter for the menu rows. The constructor creates one item per content type with a nonzero
 * title, in enum order, and hides STAMP_VIDEO_REWARD. getCount, getItem and getView work only on
 * visible items, and that list is rebuilt on every call. setContentVisibility only flips flags and
 * does not notify observers, so the caller must call notifyDataSetChanged for a list on screen to
 * follow. Each content's new flag is read from and written to TransactionDatastore under a fixed
 * category and the constant's name.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.nakamap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of the OTHERS tab: one row per visible content, with a "new" mark on contents that
 * have something the user has not opened yet.
 */
public class OtherMenuAdapter extends BaseAdapter {

    /**
     * The menu contents, in menu order. The "new" flag of each is stored per account.
     */
    public enum OtherMenuContentType {
        PROFILE(R.string.lobi_other_menu_profile),
        FIND_USER(R.string.lobi_other_menu_find_user),
        PRE_ORDER(R.string.lobi_other_menu_pre_order),
        PERK_LIST(R.string.lobi_other_menu_perk_list),
        /**
         * A zero title keeps this type out of the rows, while its stored new flag still works.
         */
        PRIZE_GROUPS(0),
        GAME_NEWS(R.string.lobi_other_menu_game_news),
        ANNOUNCEMENT(R.string.lobi_other_menu_announcement),
        STAMP_STORE(R.string.lobi_other_menu_stamp_store),
        MY_STAMP(R.string.lobi_other_menu_my_stamp),
        STAMP_VIDEO_REWARD(R.string.lobi_other_menu_stamp_video_reward),
        PURCHASE(R.string.lobi_other_menu_purchase),
        SETTINGS(R.string.lobi_other_menu_settings);

        /**
         * The key is this category plus name(), so renaming a constant loses its stored flag.
         */
        private static final String KK_CATEGORY = "OTHER_MENU_CONTENT_NEW";

        /** 0: not a row of the menu. */
        private final int mTitle;

        OtherMenuContentType(int title) {
            mTitle = title;
        }

        public boolean isContentNew() {
            // Gives false when nothing is stored yet.
            return TransactionDatastore.getKKValue(KK_CATEGORY, name(), false);
        }

        public void setIsContentNew(boolean isNew) {
            TransactionDatastore.setKKValue(KK_CATEGORY, name(), isNew);
        }

        public void resetIsContentNew() {
            setIsContentNew(false);
        }
    }

    public static class OtherMenuContentItem {
        private final OtherMenuContentType mContentType;
        private boolean mVisible = true;

        OtherMenuContentItem(OtherMenuContentType contentType) {
            mContentType = contentType;
        }

        public OtherMenuContentType getContentType() {
            return mContentType;
        }
    }

    private final Context mContext;
    private final List<OtherMenuContentItem> mItems = new ArrayList<>();

    public OtherMenuAdapter(Context context) {
        mContext = context;
        for (OtherMenuContentType type : OtherMenuContentType.values()) {
            // Types without a title get no item, so setContentVisibility on them changes nothing.
            if (type.mTitle != 0) {
                mItems.add(new OtherMenuContentItem(type));
            }
        }
        // Shown only while a campaign runs (OtherFragment turns it on).
        setContentVisibility(OtherMenuContentType.STAMP_VIDEO_REWARD, false);
    }

    public void setContentVisibility(OtherMenuContentType type, boolean visible) {
        for (OtherMenuContentItem item : mItems) {
            if (item.mContentType == type) {
                item.mVisible = visible;
            }
        }
    }

    private List<OtherMenuContentItem> getVisibleItems() {
        // Rebuilt on each call, so positions always match the current flags. A position is an
        // index into this list, not into the enum.
        List<OtherMenuContentItem> visible = new ArrayList<>();
        for (OtherMenuContentItem item : mItems) {
            if (item.mVisible) {
                visible.add(item);
            }
        }
        return visible;
    }

    @Override
    public int getCount() {
        return getVisibleItems().size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the visible count throws IndexOutOfBoundsException.
        return getVisibleItems().get(position);
    }

    /**
     * Every row is a menu entry: 1.
     */
    @Override
    public long getItemId(int position) {
        return 1L;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated without attaching it to the parent. A recycled view is reused, and its
            // title and mark are reset below.
            view = LayoutInflater.from(mContext).inflate(R.layout.lobi_other_menu_item, parent, false);
        }
        OtherMenuContentType type = ((OtherMenuContentItem) getItem(position)).getContentType();
        ((TextView) view.findViewById(R.id.lobi_other_menu_item_title)).setText(type.mTitle);
        // The flag is read from the datastore each time a row is bound, so a change shows once the
        // list is redrawn.
        view.findViewById(R.id.lobi_other_menu_item_new).setVisibility(type.isContentNew() ? View.VISIBLE : View.GONE);
        return view;
    }
}
