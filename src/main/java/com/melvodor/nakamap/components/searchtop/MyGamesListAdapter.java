/*
 * Turns the my-games list into chip views. Each row shows the filter's icon and name and marks the
 * selected filter through the view's selected state. A tap is handed to FilterItemListener as the
 * row's position. The list is swapped whole by replaceData.
 */
package com.melvodor.nakamap.components.searchtop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView;

import java.util.ArrayList;
import java.util.List;

/**
 * My games on the search tab: one chip per filter, the selected one highlighted; a tap reports
 * the chip's position.
 */
public class MyGamesListAdapter extends BaseAdapter {

    public interface FilterItemListener {
        void onFilterClick(int position);
    }

    private final FilterItemListener mListener;
    private List<FilterRepository.FilterWithSelectState> mItems = new ArrayList<>();

    public MyGamesListAdapter(FilterItemListener listener) {
        mListener = listener;
    }

    public void replaceData(List<FilterRepository.FilterWithSelectState> items) {
        // The given list is kept as it is, not copied; changing it later without calling this
        // again leaves the views out of date.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FilterRepository.FilterWithSelectState getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is fully rebound below (icon, name, selected state and click), so
        // nothing from its previous row remains.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lobi_search_top_my_game_item, parent, false);
        }
        FilterRepository.FilterWithSelectState item = getItem(position);
        ((ImageLoaderRoundCornerView) view.findViewById(R.id.lobi_search_top_my_game_icon)).loadImage(item.getFilter().getIcon());
        ((TextView) view.findViewById(R.id.lobi_search_top_my_game_name)).setText(item.getFilter().getName());
        // The selected state lets state-dependent drawables in the row layout show which filter is
        // chosen.
        view.setSelected(item.isSelected());
        // A new listener on each bind, so a recycled view reports the position it shows now.
        view.setOnClickListener(v -> mListener.onFilterClick(position));
        return view;
    }
}
