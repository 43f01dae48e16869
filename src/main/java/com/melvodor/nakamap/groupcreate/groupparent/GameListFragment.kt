/*
 * Shows a paged list of games inside the group parent selection dialog, marks the game that was
 * already selected and passes taps back to the parent dialog. The factory methods put either a
 * genre key or a sort type, plus the current selection, into the arguments. onActivityCreated
 * reads these to choose a view model factory, then sets up the adapter and a bottom-scroll
 * listener that requests more loads, and subscribes before the first load. Each item update
 * replaces the adapter's whole list, and error statuses go to the shared API error handler.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.components.recyclerview.RecyclerViewBottomScrollDetector
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.utils.ActivityUtils

class GameListFragment : GroupParentSelectDialogFragment.ChildFragment() {

    companion object {
        private const val ARG_GENRE_KEY = "ARG_GENRE_KEY"
        private const val ARG_SORT_TYPE = "ARG_SORT_TYPE"
        private const val ARG_SELECTED_GAME = "ARG_SELECTED_GAME"

        /**
         * Genre instances carry no sort type, and in onActivityCreated a genre key wins over any
         * sort type.
         */
        fun newInstance(genreKey: String, gameValue: GameValue?): GameListFragment {
            return GameListFragment().apply {
                val bundle = Bundle()
                bundle.putString(ARG_GENRE_KEY, genreKey)
                bundle.putSerializable(ARG_SELECTED_GAME, gameValue)
                arguments = bundle
            }
        }

        fun newNewestInstance(gameValue: GameValue?): GameListFragment {
            return GameListFragment().apply {
                val bundle = Bundle()
                // This string and "HOTTEST" must match the literals compared in onActivityCreated,
                // where any other value throws.
                bundle.putString(ARG_SORT_TYPE, "NEWEST")
                bundle.putSerializable(ARG_SELECTED_GAME, gameValue)
                arguments = bundle
            }
        }

        fun newHottestInstance(gameValue: GameValue?): GameListFragment {
            return GameListFragment().apply {
                val bundle = Bundle()
                bundle.putString(ARG_SORT_TYPE, "HOTTEST")
                bundle.putSerializable(ARG_SELECTED_GAME, gameValue)
                arguments = bundle
            }
        }
    }

    private lateinit var viewModel: GameListViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.lobi_group_parent_select_search_link_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val genre = arguments?.getString(ARG_GENRE_KEY)
        val sortType = arguments?.getString(ARG_SORT_TYPE)
        // A bundle with neither a genre nor a known sort string throws here, during activity
        // creation.
        val viewModelFactory = when {
            genre != null -> GameListViewModel.Injector.provideFactoryWithGenre(genre)
            sortType == "NEWEST" -> GameListViewModel.Injector.provideFactoryNewest()
            sortType == "HOTTEST" -> GameListViewModel.Injector.provideFactoryHottest()
            else -> throw NakamapException.Error("invalid arguments")
        }

        // The provider is scoped to this fragment, so the factory, with its new repository, is
        // used only when no view model exists yet; otherwise the existing one is returned.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(GameListViewModel::class.java)

        // The cast assumes the parent is always GroupParentSelectDialogFragment, and a click
        // throws ClassCastException otherwise.
        requireView().findViewById<LinearLayout>(R.id.searchButton).setOnClickListener { (parentFragment as GroupParentSelectDialogFragment).openGameSearch() }
        val recyclerView = sharedListView

        // The safe cast gives null when no game was passed, so no row shows a check mark.
        val selected = arguments?.getSerializable(ARG_SELECTED_GAME) as? GameValue
        recyclerView.adapter = ListAdapter(selected, {
            (parentFragment as GroupParentSelectDialogFragment).selectGame(it)
        })

        // Load the next page when the list is scrolled to the bottom
        recyclerView.addOnScrollListener(RecyclerViewBottomScrollDetector(recyclerView, object : RecyclerViewBottomScrollDetector.Callback {
            override fun onScrollBottom() {
                viewModel.load()
            }
        }))

        // Must run after viewModel is assigned above, since it reads the view model's LiveData.
        subscribeUi()
        viewModel.load()
    }

    private fun subscribeUi() {
        // Bound to viewLifecycleOwner, so the observer is dropped with the view; a null list is
        // ignored and the previous rows stay.
        viewModel.items.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                val adapter = sharedListView.adapter as ListAdapter
                adapter.items = it
            }
        })

        // Only Error statuses are handled, and nothing happens if the fragment is no longer
        // attached to an activity.
        viewModel.loadStatus.observe(viewLifecycleOwner, Observer { apiStatus ->
            activity?.let { activity ->
                if (apiStatus is ApiStatus.Error) {
                    ActivityUtils.handleApiError(activity, apiStatus)
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears every scroll listener on the list, including the bottom detector added above, so
        // it stops calling load once this view is gone.
        sharedListView.clearOnScrollListeners()
    }

    /**
     * The selection is fixed at construction, so the check mark shows the game from the arguments,
     * not taps made later.
     */
    private class ListAdapter(private val selected: GameValue?, private val onItemClick: (GameValue) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        var items: List<GameValue> = emptyList()
            set(value) {
                field = value
                // Full refresh: every assignment rebinds all rows, even when the new list only
                // adds items at the end.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.game_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.icon.loadImage(item.icon)
            holder.groupCount.text = item.groupsCount.toString()
            holder.userCount.text = item.membersCount.toString()
            holder.name.text = item.name
            // Matched by uid rather than identity, so a selected game with uid "a" marks every row
            // whose uid is "a", even in a freshly loaded list.
            holder.checkMark.visibility = if (selected != null && item.uid == selected.uid) View.VISIBLE else View.GONE
            // The listener is set again on each bind so a recycled holder reports the item it now
            // shows.
            holder.itemView.setOnClickListener {
                onItemClick(item)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Looks up the row's views once per holder, so binding does not repeat findViewById.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.name)
            val icon: ImageLoaderRoundCornerView = itemView.findViewById(R.id.icon)
            val groupCount: TextView = itemView.findViewById(R.id.groupCount)
            val userCount: TextView = itemView.findViewById(R.id.userCount)
            val checkMark: ImageView = itemView.findViewById(R.id.checkMark)
        }
    }
}
