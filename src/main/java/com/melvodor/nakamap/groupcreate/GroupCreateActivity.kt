/*
 * Runs the group creation form. Widgets write each edit into GroupCreateViewModel, and observers
 * on its LiveData draw the state back onto the screen. The parent and member dialogs report back
 * through the navigator callbacks, and picture picking goes through ImageSelectHandler. For that,
 * the menu choice and every activity result must be forwarded to the handler. Pressing the create
 * menu item starts the view model's createGroup. postStatus drives the progress view and error
 * handling, and a result event opens the new chat once and closes the form.
 */
package com.melvodor.nakamap.groupcreate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.flexbox.FlexboxLayout
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.libnakamap.value.PublicCategoryValue
import com.melvodor.libnakamap.value.UserContactValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatActivity
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.SelectPictureMenuDialog
import com.melvodor.nakamap.components.group.TagEditorDialogFragment
import com.melvodor.nakamap.groupcreate.groupparent.GroupParentSelectDialogFragment
import com.melvodor.nakamap.groupcreate.groupparent.GroupParentSelectNavigator
import com.melvodor.nakamap.groupcreate.member.MemberEditorDialogFragment
import com.melvodor.nakamap.groupcreate.member.MemberEditorNavigator
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupcreate.GroupCreateRepository
import com.melvodor.nakamap.model.groupcreate.GroupCreateRepository.GroupParent
import com.melvodor.nakamap.utils.ActivityUtils

/**
 * Intent extra keys written by the start methods and read once in onCreate.
 */
private const val EXTRA_GROUP_PARENT = "EXTRA_GROUP_PARENT"
private const val EXTRA_IS_PUBLIC = "EXTRA_IS_PUBLIC"

/**
 * Only onTextChanged is forwarded, and it passes the field's full current text on every change,
 * not just the changed part.
 */
fun bindEditText(editText: EditText, onTextChanged: (CharSequence?) -> Unit) {
    editText.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = Unit
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged.invoke(s)
        }
    })
}

/**
 * Creates a group: public (with a parent game or category) or private (with members), its name,
 * description, icon, wallpaper, tags and approval. The new group's chat opens when it is made.
 */
