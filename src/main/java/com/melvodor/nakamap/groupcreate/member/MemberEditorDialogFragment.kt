/*
 * Shows a bottom sheet that lists users from the shared MemberEditorViewModel and lets the user
 * tick or untick them as group members. showDialog puts any preselected members into the
 * arguments. onActivityCreated passes them to the view model, sets up the list with paging when
 * scrolled to the bottom, subscribes, and starts the first fetch. Each users update is pushed into
 * the adapter. Each members change goes to a hosting MemberEditorNavigator and to the counter, and
 * load errors go to ActivityUtils. Taps only call toggleUser, so the rows redraw through LiveData
 * alone.
 */
package com.melvodor.nakamap.groupcreate.member

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvodor.libnakamap.value.UserContactValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.components.recyclerview.RecyclerViewBottomScrollDetector
import com.melvodor.nakamap.groupcreate.BottomSheetUtil
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.utils.ActivityUtils

import kotlinx.android.synthetic.main.lobi_member_editor_dialog_fragment.view.*
import kotlinx.android.synthetic.main.member_list_item.view.*

class MemberEditorDialogFragment : BottomSheetDialogFragment() {
    private lateinit var viewModel: MemberEditorViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.lobi_member_editor_dialog_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity rather than this fragment, so the selection and loaded users
        // outlive the dialog and are shared with anything else in that activity asking for this
        // view model.
        viewModel = ViewModelProviders.of(activity!!).get(MemberEditorViewModel::class.java)
        arguments?.also {
            // Entries are cast back to UserContactValue; when showDialog was given null members
            // the array is null and the view model's selection is left as it was.
            it.getParcelableArray(ARG_MEMBERS)?.map { p -> p as UserContactValue }?.also {
                viewModel.setMembers(it.toList())
            }
        }
        view!!.listView.layoutManager = LinearLayoutManager(context)
        view!!.listView.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
                .apply {
                    setDrawable(
                        ContextCompat.getDrawable(context!!, R.drawable.group_parent_list_divider)!!
                    )
                }
        )
        // The click does not touch the row; toggleUser changes the repository, whose members
        // update makes the view model emit a new users list with fresh checked flags.
        view!!.listView.adapter = ListAdapter { viewModel.toggleUser(it) }
        view!!.listView.addOnScrollListener(
            RecyclerViewBottomScrollDetector(
                view!!.listView,
                object : RecyclerViewBottomScrollDetector.Callback {
                    // Fires whenever the list reaches its bottom; fetchUserMore calls load without
                    // the emptiness check that fetchUser makes.
                    override fun onScrollBottom() {
                        viewModel.fetchUserMore()
                    }
                }
            )
        )

        BottomSheetUtil.expandHeight(this)

        subscribeUi()
        // Runs after subscribeUi so the observers are attached first; fetchUser loads only when no
        // users are held yet, so a reopened dialog reuses the earlier list.
        viewModel.fetchUser()
    }

    private fun subscribeUi() {
        viewModel.users.observe(this, Observer {
            ((view!!.listView.adapter) as ListAdapter).items = it ?: emptyList()
        })
        viewModel.members.observe(this, Observer {
            // A null members value skips the navigator but still sets the counter, showing zero.
            it?.also { members ->
                (activity as? MemberEditorNavigator)?.onMembersSelect(members)
            }
            val size = it?.size ?: 0
            view!!.memberCounter.text =
                getString(R.string.lobi_number_of_people_selected, size)
        })
        viewModel.loadStatus.observe(this, Observer {
            val currentActivity = activity
            // Only errors are handled; once the fragment is detached activity is null and the
            // error is dropped.
            if (currentActivity != null && it is ApiStatus.Error) {
                ActivityUtils.handleApiError(currentActivity, it)
            }
        })
    }

    companion object {
        private val TAG = MemberEditorDialogFragment::class.java.simpleName
        private const val ARG_MEMBERS = "ARG_MEMBERS"

        fun showDialog(fragmentManager: FragmentManager, members: List<UserContactValue>?) {
            // A fragment already registered under TAG means a dialog is showing or pending, so a
            // repeat call does nothing.
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            MemberEditorDialogFragment()
                .apply {
                    arguments = Bundle().apply {
                        putParcelableArray(ARG_MEMBERS, members?.toTypedArray())
                    }
                }.show(fragmentManager, TAG)
        }
    }

    private class ListAdapter(private val onItemClick: (MemberEditorViewModel.UserItem) -> Unit) :
        RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        /**
         * Every assignment redraws the whole list, since the view model emits a complete new list
         * on each change.
         */
        var items: List<MemberEditorViewModel.UserItem> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.member_list_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            holder.icon.loadImage(item.value.icon)
            holder.name.text = item.value.name
            holder.uidText.text =
                holder.itemView.context.getString(R.string.lobi_profile_id, item.value.tripCode)

            // checkMark and addMark are set opposite to each other, so exactly one of them is
            // visible per row.
            holder.checkMark.visibility = if (item.checked) View.VISIBLE else View.GONE
            holder.addMark.visibility = if (!item.checked) View.VISIBLE else View.GONE

            // The listener captures the item from this bind, so toggleUser sees the checked state
            // as last drawn and picks remove or add from it.
            holder.itemView.setOnClickListener {
                onItemClick(item)
            }
        }

        override fun getItemCount() = items.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The !! makes holder creation fail at once if member_list_item lacks any of these
             * views.
             */
            val icon: ImageLoaderRoundCornerView = itemView.icon!!
            val name: TextView = itemView.name!!
            val uidText: TextView = itemView.uidText!!
            val checkMark: ImageView = itemView.checkMark!!
            val addMark: ImageView = itemView.addMark!!
        }
    }
}
