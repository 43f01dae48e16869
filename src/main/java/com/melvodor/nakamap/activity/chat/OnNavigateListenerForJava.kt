/*
 * Declares one callback that receives a list position and that row's ChatListItemData.
 */
package com.melvodor.nakamap.activity.chat

import com.melvodor.nakamap.chat.viewholder.ChatListItemData

/**
 * Java から [ChatNavigator] のナビゲーションを受け取るためのリスナ.
 */
interface OnNavigateListenerForJava {
    fun onNavigate(position: Int, itemData: ChatListItemData)
}
