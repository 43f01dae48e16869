/*
 * Holds a list of GameGenresValue entries. Each row shows either the entry's own icon and name or,
 * for a GAMES entry, those of its nested item. addAll and clearAll refresh the list, while addItem
 * only appends, so rows added with addItem appear only after a later notify.
 */
package com.melvodor.nakamap.activity.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.value.GameGenresValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Game genres, or the games of one (rows of type GAMES): icon and name.
 */
public class GameGenresAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<GameGenresValue> mItems = new ArrayList<>();

    public GameGenresAdapter(Context context) {
        mContext = context;
    }

    /**
     * There is no notifyDataSetChanged here, so the new item stays hidden until something else
     * notifies the list.
     */
    public void addItem(GameGenresValue item) {
        mItems.add(item);
    }

    public void addAll(List<GameGenresValue> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public GameGenresValue getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever items are cleared or inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.game_genre_list_item, parent, false);
        GameGenresValue item = getItem(position);
        // Calling equals on the constant means a null type simply fails the check. A GAMES entry
        // with a null nested item falls back to the entry's own icon and name.
        boolean isGame = GameGenresValue.Type.GAMES.equals(item.getType()) && item.getItem() != null;
        ((ImageLoaderRoundCornerView) view.findViewById(R.id.icon)).loadImage(isGame ? item.getItem().getIcon() : item.getIcon());
        ((TextView) view.findViewById(R.id.name)).setText(isGame ? item.getItem().getName() : item.getName());
        return view;
    }
}
