package com.melvodor.nakamap.activity.group

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.components.recyclerview.RecyclerViewBottomScrollDetector
import com.melvodor.nakamap.groupcreate.member.MemberEditorViewModel
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Invites people I follow into a group: pick them from my contacts, then send.
 */
class ContactListActivity : PathRoutedActivity() {

    private lateinit var viewModel: MemberEditorViewModel
    private lateinit var groupUid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_contact_list_activity)
        groupUid = intent.getStringExtra(EXTRA_GROUP_UID) ?: run { finish(); return }
        viewModel = ViewModelProviders.of(this).get(MemberEditorViewModel::class.java)

        val adapter = ContactAdapter { viewModel.toggleUser(it) }
        val listView = findViewById<RecyclerView>(R.id.lobi_contact_list)
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(RecyclerViewBottomScrollDetector(listView, object : RecyclerViewBottomScrollDetector.Callback {
            override fun onScrollBottom() {
                viewModel.fetchUserMore()
            }
        }))
        viewModel.users.observe(this, Observer { adapter.items = it.orEmpty() })
        viewModel.fetchUser()
    }

    override fun initActionBar() {
        super.initActionBar()
        supportActionBarWithAssertNotNull.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(R.string.lobi_invitation_from_follow_list)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_INVITE, Menu.NONE, R.string.lobi_invite)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_INVITE) {
            invite()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Picking nobody sends nothing.
     */
    private fun invite() {
        val members = viewModel.members.value.orEmpty()
        if (members.isEmpty()) {
            return
        }
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = groupUid
        params["users"] = members.joinToString(",") { it.uid }
        API.postGroupMembers(params, object : LobiAPICallback<APIRes.PostGroupMembers>(this) {
            override fun onResponse(response: APIRes.PostGroupMembers) {
                super.onResponse(response)
                postToHandler {
                    Toast.makeText(this@ContactListActivity, R.string.lobi_invitation_sent, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })
    }

    private class ContactAdapter(private val onItemClick: (MemberEditorViewModel.UserItem) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<MemberEditorViewModel.UserItem> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.member_list_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView
            view.findViewById<ImageLoaderRoundCornerView>(R.id.icon).loadImage(item.value.icon)
            view.findViewById<TextView>(R.id.name).text = item.value.name
            view.findViewById<TextView>(R.id.uidText).text = view.context.getString(R.string.lobi_profile_id, item.value.tripCode)
            view.findViewById<View>(R.id.checkMark).visibility = if (item.checked) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.addMark).visibility = if (item.checked) View.GONE else View.VISIBLE
            view.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount() = items.size
    }

    companion object {
        private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
        private const val MENU_INVITE = 1

        @JvmStatic
        fun sendGroupInvitationFromContactList(groupUid: String) {
            PathRouter.startPath(Bundle().apply {
                putString("path", "/contacts")
                putString(EXTRA_GROUP_UID, groupUid)
            })
        }
    }
}
