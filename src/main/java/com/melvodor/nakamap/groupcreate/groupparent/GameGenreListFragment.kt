/*
 * Shows a selectable list of game genres, led by newest-games and hottest-games shortcuts, inside
 * the parent-select dialog, and turns each tap into a call on `parentSelectDialog`.
 * `onActivityCreated` sets things up in order: it gets the view model, wires the search button,
 * installs the adapter with its click routing, subscribes to LiveData and then starts the load.
 * Each emission of `items` replaces the adapter's rows. Each `loadStatus` emission reports errors
 * and sets the progress indicator's visibility.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.utils.ActivityUtils

class GameGenreListFragment : GroupParentSelectDialogFragment.ChildFragment() {

    private lateinit var viewModel: GameGenreListViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lobi_group_parent_select_search_link_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to the activity rather than the fragment, so fragments of the
        // same activity share one instance and its loaded data.
        viewModel = ViewModelProviders.of(activity!!).get(GameGenreListViewModel::class.java)

        view!!.findViewById<LinearLayout>(R.id.searchButton).setOnClickListener { parentSelectDialog.openGameSearch() }

        // The adapter must be installed before `subscribeUi`, because the items observer casts
        // `sharedListView.adapter` to `ListAdapter`.
        sharedListView.adapter = ListAdapter { item ->
            when (item) {
                is GameGenreListViewModel.ListItem.GameGenreItem -> {
                    parentSelectDialog.openGame(item.gameGenre.key)
                }
                is GameGenreListViewModel.ListItem.NewestGamesItem -> {
                    parentSelectDialog.openNewestGame()
                }
                is GameGenreListViewModel.ListItem.HottestGamesItem -> {
                    parentSelectDialog.openHottestGame()
                }
            }
        }

        subscribeUi()

        viewModel.load()
    }

    private fun subscribeUi() {
        // Observing with `viewLifecycleOwner` ties delivery to the fragment's view, so updates
        // stop when the view is destroyed.
        viewModel.items.observe(viewLifecycleOwner, Observer<List<GameGenreListViewModel.ListItem>> {
            // A null list is ignored and the rows already shown stay.
            it?.let {
                (sharedListView.adapter as ListAdapter).items = it
            }
        })

        viewModel.loadStatus.observe(viewLifecycleOwner, Observer<ApiStatus> {
            // Once the fragment is detached from its activity, status changes are dropped
            // entirely, including the progress update.
            activity?.let { activity ->
                if (it is ApiStatus.Error) {
                    ActivityUtils.handleApiError(activity, it)
                }
                // Only `Loading` shows the progress indicator; every other status, `Error`
                // included, hides it.
                loadingProgress.visibility = if (it is ApiStatus.Loading) View.VISIBLE else View.GONE
            }
        })
    }

    private class ListAdapter(private val onItemClick: (item: GameGenreListViewModel.ListItem) -> Unit)
        : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The `!!` makes a row layout without these ids fail as soon as the holder is created,
             * not later during binding.
             */
            val name: TextView = itemView.findViewById<TextView>(R.id.name)!!
            val icon: ImageLoaderRoundCornerView = itemView.findViewById<ImageLoaderRoundCornerView>(R.id.icon)!!
        }

        /**
         * Assigning a new list replaces it whole and redraws every row; rows are not compared for
         * changes.
         */
        var items : List<GameGenreListViewModel.ListItem> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.game_genre_list_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val context = holder.itemView.context
            when (item) {
                is GameGenreListViewModel.ListItem.GameGenreItem -> {
                    item.gameGenre.let { gameGenre ->
                        holder.icon.loadImage(gameGenre.icon)
                        holder.name.setText(gameGenre.name)
                    }
                }
                is GameGenreListViewModel.ListItem.NewestGamesItem -> {
                    holder.icon.loadImage(R.drawable.lobi_icn_list_thm_discover_new)
                    holder.name.setText(context.getString(R.string.lobi_game_genre_newest))
                }
                is GameGenreListViewModel.ListItem.HottestGamesItem -> {
                    holder.icon.loadImage(R.drawable.lobi_icn_list_thm_discover_feature)
                    holder.name.setText(context.getString(R.string.lobi_game_genre_hottest))
                }
            }

            // The listener is set again on every bind, so a recycled row always reports the item
            // it currently shows.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }
    }
}
