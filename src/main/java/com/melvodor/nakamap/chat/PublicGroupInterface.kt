/*
 * Implemented by screens that can show the join dialog; the callback passed in may be null.
 */
package com.melvodor.nakamap.chat

import com.melvodor.nakamap.groupjoin.GroupJoinDialogFragment

/**
 * 未参加の公開グループで参加ダイアログを出せる画面.
 */
interface PublicGroupInterface {
    fun showJoinDialog(callback: GroupJoinDialogFragment.OnGroupJoinCallback?)
}
