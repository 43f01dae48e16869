package com.melvodor.nakamap.chat

import com.melvodor.libnakamap.value.ChatValue

/**
 * チャットの削除が成功したときに呼ばれるリスナ.
 */
interface OnDeleteChatActionListener {
    /** 自分のチャットを削除した */
    fun onCompletedDeleteAction(chatValue: ChatValue)

    /** リーダーがメンバーのチャットを削除した */
    fun onCompleteDeleteByLeaderAction(chatValue: ChatValue)
}
