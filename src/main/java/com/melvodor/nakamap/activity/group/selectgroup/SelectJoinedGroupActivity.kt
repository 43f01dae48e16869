/*
 * Base screen for picking one of the signed-in user's joined groups. It puts a public and a
 * private JoinedGroupListFragment into one container and uses a two-segment switch to show one
 * list while hiding the other. Without a logged-in user it closes at once. The Up button closes
 * the screen. What happens when a group is picked is left to subclasses through onClickGroup.
 */
package com.melvodor.nakamap.activity.group.selectgroup

import android.os.Bundle
import android.view.MenuItem
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.TwoSegmentButton
import timber.log.Timber

abstract class SelectJoinedGroupActivity : BaseActivity(), JoinedGroupListFragment.Callback {

    private lateinit var publicGroupListFragment: JoinedGroupListFragment
    private lateinit var privateGroupListFragment: JoinedGroupListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val user = AccountDatastore.getCurrentUser()
        // With no user the lists cannot be built, so the screen finishes before any layout is set
        // and the lateinit fragment fields stay unset.
        if (user == null) {
            Timber.e(NakamapException.Error("Required login."))
            finish()
            return
        }

        setContentView(R.layout.activity_select_group)
        // This reuses the fragment the manager restored under this tag, so the fields point at the
        // instance on screen. A new fragment is created only when none exists.
        publicGroupListFragment = supportFragmentManager.findFragmentByTag(GroupType.PUBLIC.name) as? JoinedGroupListFragment
            ?: JoinedGroupListFragment.newInstance(GroupType.PUBLIC, user)
        privateGroupListFragment = supportFragmentManager.findFragmentByTag(GroupType.PRIVATE.name) as? JoinedGroupListFragment
            ?: JoinedGroupListFragment.newInstance(GroupType.PRIVATE, user)

        // After recreation the fragment manager restores the earlier fragments itself (found above
        // by tag). Adding them again would stack duplicates in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.activity_select_group_fragment_place, publicGroupListFragment, GroupType.PUBLIC.name)
                .add(R.id.activity_select_group_fragment_place, privateGroupListFragment, GroupType.PRIVATE.name)
                .commit()
        }

        val groupTypeSwitch = findViewById<TwoSegmentButton>(R.id.activity_select_group_select_group_type_button)
        groupTypeSwitch.setOnChangeListener(object : TwoSegmentButton.ChangeCallback {
            override fun onChange(segment: Int) {
                // segment 1 is the private list, segment 2 the public list
                when (segment) {
                    1 -> showPrivateGroupList()
                    2 -> showPublicGroupList()
                }
            }
        })

        // Starts on the private list every time onCreate runs, including after recreation.
        showPrivateGroupList()
    }

    override fun initActionBar() {
        super.initActionBar()

        supportActionBarWithAssertNotNull.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        // Items not handled here return false so other handlers can process them.
        return false
    }

    /**
     * Subclasses supply the action taken when a group in either list is picked.
     */
    override abstract fun onClickGroup(group: GroupDetailValue)

    /**
     * Both fragments share one container, so hiding one and showing the other keeps both alive and
     * each keeps its list state across switches.
     */
    private fun showPublicGroupList() {
        supportFragmentManager.beginTransaction()
            .hide(privateGroupListFragment)
            .show(publicGroupListFragment)
            .commit()
    }

    /**
     * This is the mirror of showPublicGroupList, and the initial state and segment 1 both use it.
     */
    private fun showPrivateGroupList() {
        supportFragmentManager.beginTransaction()
            .hide(publicGroupListFragment)
            .show(privateGroupListFragment)
            .commit()
    }
}
