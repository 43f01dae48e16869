/*
 * Shows the invitation links published for one group, pages them in through a presenter, lets the
 * user create a new link from a dialog, and deletes either the selected links or all of them.
 * onCreate builds an interactor and presenter from the intent extras and the current user, then
 * requests the first page. The presenter reports back through the View methods, which switch to
 * the UI thread, update the adapter and finish with updateEmptyView. isRequestedLoadNextPage and
 * isCompletedLoad control paging, and isEditMode drives the action bar, the options menu and which
 * bottom button is visible.
 */
package com.melvodor.nakamap.activity.groupinvitation.manage

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.utils.GroupProxy
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.libnakamap.value.groupinvitation.published.PublishedGroupInvitationValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoInvitationValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.ConfirmDialogFragment
import com.melvodor.nakamap.invitation.PublishGroupInvitationDialogFragment

class GroupInvitationManageActivity : BaseActivity(), GroupInvitationManageContract.View, ConfirmDialogFragment.OnClickListener, PublishGroupInvitationDialogFragment.Callback {

    companion object {
        private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
        private const val EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME"
        private const val EXTRA_GROUP_ICON = "EXTRA_GROUP_ICON"
        private const val EXTRA_GROUP_IS_PUBLIC = "EXTRA_GROUP_IS_PUBLIC"

        @JvmStatic
        fun startGroupInvitationManageActivity(context: Context, group: GroupValue) {
            // A GroupValue gets its public flag from GroupProxy, while a GroupDetailValue carries
            // its own; both overloads end in the same private builder.
            startGroupInvitationManageActivity(context, group.uid, group.name, group.icon, GroupProxy.isPublic(group))
        }

        @JvmStatic
        fun startGroupInvitationManageActivity(context: Context, group: GroupDetailValue) {
            startGroupInvitationManageActivity(context, group.uid, group.name, group.icon, group.isPublic)
        }

        /**
         * Writes the four extras that onCreate reads back, where the uid and name are required and
         * the icon may be null.
         */
        private fun startGroupInvitationManageActivity(context: Context, groupUid: String, groupName: String, groupIcon: String, isPublic: Boolean) {
            val intent = Intent(context, GroupInvitationManageActivity::class.java)
            intent.putExtra(EXTRA_GROUP_UID, groupUid)
            intent.putExtra(EXTRA_GROUP_NAME, groupName)
            intent.putExtra(EXTRA_GROUP_ICON, groupIcon)
            intent.putExtra(EXTRA_GROUP_IS_PUBLIC, isPublic)
            context.startActivity(intent)
        }
    }

