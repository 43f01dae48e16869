/*
 * Shows a bottom-sheet dialog where the user picks the parent of a group, either a game or a
 * public category, and passes the choice to the hosting activity before closing. A tap on a tab
 * posts that tab to the view model. The tab observer then highlights the tab and swaps in the
 * matching root child fragment, clearing any drill-down. Child fragments go deeper through the
 * internal open methods, which push onto the child back stack, and Back pops those entries before
 * it closes the dialog. Children share the dialog's list view and progress indicator through
 * ChildFragment, and callers open the dialog through the companion showDialog overloads.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.libnakamap.value.PublicCategoryValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.groupcreate.BottomSheetUtil

class GroupParentSelectDialogFragment : AppCompatDialogFragment() {

    private lateinit var viewModel: GroupParentSelectViewModel

    /**
     * True only from a recreated onActivityCreated until the tab observer's first delivery. During
     * that delivery it suppresses opening a root child, because the child fragment manager has
     * already restored the previous children and their back stack, and replacing them would throw
     * away the user's place.
     */
    private var restoringChildren = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lobi_group_parent_select_dialog_fragment, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An anonymous BottomSheetDialog subclass is used only so the back key can be intercepted.
        return object : BottomSheetDialog(context!!, theme) {
            // Back first pops the child fragments before closing the dialog
            override fun onBackPressed() {
                if (childFragmentManager.backStackEntryCount > 0) {
                    childFragmentManager.popBackStack()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so selectedTab outlives a configuration change and can be
        // reused on recreation.
        viewModel = ViewModelProviders.of(this).get(GroupParentSelectViewModel::class.java)

        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<View>(R.id.gameTab).findViewById<TextView>(R.id.label).apply {
            text = getString(R.string.lobi_gameprofile_game_title_label)
        }
        requireView().findViewById<View>(R.id.categoryTab).findViewById<TextView>(R.id.label).apply {
            text = getString(R.string.lobi_category)
        }

        requireView().findViewById<View>(R.id.gameTab).setOnClickListener {
            // LiveData notifies even when the value does not change, so tapping the tab that is
            // already active resets it to its root list.
            viewModel.selectedTab.postValue(GroupParentSelectViewModel.Tab.Game)
        }

        requireView().findViewById<View>(R.id.categoryTab).setOnClickListener {
            viewModel.selectedTab.postValue(GroupParentSelectViewModel.Tab.Category)
        }

        // The RecyclerView belongs to the dialog, not to a child; each child fills it through
        // sharedListView.
        requireView().findViewById<RecyclerView>(R.id.listView).layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.listView).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(context!!, R.drawable.group_parent_list_divider)!!)
        })

        // Category opens first only when a category was passed in; a game argument or no argument
        // opens Game. Set synchronously before subscribeUi so the observer's first delivery opens
        // the matching child; on recreation the kept tab and the restored children are reused.
        if (savedInstanceState == null || viewModel.selectedTab.value == null) {
            // Example: showDialog(fm, gameValue) puts only ARG_GAME in the bundle, so the lookup
            // here is null and Game opens. The no-argument overload also opens Game.
            viewModel.selectedTab.value = if (arguments?.getSerializable("ARG_CATEGORY") != null) {
                GroupParentSelectViewModel.Tab.Category
            } else {
                GroupParentSelectViewModel.Tab.Game
            }
        }
        restoringChildren = savedInstanceState != null

        BottomSheetUtil.expandHeight(this)

        subscribeUi()
    }

    private fun subscribeUi() {
        // Observed with the fragment as lifecycle owner. The value set synchronously above is
        // delivered once the fragment is started.
        viewModel.selectedTab.observe(this, Observer {
            if (it == null)
                return@Observer

            val gameSelected = it is GroupParentSelectViewModel.Tab.Game
            requireView().findViewById<View>(R.id.gameTab).findViewById<TextView>(R.id.label).apply {
                isSelected = gameSelected
            }
            val categorySelected = it is GroupParentSelectViewModel.Tab.Category
            requireView().findViewById<View>(R.id.categoryTab).findViewById<TextView>(R.id.label).apply {
                isSelected = categorySelected
            }

            requireView().findViewById<View>(R.id.gameTab).findViewById<View>(R.id.underline).apply {
                visibility = if (gameSelected) View.VISIBLE else View.INVISIBLE
            }
            requireView().findViewById<View>(R.id.categoryTab).findViewById<View>(R.id.underline).apply {
                visibility = if (categorySelected) View.VISIBLE else View.INVISIBLE
            }

            // The flag is consumed on the first delivery, so later tab changes open children
            // normally.
            if (restoringChildren) {
                restoringChildren = false
            } else if (gameSelected) {
                openGameGenre()
            } else if (categorySelected) {
                openCategory()
            }
        })
    }

    private fun openGameGenre() {
        // Clears every drilled-in entry so that the new root has nothing stale beneath it and Back
        // then closes the dialog. The pop is enqueued before the commit below, so the two run in
        // that order.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, GameGenreListFragment())
                .commit()
    }

    private fun openCategory() {
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, CategoryListFragment.newInstance(arguments?.getSerializable("ARG_CATEGORY") as? PublicCategoryValue))
                .commit()
    }

    internal fun openGame(genreKey: String) {
        // Added to the back stack, unlike the root lists, so Back returns to the genre list. The
        // game argument is passed on in the same way as the category above.
        childFragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container, GameListFragment.newInstance(genreKey, arguments?.getSerializable("ARG_GAME") as? GameValue))
                .commit()
    }

    internal fun openNewestGame() {
        childFragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container, GameListFragment.newNewestInstance(arguments?.getSerializable("ARG_GAME") as? GameValue))
                .commit()
    }

    internal fun openHottestGame() {
        childFragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container, GameListFragment.newHottestInstance(arguments?.getSerializable("ARG_GAME") as? GameValue))
                .commit()
    }

    internal fun openGameSearch() {
        childFragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container, GameSearchListFragment.newInstance(arguments?.getSerializable("ARG_GAME") as? GameValue))
                .commit()
    }

    /**
     * The choice reaches the activity only if it implements GroupParentSelectNavigator. Otherwise
     * it is dropped, but the dialog is still dismissed.
     */
    internal fun selectGame(gameValue: GameValue) {
        (activity as? GroupParentSelectNavigator)?.onGameSelect(gameValue)
        dismiss()
    }

    internal fun selectOtherGame() {
        (activity as? GroupParentSelectNavigator)?.onOtherGameSelect()
        dismiss()
    }

    internal fun selectCategory(publicCategoryValue: PublicCategoryValue) {
        (activity as? GroupParentSelectNavigator)?.onCategorySelect(publicCategoryValue)
        dismiss()
    }

    /**
     * Base class for the fragments shown in fragment_container, giving them lazy access to the
     * dialog that hosts them and to its shared views.
     */
    open class ChildFragment : Fragment() {
        protected val parentSelectDialog by lazy {
            // Throws ClassCastException if the fragment is hosted by anything other than this
            // dialog. Lazy, so the lookup waits until first use, after attach.
            parentFragment as GroupParentSelectDialogFragment
        }
        protected val sharedListView by lazy {
            // Needs the parent's view to exist, which holds once the child's onActivityCreated
            // runs inside the parent's container.
            parentSelectDialog.view!!.findViewById<RecyclerView>(R.id.listView)
        }
        protected val loadingProgress by lazy {
            parentSelectDialog.view!!.findViewById<View>(R.id.loadingProgress)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // The list is shared, so without this a new child would start at the previous child's
            // scroll position. The progress indicator a previous child left visible is hidden
            // here.
            sharedListView.scrollToPosition(0)
            loadingProgress.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Used both as the show tag and as the key for the duplicate check below.
         */
        private val TAG = GroupParentSelectDialogFragment::class.java.simpleName

        fun showDialog(fragmentManager: FragmentManager) {
            showDialog(fragmentManager, Bundle())
        }

        fun showDialog(fragmentManager: FragmentManager, publicCategoryValue: PublicCategoryValue) {
            showDialog(fragmentManager, Bundle().apply {
                putSerializable("ARG_CATEGORY", publicCategoryValue)
            })
        }

        fun showDialog(fragmentManager: FragmentManager, gameValue: GameValue) {
            showDialog(fragmentManager, Bundle().apply {
                putSerializable("ARG_GAME", gameValue)
            })
        }

        private fun showDialog(fragmentManager: FragmentManager, bundle: Bundle) {
            // A dialog already registered under TAG causes the call to return, so a second sheet
            // is not stacked and the new arguments are ignored.
            if (fragmentManager.findFragmentByTag(TAG) != null) {
                return
            }

            val dialog = GroupParentSelectDialogFragment().apply { arguments = bundle }
            dialog.show(fragmentManager, TAG)
        }
    }
}