class GroupCreateActivity : BaseActivity(), GroupParentSelectNavigator, MemberEditorNavigator,
    SelectPictureMenuDialog.SelectPictureMenuDialogListener {

    private lateinit var viewModel: GroupCreateViewModel
    private lateinit var imageSelectHandler: ImageSelectHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_group_create_activity)
        viewModel = ViewModelProviders.of(this).get(GroupCreateViewModel::class.java)
        imageSelectHandler = ImageSelectHandler(this)
        // The intent seeds the view model only on first creation. On recreation the view model
        // already holds the user's edits, and seeding again would overwrite them.
        if (savedInstanceState == null) {
            viewModel.isPublic.value = intent.getBooleanExtra(EXTRA_IS_PUBLIC, false)
            (intent.getSerializableExtra(EXTRA_GROUP_PARENT) as? GameValue)?.let {
                viewModel.groupParent.value = GroupParent.Game(it)
            }
        }

        val publicSwitch = findViewById<SwitchCompat>(R.id.groupCreatePublicSwitch)
        // Writing the switch state back from the observer below does not loop, because a
        // CompoundButton only calls its listener when the checked state actually changes.
        publicSwitch.setOnCheckedChangeListener { _, checked -> viewModel.isPublic.value = checked }
        val approvalSwitch = findViewById<SwitchCompat>(R.id.groupCreateApprovalSwitch)
        approvalSwitch.setOnCheckedChangeListener { _, checked -> viewModel.isApproval.value = checked }
        // The name is stored as a plain String, and null text becomes an empty string.
        bindEditText(findViewById(R.id.groupCreateName)) { viewModel.name = it?.toString() ?: "" }
        bindEditText(findViewById(R.id.groupCreateDescription)) { viewModel.description = it?.toString() ?: "" }
        findViewById<View>(R.id.groupCreateParentArea).setOnClickListener { showParentSelect() }
        findViewById<View>(R.id.groupCreateIcon).setOnClickListener {
            // The flag tells the picture menu whether an icon is already set. A null file from the
            // callback clears the choice, and the observer then shows the default icon.
            imageSelectHandler.requestIconImage(viewModel.iconImage.value != null) { viewModel.iconImage.value = it }
        }
        findViewById<View>(R.id.groupCreateWallpaper).setOnClickListener {
            imageSelectHandler.requestWallpaperImage(viewModel.wallpaperImage.value != null) { viewModel.wallpaperImage.value = it }
        }
        findViewById<View>(R.id.groupCreateTagContainer).setOnClickListener { TagEditorDialogFragment.showDialog(this) }
        val memberList = findViewById<MemberListView>(R.id.groupCreateMemberList)
        // Tapping a member removes it. The edit button opens the member editor with the current
        // list, and its result comes back through onMembersSelect.
        memberList.onItemClick = { item ->
            when (item) {
                is GroupCreateViewModel.MemberListItem.Member -> viewModel.removeMember(item.value)
                GroupCreateViewModel.MemberListItem.MemberEditButton ->
                    MemberEditorDialogFragment.showDialog(supportFragmentManager, viewModel.members.value)
            }
        }

        viewModel.isPublic.observe(this, Observer { isPublic ->
            publicSwitch.isChecked = isPublic == true
            findViewById<View>(R.id.groupCreateParentArea).visibility = if (isPublic == true) View.VISIBLE else View.GONE
            findViewById<View>(R.id.groupCreateMemberArea).visibility = if (isPublic == true) View.GONE else View.VISIBLE
        })
        viewModel.isApproval.observe(this, Observer { approvalSwitch.isChecked = it == true })
        viewModel.groupParent.observe(this, Observer { parent ->
            findViewById<TextView>(R.id.groupCreateParentLabel).text = when (parent) {
                GroupParent.OtherGame -> getString(R.string.lobi_group_create_other_game)
                // No parent yet and GroupParent.None both show the select prompt; OtherGame has a
                // fixed label; any other parent shows its own name.
                null, GroupParent.None -> getString(R.string.lobi_group_create_select_parent)
                else -> parent.name
            }
        })
        viewModel.iconImage.observe(this, Observer { file ->
            val icon = findViewById<ImageLoaderView>(R.id.groupCreateIcon)
            if (file != null) icon.loadImage(file) else icon.setImageResource(R.drawable.lobi_icn_group_default)
        })
        viewModel.wallpaperImage.observe(this, Observer { file ->
            val wallpaper = findViewById<ImageLoaderView>(R.id.groupCreateWallpaper)
            if (file != null) wallpaper.loadImage(file) else wallpaper.setImageDrawable(null)
        })
        viewModel.memberListItems.observe(this, Observer { memberList.setMembers(it) })
        viewModel.tagStates.observe(this, Observer { states ->
            val container = findViewById<FlexboxLayout>(R.id.groupCreateTagContainer)
            container.removeAllViews()
            // The container is rebuilt on each change and shows only checked tags; a null list
            // shows none.
            states.orEmpty().filter { it.isChecked }.forEach { state ->
                val tagView = layoutInflater.inflate(R.layout.lobi_tag_item, container, false) as TextView
                tagView.text = state.tag
                container.addView(tagView)
            }
        })
        // The progress view shows only while Loading. Errors go to the shared API error handler.
        viewModel.postStatus.observe(this, Observer { status ->
            findViewById<View>(R.id.groupCreateProgress).visibility =
                if (status is ApiStatus.Loading) View.VISIBLE else View.GONE
            if (status is ApiStatus.Error) {
                ActivityUtils.handleApiError(this, status)
            }
        })
        viewModel.result.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let { group ->
                ChatActivity.startChat(group)
                finish()
            }
        })
    }

    override fun initActionBar() {
        super.initActionBar()
        supportActionBarWithAssertNotNull.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(R.string.lobi_create_group)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.create_group, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // Both handled items return true; any other item goes to the superclass.
            R.id.create_group -> createGroup()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * createGroup checks the form before posting and throws on an empty name or a missing parent;
     * each case shows its own toast. Other exceptions are not caught here.
     */
    private fun createGroup() {
        try {
            viewModel.createGroup()
        } catch (e: GroupCreateRepository.EmptyGroupNameException) {
            Toast.makeText(this, R.string.lobi_create_group_no_title, Toast.LENGTH_SHORT).show()
        } catch (e: GroupCreateRepository.EmptyGroupParentException) {
            Toast.makeText(this, R.string.lobi_create_group_no_game_title, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showParentSelect() {
        // The current game or category is passed so the dialog can start from it; OtherGame, None
        // and null open the dialog with no selection.
        when (val parent = viewModel.groupParent.value) {
            is GroupParent.Game -> GroupParentSelectDialogFragment.showDialog(supportFragmentManager, parent.value)
            is GroupParent.Category -> GroupParentSelectDialogFragment.showDialog(supportFragmentManager, parent.value)
            else -> GroupParentSelectDialogFragment.showDialog(supportFragmentManager)
        }
    }

    /**
     * The navigator callbacks from the dialogs only store the choice; the observers in onCreate
     * update the screen.
     */
    override fun onGameSelect(gameValue: GameValue) {
        viewModel.groupParent.value = GroupParent.Game(gameValue)
    }

    override fun onOtherGameSelect() {
        viewModel.groupParent.value = GroupParent.OtherGame
    }

    override fun onCategorySelect(publicCategoryValue: PublicCategoryValue) {
        viewModel.groupParent.value = GroupParent.Category(publicCategoryValue)
    }

    override fun onMembersSelect(members: List<UserContactValue>) {
        viewModel.members.value = members
    }

    /**
     * The picture menu dialog reports to the activity, which hands the choice to the handler that
     * opened it.
     */
    override fun onSelectAction(menuId: Int, key: String?) {
        imageSelectHandler.onSelectAction(menuId, key)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding is needed so camera, gallery and crop results reach the handler.
        imageSelectHandler.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, route: String) {
            // Starts with no extras, so the form opens as private with no parent.
            context.startActivity(Intent(context, GroupCreateActivity::class.java))
        }

        /**
         * Opens the form for a public group of [gameValue].
         */
        @JvmStatic
        fun start(context: Context, gameValue: GameValue, route: String) {
            // Presets a public group with the game as its parent.
            context.startActivity(Intent(context, GroupCreateActivity::class.java)
                .putExtra(EXTRA_GROUP_PARENT, gameValue)
                .putExtra(EXTRA_IS_PUBLIC, true))
        }
    }
}
