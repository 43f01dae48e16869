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

/** Chips of the user's games on the search top; the selected one is highlighted. */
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
        final View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.lobi_my_games_item, parent, false);
        final FilterRepository.FilterWithSelectState item = getItem(position);
        ((ImageLoaderRoundCornerView) view.findViewById(R.id.lobi_my_games_item_icon)).loadImage(item.getFilter().getIcon());
        ((TextView) view.findViewById(R.id.lobi_my_games_item_name)).setText(item.getFilter().getName());
        view.setSelected(item.isSelected());
        view.setOnClickListener(v -> mListener.onFilterClick(position));
        return view;
    }
}
