/*
 * Shows a searchable list of games and lets the user pick one, or the trailing "other game" row,
 * for the parent select dialog. Text typed into the search field goes to the view model's delayed
 * search, and the view model's items LiveData fills the adapter. Scrolling to the bottom of
 * sharedListView asks the view model to load more. The game passed to newInstance comes back from
 * the arguments to check-mark its row, and a tap hands the choice to parentSelectDialog. The view
 * model must be assigned and the adapter set on sharedListView before subscribeUi, because the
 * items observer casts that adapter.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.components.recyclerview.RecyclerViewBottomScrollDetector
import com.melvodor.nakamap.groupcreate.bindEditText
import com.melvodor.nakamap.groupcreate.groupparent.GameSearchListViewModel.ListItem
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.utils.ActivityUtils
import com.melvodor.nakamap.utils.KeyboardUtil

class GameSearchListFragment : GroupParentSelectDialogFragment.ChildFragment() {
    /**
     * Holder for a game row; its child views are looked up once here instead of on every bind.
     */
    private class GameViewHolder(itemView: View) : ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val icon: ImageLoaderRoundCornerView = itemView.findViewById(R.id.icon)
        val groupCount: TextView = itemView.findViewById(R.id.groupCount)
        val userCount: TextView = itemView.findViewById(R.id.userCount)
        val checkMark: ImageView = itemView.findViewById(R.id.checkMark)
    }

    /**
     * Used as is for the "other game" row, which binds nothing but the click listener.
     */
    private open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class ListAdapter(
        private val selected: GameValue?,
        private val onItemClick: (ListItem) -> Unit
    ) : RecyclerView.Adapter<ViewHolder>() {
        companion object {
            private const val TYPE_GAME = 0
            private const val TYPE_OTHER_GAME = 1
        }

        /**
         * Each assignment redraws every row, with no diffing of old and new lists.
         */
        var items: List<ListItem> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * The viewType comes from getItemViewType, so only 0 and 1 are expected; any other value
         * throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                TYPE_OTHER_GAME -> {
                    val v = LayoutInflater.from(parent.context)
                            .inflate(R.layout.game_list_other_item, parent, false)
                    ViewHolder(v)
                }
                TYPE_GAME -> {
                    val v = LayoutInflater.from(parent.context)
                            .inflate(R.layout.game_list_item, parent, false)
                    GameViewHolder(v)
                }
                else -> {
                    throw NakamapException.Error("Invalid view type $viewType")
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            when (holder) {
                is GameViewHolder -> {
                    // This cast cannot fail, because a GameViewHolder is created only for
                    // TYPE_GAME, which getItemViewType returns only for a GameItem.
                    val game = (item as ListItem.GameItem).game
                    holder.icon.loadImage(game.icon)
                    holder.groupCount.text = game.groupsCount.toString()
                    holder.userCount.text = game.membersCount.toString()
                    holder.name.text = game.name
                    // The game is matched by uid, not by object identity; when no game was passed
                    // in, every check mark stays GONE.
                    holder.checkMark.visibility = if (selected != null && game.uid == selected.uid) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
            // Set for both holder kinds, so the "other game" row is clickable too; a recycled row
            // gets a new listener for its current item.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // This when needs no else branch because ListItem is sealed and both subclasses are
            // covered.
            return when (items[position]) {
                is ListItem.GameItem -> TYPE_GAME
                is ListItem.OtherGameItem -> TYPE_OTHER_GAME
            }
        }
    }

    private lateinit var viewModel: GameSearchListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.lobi_group_parent_select_search_bar_fragment,
            container,
            false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(GameSearchListViewModel::class.java)
        // Each text the field reports is passed to search, which waits one second before querying
        // the repository.
        bindEditText(requireView().findViewById<EditText>(R.id.searchEditText)) {
            viewModel.search(it.toString())
        }

        // SoftKeyboardの表示
        requireView().findViewById<EditText>(R.id.searchEditText)
            .onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // This throws if the fragment is detached when focus arrives.
                    KeyboardUtil.showSoftKeyboard(activity!!, view)
                }
            }
        }
        // Taking focus runs the listener above, so the keyboard opens with the screen.
        requireView().findViewById<EditText>(R.id.searchEditText).requestFocus()

        // Enterキーを押された場合はSoftKeyboardを消します。
        requireView().findViewById<EditText>(R.id.searchEditText)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the search action is consumed; returning false for other actions leaves
                    // them to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        KeyboardUtil.hideSoftKeyboard(activity!!, sharedListView)
                        return true
                    }
                    return false
                }
            })

        // The key must match the one used in newInstance; a missing or non-GameValue argument
        // gives null, so no row is checked.
        sharedListView.adapter = ListAdapter(
            arguments?.getSerializable("ARG_SELECTED_GAME") as? GameValue
        ) {
            when (it) {
                is ListItem.GameItem -> {
                    parentSelectDialog.selectGame(it.game)
                }
                is ListItem.OtherGameItem -> {
                    parentSelectDialog.selectOtherGame()
                }
            }
        }
        sharedListView.addOnScrollListener(
            RecyclerViewBottomScrollDetector(
                sharedListView,
                object : RecyclerViewBottomScrollDetector.Callback {
                    override fun onScrollBottom() {
                        viewModel.loadMore()
                    }
                })
        )

        // The observers are attached before the first search; the empty query runs one second
        // later.
        subscribeUi()
        viewModel.search("")
    }

    private fun subscribeUi() {
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed; null lists are
        // ignored.
        viewModel.items.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                (sharedListView.adapter as ListAdapter).items = it
            }
        })
        viewModel.loadStatus.observe(viewLifecycleOwner, Observer {
            val activity = activity
            // Only Error statuses are handled, and only while the fragment is attached to an
            // activity.
            if (activity != null && it is ApiStatus.Error) {
                ActivityUtils.handleApiError(activity, it)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // This removes every scroll listener on sharedListView, including the bottom detector
        // added in onActivityCreated, so it stops calling loadMore.
        sharedListView.clearOnScrollListeners()
        KeyboardUtil.hideSoftKeyboard(activity, sharedListView)
    }

    companion object {
        /**
         * A null selectedGame is stored as is and read back as null.
         */
        fun newInstance(selectedGame: GameValue?): GameSearchListFragment {
            return GameSearchListFragment().apply {
                this.arguments = Bundle().apply {
                    putSerializable("ARG_SELECTED_GAME", selectedGame)
                }
            }
        }
    }
}
