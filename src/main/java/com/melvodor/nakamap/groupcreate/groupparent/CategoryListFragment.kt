/*
 * Lists public categories inside the group-parent select dialog, marks the category passed in as
 * selected, and hands a tapped category to the dialog's selectCategory. When the activity is
 * created, the fragment gets an activity-scoped CategoryListViewModel and installs its adapter on
 * the shared list view. It then observes the item list and load status and starts the load. Error
 * statuses go to ActivityUtils.handleApiError, and the progress view is shown only while the
 * status is Loading.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melvodor.libnakamap.value.PublicCategoryValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.utils.ActivityUtils

class CategoryListFragment : GroupParentSelectDialogFragment.ChildFragment() {
    companion object {
        private const val ARG_SELECTED_CATEGORY = "ARG_SELECTED_CATEGORY"
        /**
         * A null category is stored as is and means no row gets a check mark.
         */
        fun newInstance(publicCategoryValue: PublicCategoryValue?) = CategoryListFragment().also {
            it.arguments = Bundle().also { it.putSerializable(ARG_SELECTED_CATEGORY, publicCategoryValue) }
        }
    }
    private lateinit var viewModel: CategoryListViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so fragments of the same activity get the same instance. The !!
        // throws if the fragment is detached.
        viewModel = ViewModelProviders.of(activity!!).get(CategoryListViewModel::class.java)

        // The safe cast yields null when the argument is missing or has another type.
        val selectedCategory = arguments?.getSerializable(ARG_SELECTED_CATEGORY) as? PublicCategoryValue
        // This must run before subscribeUi, because the items observer casts the adapter back to
        // ListAdapter.
        sharedListView.adapter = ListAdapter(selectedCategory) {
            parentSelectDialog.selectCategory(it)
        }
        subscribeUi()
        viewModel.load()
    }

    private fun subscribeUi() {
        // A null list is ignored, so the previous items stay shown.
        viewModel.items.observe(this, Observer { list ->
            if (list != null) {
                (sharedListView.adapter as ListAdapter).items = list
            }
        })

        viewModel.loadStatus.observe(this, Observer {
            // Statuses arriving while the fragment has no activity are dropped.
            activity?.let { activity ->
                if (it is ApiStatus.Error) {
                    ActivityUtils.handleApiError(activity, it)
                }
                // Every status other than Loading hides the spinner, Error included.
                loadingProgress.visibility = if (it is ApiStatus.Loading) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * The selection is fixed when the adapter is built, so tapping a row does not move the check
     * mark here.
     */
    private class ListAdapter(
        private val selected: PublicCategoryValue?,
        private val onItemClick: (PublicCategoryValue) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        var items: List<PublicCategoryValue> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater.inflate(R.layout.category_list_item, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.apply {
                name.text = item.name
                // Rows are matched by id, not by equality. For example, if the selected id is 3,
                // only rows whose id is 3 show the mark.
                checkMark.visibility = if (selected != null && item.id == selected.id) View.VISIBLE else View.GONE
                itemView.setOnClickListener { onItemClick.invoke(item) }
            }
        }

        override fun getItemCount() = items.size

        /**
         * The !! makes holder creation throw if category_list_item lacks either id.
         */
        private class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val name = itemView.findViewById<TextView>(R.id.name)!!
            val checkMark = itemView.findViewById<ImageView>(R.id.checkMark)!!
        }
    }
}
