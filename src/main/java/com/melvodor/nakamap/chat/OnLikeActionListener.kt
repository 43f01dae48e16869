package com.melvodor.nakamap.chat

import com.melvodor.libnakamap.value.ChatValue

/**
 * いいね/いいね取り消しのAPIが成功したときに呼ばれるリスナ.
 */
interface OnLikeActionListener {
    /**
     * @param chatValue 件数を更新した[ChatValue]
     * @param liked いいねしたならtrue、取り消したならfalse
     */
    fun onCompletedLikeAction(chatValue: ChatValue, liked: Boolean)
}
