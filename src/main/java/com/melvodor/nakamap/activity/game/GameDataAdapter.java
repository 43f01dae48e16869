package com.melvodor.nakamap.activity.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView;
import com.melvodor.nakamap.search.SearchListAdapter;

import java.util.List;

/**
 * Games of a list or search: icon, name, and how many groups and members each has. The list's
 * own item-click listener handles taps.
 */
public class GameDataAdapter extends SearchListAdapter<GameValue> {

    private final Context mContext;

    public GameDataAdapter(Context context) {
        mContext = context;
    }

    /** Shows these games in place of the current ones. */
    public void displayGames(List<GameValue> games) {
        displayItems(games);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.game_list_item, parent, false);
        }
        GameValue game = getItem(position);
        ((ImageLoaderRoundCornerView) view.findViewById(R.id.icon)).loadImage(game.getIcon());
        ((TextView) view.findViewById(R.id.name)).setText(game.getName());
        ((TextView) view.findViewById(R.id.groupCount)).setText(
                mContext.getString(R.string.lobi_search_game_groups_count, game.getGroupsCount()));
        ((TextView) view.findViewById(R.id.userCount)).setText(
                mContext.getString(R.string.lobi_search_game_members_count, game.getMembersCount()));
        return view;
    }
}
