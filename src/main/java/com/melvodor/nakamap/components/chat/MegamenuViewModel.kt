/*
 * View model for the chat megamenu. It holds the open/closed state, a fixed list of five menu
 * items and a menuAction stream that the UI observes. The group's Realm data, read for the current
 * account, drives which items are enabled and whether Bookmark shows a badge. Item clicks become
 * MenuAction values carrying the group uid. updateContents asks the repository to refresh the
 * group and reports progress through apiStatus. Construction requires a logged-in account.
 */
package com.melvodor.nakamap.components.chat

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.entity.GroupEntity
import com.melvodor.libnakamap.formatter.GroupFormatter
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.chat.MegamenuRepository
import com.melvodor.nakamap.model.group.GroupDao
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.utils.BookmarkCountManager

class MegamenuViewModel(
    groupDao: GroupDao,
    private val groupUid: String
) {
    val apiStatus = MutableLiveData<ApiStatus>()
    /**
     * The `!!` throws at construction if there is no current user uid.
     */
    private val group: LiveRealmData<GroupEntity> = groupDao.getGroup(groupUid, AccountRepository.currentUserUid!!)
    private val megamenuRepository = MegamenuRepository(groupUid, groupDao)

    private val _isOpened = MutableLiveData<Boolean>().apply { value = false }
    fun isOpened(): LiveData<Boolean> = _isOpened
    fun toggle() {
        // Null counts as closed, so toggling from null opens the menu.
        _isOpened.value = isOpened().value != true
    }

    // Close and return true if it was opened
    fun close(): Boolean {
        if (isOpened().value == true) {
            _isOpened.value = false
            return true
        }
        return false
    }


    /**
     * Starts with all five items enabled, since isEnabled defaults to true, and with no Bookmark
     * badge. The observer below edits these same instances in place.
     */
    val items: LiveData<List<Item>> = MediatorLiveData<List<Item>>().apply {
        value = listOf(
            Item.GroupDetail(),
            Item.Bookmark(),
            Item.GameTop(),
            Item.GroupSetting(),
            Item.Share()
        )

        addSource(group) {
            // If the group data has no entity, first(null) yields null and the list is left
            // unchanged.
            group.value?.first(null)?.let { group ->
                // GameTop is enabled only for a public group with a game
                value!!.forEach {
                    when (it) {
                        is Item.GameTop -> it.isEnabled = group.isPublic && group.game != null
                        is Item.Bookmark -> {
                            it.isEnabled = true
                            // The `!!` throws here if the current user has become null while the
                            // group data is updating.
                            it.hasBadge =
                                BookmarkCountManager.getInstance()
                                    .hasNewBookmark(currentUser!!, groupUid)
                        }
                        else -> {}
                    }
                }
                // Reassigning the same list re-emits it, so observers see the flags that were
                // changed in place; the list reference itself never changes.
                value = value
            }
        }
    }

    val menuAction = MutableLiveData<MenuAction>()


    private val currentUser: UserValue?
        get() = AccountRepository.currentUser

    /**
     * Null when no group entity is loaded, or when the converted group has no game.
     */
    private val gameValue: GameValue?
        get() = group.value?.first(null)?.let { GroupFormatter.convertToGroupValue(it).gameValue }

    fun updateContents() {
        // This is true when no group is loaded, so a refresh runs. For example, a public group
        // without a game gives true, while a private group or a public group with a game gives
        // false and no refresh.
        val isPublicGroupWithoutGame = group.value?.first(null)?.let { it.isPublic && it.game == null } ?: true

        if (isPublicGroupWithoutGame) {
            megamenuRepository.updateGroup(apiStatus)
        }
    }

    fun onItemClick(item: Item) {
        // A disabled item emits no action at all.
        if (!item.isEnabled) return

        menuAction.value = when (item) {
            is Item.GroupDetail -> MenuAction.NavigateToGroupInfo(groupUid)
            is Item.Bookmark -> {
                // Records the group's current bookmark count for the current user before the
                // navigation action is emitted.
                BookmarkCountManager.getInstance().saveBookmarkCount(currentUser, groupUid)
                MenuAction.NavigateToBookmark(groupUid)
            }
            is Item.GameTop -> MenuAction.NavigateToGameTop(groupUid, gameValue ?: return)
            is Item.GroupSetting -> {
                // A group that is not loaded, or that is not joined, leads to PromptToJoin instead
                // of the settings screen.
                if (group.value?.first(null)?.isJoined == true) MenuAction.NavigateToGroupSetting(groupUid)
                else MenuAction.PromptToJoin(groupUid)
            }

            is Item.Share -> MenuAction.Share(groupUid)
        }
    }

    sealed class MenuAction(val groupUid: String) {
        class NavigateToGroupInfo(groupUid: String) : MenuAction(groupUid)
        class NavigateToBookmark(groupUid: String) : MenuAction(groupUid)
        class NavigateToGameTop(groupUid: String, val gameValue: GameValue) : MenuAction(groupUid)
        class NavigateToGroupSetting(groupUid: String) : MenuAction(groupUid)
        class Share(groupUid: String) : MenuAction(groupUid)
        class PromptToJoin(groupUid: String) : MenuAction(groupUid)
    }

    /**
     * Icon and title are fixed per subclass; isEnabled, and Bookmark's hasBadge, are mutable so
     * the items observer can update them in place.
     */
    sealed class Item(
        @DrawableRes val iconRes: Int,
        @StringRes val titleRes: Int,
        var isEnabled: Boolean = true
    ) {
        class GroupDetail : Item(R.drawable.lobi_icn_megamenu_detail, R.string.lobi_group_detail_title)
        class Bookmark(var hasBadge: Boolean = false) : Item(R.drawable.lobi_icn_megamenu_bookmark, R.string.lobi_group_bookmark)
        class GameTop : Item(R.drawable.lobi_icn_megamenu_gametop, R.string.lobi_go_to_game_top)
        class GroupSetting : Item(R.drawable.lobi_icn_megamenu_setting, R.string.lobi_group_settings)
        class Share : Item(R.drawable.lobi_icn_megamenu_share, R.string.lobi_invite_to_group_short)


    }


}
