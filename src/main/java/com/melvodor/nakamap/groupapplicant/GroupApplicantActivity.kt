/*
 * Shows the applicants of one group and lets the owner approve or reject them. onCreate reads the
 * group uid from the intent extra and builds the view model through its factory. It then wires a
 * RecyclerView whose adapter sends icon taps to the profile screen and approve or reject taps to
 * the view model. subscribeUi observes three LiveData streams: the item list goes into the
 * adapter, and errors from loading or from processing go to ActivityUtils.handleApiError. The
 * first load runs after those observers are attached, and each bottom-scroll callback calls
 * loadGroupApplications again.
 */
package com.melvodor.nakamap.groupapplicant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.value.GroupApplication
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.profile.ProfileTopActivity
import com.melvodor.nakamap.components.ImageLoaderCircleView
import com.melvodor.nakamap.components.recyclerview.RecyclerViewBottomScrollDetector
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.utils.ActivityUtils

class GroupApplicantActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the adapter callbacks and subscribeUi use it.
     */
    private lateinit var viewModel: GroupApplicantViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_applicant_activity)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(getString(R.string.lobi_applicant_list))
        }

        // The key must match the one written by startActivity below; getStringExtra yields null
        // when the extra is absent, and that null goes straight into the factory.
        val groupUid = intent.getStringExtra("EXTRA_GROUP_UID")
        viewModel = ViewModelProviders.of(
            this,
            GroupApplicantViewModel.Factory(groupUid)
        ).get(GroupApplicantViewModel::class.java)

        val listView = findViewById<RecyclerView>(R.id.listView)
        listView.layoutManager = LinearLayoutManager(this)
        // isOwner is read once, when the adapter is built, so a later change in the view model
        // does not reach rows that are already bound.
        listView.adapter = Adapter(
            viewModel.isOwner(),
            { userUid ->
                ProfileTopActivity.startProfile(
                    listView.context,
                    userUid
                )
            },
            { item -> viewModel.approveApplication(item) },
            { item -> viewModel.rejectApplication(item) }
        )
        listView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(this@GroupApplicantActivity, R.drawable.lobi_linear_divider_gray_light)!!)
        })
        listView.addOnScrollListener(
            RecyclerViewBottomScrollDetector(
                listView,
                object : RecyclerViewBottomScrollDetector.Callback {
                    // Every bottom callback from the detector calls loadGroupApplications again,
                    // and the view model decides what that load fetches.
                    override fun onScrollBottom() = viewModel.loadGroupApplications()
                })
        )

        subscribeUi()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id is the up arrow enabled above; it finishes this activity instead of
        // navigating to a parent.
        if (item?.itemId == android.R.id.home) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun subscribeUi() {
        // A null list is turned into an empty one, so the adapter setter always diffs against a
        // non-null list.
        viewModel.applicationItems.observe(this, Observer {
            val listView = findViewById<RecyclerView>(R.id.listView)
            (listView.adapter as Adapter).applications = it.orEmpty()
        })
        viewModel.loadApiStatus.observe(this, Observer {
            if (it is ApiStatus.Error) {
                ActivityUtils.handleApiError(this, it)
            }
        })
        viewModel.applicationProcessingStatus.observe(this, Observer {
            if (it is ApiStatus.Error) {
                ActivityUtils.handleApiError(this, it)
            }
        })
        // The first load is requested only after all three observers are registered, and later
        // loads come from scrolling.
        viewModel.loadGroupApplications()
    }

    /**
     * Binds GroupApplication rows and keeps no state besides the current list; every action goes
     * back through the four lambdas.
     */
    private class Adapter(
        val isOwner: Boolean,
        val iconClickListener: (String) -> Unit,
        val approveListener: (GroupApplication) -> Unit,
        val rejectListener: (GroupApplication) -> Unit
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        var applications: List<GroupApplication> = listOf()
            set(value) {
                // The diff is computed while field still holds the old list, then field is
                // replaced before dispatching. This ordering makes getItemCount and
                // onBindViewHolder see the new list when notifications arrive. For example, old
                // [A,B] and new [B,C] by id gives one removal and one insertion, with no move
                // detection.
                val diffUtilCallback = DiffUtilCallback(field, value)
                val diffResult = DiffUtil.calculateDiff(diffUtilCallback, false)
                field = value
                diffResult.dispatchUpdatesTo(this)
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.group_application_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = applications.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = applications[position]
            holder.icon.loadImage(item.user.icon)
            holder.icon.setOnClickListener {
                iconClickListener(item.user.uid)
            }
            holder.name.text = item.user.name
            holder.approveButton.setOnClickListener { approveListener(item) }
            holder.rejectButton.setOnClickListener { rejectListener(item) }

            // Non-owners still see both buttons and their listeners are set, but the buttons are
            // disabled so taps do nothing.
            if (!isOwner) {
                holder.approveButton.isEnabled = false
                holder.rejectButton.isEnabled = false
            }
        }

        private class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The !! throws at holder creation if the inflated layout lacks this id.
             */
            val icon: ImageLoaderCircleView = view.findViewById<ImageLoaderCircleView>(R.id.applicantIcon)!!
            val name: TextView = view.findViewById<TextView>(R.id.applicantName)!!
            val approveButton: Button = view.findViewById<Button>(R.id.approveButton)!!
            val rejectButton: TextView = view.findViewById<TextView>(R.id.rejectButton)!!
        }

        class DiffUtilCallback(private val oldItems: List<GroupApplication>, private val newItems: List<GroupApplication>) : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            /**
             * Identity is the application id, and equals decides whether the row needs rebinding.
             * A changed application with the same id is therefore updated in place, not removed
             * and re-inserted.
             */
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].id == newItems[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition] == newItems[newItemPosition]
            }
        }
    }

    companion object {
        @JvmStatic
        fun startActivity(context: Context, groupUid: String) {
            // The extra name pairs with the one onCreate reads.
            val intent = Intent(context, GroupApplicantActivity::class.java).apply {
                putExtra("EXTRA_GROUP_UID", groupUid)
            }
            context.startActivity(intent)
        }
    }
}