    private val invitationList: GroupInvitationManageRecyclerView by lazy {
        findViewById<GroupInvitationManageRecyclerView>(R.id.activity_invitation_manager_invite_list)
    }
    private val swipeRefreshLayout: SwipeRefreshLayout by lazy {
        findViewById<SwipeRefreshLayout>(R.id.activity_invitation_manage_swipe_refresh_layout)
    }
    private val emptyView: View by lazy {
        findViewById<View>(R.id.activity_invitation_manage_empty_view)
    }
    private val createUrlButton: View by lazy {
        findViewById<View>(R.id.activity_invitation_manage_create_url_button)
    }
    private val deleteButton: View by lazy {
        findViewById<View>(R.id.activity_invitation_manage_delete_button)
    }
    private lateinit var presenter: GroupInvitationManageContract.Presenter
    private lateinit var adapter: GroupInvitationManagerListAdapter
    /**
     * Starts true because onCreate sends the first page request itself. onScrollBottom ignores
     * scroll events until addInvitations clears the flag, so only one page request is outstanding
     * at a time.
     */
    private var isRequestedLoadNextPage = true
    /**
     * Set by completeLoadInvitations, which also runs on a load error. After that, scrolling to
     * the bottom sends no more requests until reset() runs on a refresh.
     */
    private var isCompletedLoad = false
    private var isEditMode = false
    private lateinit var groupName: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitation_manage)
        val intent = intent
        // The name and uid are dereferenced with !!, so starting this activity without them throws
        // here.
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME)!!
        val groupUid = intent.getStringExtra(EXTRA_GROUP_UID)!!
        val groupIcon = intent.getStringExtra(EXTRA_GROUP_ICON)
        val groupIsPublic = intent.getBooleanExtra(EXTRA_GROUP_IS_PUBLIC, false)
        val currentUser = AccountDatastore.getCurrentUser()
        val interactor: GroupInvitationManageInteractor = GroupInvitationManageInteractor(this, currentUser, groupUid)
        presenter = GroupInvitationManagePresenter(this, interactor = interactor)
        supportActionBarWithAssertNotNull.setDisplayHomeAsUpEnabled(true)
        updateActionBar()
        // The list is cleared and the paging flags are rewound before the presenter is asked to
        // reload, so the first page of the refresh lands in an empty adapter.
        swipeRefreshLayout.setOnRefreshListener {
            reset()
            presenter.onRefresh()
        }
        adapter = GroupInvitationManagerListAdapter(currentUser)
        invitationList.setAdapter(adapter)
        invitationList.callback = object : GroupInvitationManageRecyclerView.Callback {
            override fun onScrollBottom() {
                this@GroupInvitationManageActivity.onScrollBottom()
            }
        }
        // A link created in the dialog comes back through onGetInvitation.
        createUrlButton.setOnClickListener(View.OnClickListener {
            PublishGroupInvitationDialogFragment.showDialog(this,
                    groupIcon, groupIsPublic, groupName, groupUid)
        })
        deleteButton.setOnClickListener(View.OnClickListener {
            // The positive button is routed to onPositiveClick by this dialog id. That handler
            // deletes every invitation in the adapter, not only the selected ones.
            ConfirmDialogFragment.build(this).setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_ALL_DELETE_INVITE).setTitle(R.string.lobi_delete_all_confirm)
                    .setMessage(R.string.lobi_delete_with_confirm)
                    .setPositive(R.string.lobi_delete)
                    .setNegative(R.string.lobi_cancel)
                    .show()
        })
        // The loading row stays visible until completeLoadInvitations hides it.
        adapter.showLoading()
        presenter.onRequestLoadNextPage()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_invitation_manage_menu, menu)
        // The menu has three states. Outside edit mode with items, edit is shown and enabled.
        // Outside edit mode with no items, edit is shown but disabled. In edit mode, only delete
        // is shown. invalidateOptionsMenu calls elsewhere rebuild the menu to pick up the current
        // state.
        if(isEditMode.not() && adapter.hasInvitationItem) {
            menu.findItem(R.id.activity_invitation_manage_edit).isVisible = true
            menu.findItem(R.id.activity_invitation_manage_edit).isEnabled = true
            menu.findItem(R.id.activity_invitation_manage_delete).isVisible = false
            return true
        }
        if(isEditMode.not() && adapter.hasInvitationItem.not()) {
            menu.findItem(R.id.activity_invitation_manage_edit).isVisible = true
            menu.findItem(R.id.activity_invitation_manage_edit).isEnabled = false
            menu.findItem(R.id.activity_invitation_manage_delete).isVisible = false
            return true
        }
        if(isEditMode) {
            menu.findItem(R.id.activity_invitation_manage_edit).isVisible = false
            menu.findItem(R.id.activity_invitation_manage_delete).isVisible = true
        }
        return true
    }

    override fun onBackPressed() {
        backAction()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> backAction()
            R.id.activity_invitation_manage_edit -> switchEditMode()
            // Only the rows selected in edit mode are deleted. The result arrives through
            // deleteInvitations or showDeleteInvitationsError.
            R.id.activity_invitation_manage_delete -> presenter.deleteInvitation(adapter.selectInvitations)
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * Back and the home arrow both leave edit mode first, so a second press is needed to close the
     * screen.
     */
    private fun backAction() {
        if (isEditMode) {
            cancelEditMode()
        } else {
            finish()
        }
    }

    private fun switchEditMode() {
        isEditMode = true
        // Pull-to-refresh is blocked in edit mode so a refresh cannot run reset() and clear the
        // list while rows are being selected.
        swipeRefreshLayout.isEnabled = false
        updateActionBar()
        invalidateOptionsMenu()
        adapter.switchEditMode()
        createUrlButton.visibility = View.GONE
        deleteButton.visibility = View.VISIBLE
    }

    private fun cancelEditMode() {
        isEditMode = false
        swipeRefreshLayout.isEnabled = true
        updateActionBar()
        invalidateOptionsMenu()
        adapter.cancelEditMode()
        createUrlButton.visibility = View.VISIBLE
        deleteButton.visibility = View.GONE
    }

    private fun updateActionBar() {
        val actionBar = supportActionBarWithAssertNotNull
        if (isEditMode) {
            actionBar.setTitle(R.string.lobi_invitation_edit)
            actionBar.subtitle = null
            actionBar.setHomeAsUpIndicator(R.drawable.lobi_icn_actionbar_close)
        } else {
            actionBar.setTitle(R.string.lobi_manage_invite_url)
            actionBar.subtitle = groupName
            // Passing 0 restores the theme's default up indicator in place of the close icon used
            // in edit mode.
            actionBar.setHomeAsUpIndicator(0)
        }
    }

    private fun updateEmptyView() {
        if (adapter.hasInvitationItem) {
            invitationList.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        } else {
            // An empty list forces edit mode off, for example after the last invitation is
            // deleted. The menu is then rebuilt with edit disabled.
            cancelEditMode()
            invitationList.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        }
        invalidateOptionsMenu()
    }

    /**
     * イベントに関する処理
     */
    private fun reset() {
        adapter.clear()
        adapter.showLoading()
        isRequestedLoadNextPage = true
        isCompletedLoad = false
    }

    /**
     * For example, once the first page arrives the flag is false. The next scroll to the bottom
     * sets it and requests page two, and further scrolls return early until addInvitations clears
     * the flag again. After loading is complete the flag is set with no request sent, so every
     * later scroll returns at the first check.
     */
    private fun onScrollBottom() {
        if (isRequestedLoadNextPage) {
            return
        }
        isRequestedLoadNextPage = true
        if (isCompletedLoad.not()) {
            presenter.onRequestLoadNextPage()
        }
    }

    override fun addInvitations(invitations: List<GroupInvitationPublishInfoValue>) {
        // Each View callback wraps its work in runOnUiThread, so the presenter may call it from
        // any thread.
        runOnUiThread {
            adapter.addInvitations(invitations)
            swipeRefreshLayout.isRefreshing = false
            // Clearing this flag re-opens paging for the next scroll to the bottom.
            isRequestedLoadNextPage = false
            updateEmptyView()
        }
    }

    override fun showLoadInvitationsError(message: String) {
        runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            // Called here on the UI thread, so its own runOnUiThread runs right away and loading
            // is marked complete before the empty view is updated.
            completeLoadInvitations()
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            updateEmptyView()
        }
    }

    override fun completeLoadInvitations() {
        runOnUiThread {
            isCompletedLoad = true
            adapter.hideLoading()
        }
    }

    override fun deleteInvitations(invitations: List<GroupInvitationPublishInfoInvitationValue>) {
        runOnUiThread {
            // The adapter removes the returned invitations, and updateEmptyView may leave edit
            // mode if none remain.
            adapter.deleteInvitations(invitations)
            updateEmptyView()
        }
    }

    override fun showDeleteInvitationsError(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    override fun onPositiveClick(dialog: DialogInterface?, dialogId: Int, bundle: Bundle?) {
        // Only the delete-all confirmation is handled; other dialog ids are ignored.
        when(dialogId) {
            ConfirmDialogFragment.DIALOG_ID_CONFIRM_ALL_DELETE_INVITE ->
                presenter.deleteInvitation(adapter.invitations)
        }
    }

    override fun onGetInvitation(invitation: PublishedGroupInvitationValue) {
        val user: UserValue = AccountDatastore.getCurrentUser()
        // The new row is built locally from the dialog result instead of reloading the list, using
        // the current user as publisher and the current time in milliseconds as its timestamp.
        val invitationManageValue = GroupInvitationPublishInfoValue.create(
                user,
                System.currentTimeMillis(),
                invitation.expiresSecAfter,
                invitation.acceptLimitNumber,
                0,
                invitation.id,
                invitation.code,
                invitation.url
        )
        runOnUiThread {
            // Inserted at the head so the newest link appears first. updateEmptyView then shows
            // the list if it was empty before.
            adapter.addInvitationAtHead(invitationManageValue)
            updateEmptyView()
        }
    }

    /**
     * Cancel and neutral buttons need no action, so the dialog just closes.
     */
    override fun onNegativeClick(dialog: DialogInterface?, dialogId: Int, bundle: Bundle?) {}

    override fun onNeutralClick(dialog: DialogInterface?, dialogId: Int, bundle: Bundle?) {}
}
