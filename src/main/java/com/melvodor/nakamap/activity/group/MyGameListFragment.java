package com.melvodor.nakamap.activity.group;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.FilterValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.game.GameDataAdapter;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * My games (the games among my search-tab filters), every page of them; a tap hands the game to
 * the host, which implements MyGameListFragmentListener.
 */
public class MyGameListFragment extends BaseFragment {
    public static final String TAG = MyGameListFragment.class.getSimpleName();
    private static final String ARG_INCLUDE_ALL = "ARG_INCLUDE_ALL";
    private static final int LOAD_COUNT = 50;

    public interface MyGameListFragmentListener {
        void onMyGameClicked(GameValue gameValue);
    }

    private GameDataAdapter mAdapter;
    private MyGameListFragmentListener mListener;

    /** includeAll: the "all games" filter is listed too. */
    public static MyGameListFragment newInstance(boolean includeAll) {
        MyGameListFragment fragment = new MyGameListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_INCLUDE_ALL, includeAll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (MyGameListFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lobi_search_game_fragment, container, false);
        ListView listView = root.findViewById(R.id.lobi_search_game_list);
        mAdapter = new GameDataAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> mListener.onMyGameClicked(mAdapter.getItem(position)));
        load(null);
        return root;
    }

    private void load(String cursor) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("count", String.valueOf(LOAD_COUNT));
        if (cursor != null) {
            params.put("cursor", cursor);
        }
        final boolean includeAll = getArguments().getBoolean(ARG_INCLUDE_ALL);
        API.getFinderMyGame(params, new LobiAPICallback<APIRes.GetFinderMyGame>(getActivity(), cursor == null) {
            @Override
            public void onResponse(APIRes.GetFinderMyGame response) {
                super.onResponse(response);
                final List<GameValue> games = new ArrayList<>();
                for (FilterValue filter : response.filters) {
                    if (includeAll || !TextUtils.isEmpty(filter.getGameUid())) {
                        games.add(GameValue.builder().uid(filter.getGameUid()).name(filter.getName())
                                .icon(filter.getIcon()).build());
                    }
                }
                runOnUiThreadSafely(() -> {
                    mAdapter.addItems(games);
                    mAdapter.notifyDataSetChanged();
                    if (!TextUtils.isEmpty(response.getCursor()) && !"-1".equals(response.getCursor())) {
                        load(response.getCursor());
                    }
                });
            }
        });
    }
}
