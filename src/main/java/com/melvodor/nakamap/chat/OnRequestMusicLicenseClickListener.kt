package com.melvodor.nakamap.chat

import com.melvodor.libnakamap.value.ChatValue

/**
 * 楽曲のチャットメッセージがクリックされたときに呼ばれるリスナ.
 */
interface OnRequestMusicLicenseClickListener {
    /**
     * 楽曲のチャットメッセージがクリックされたときに呼び出される
     *
     * @param chatValue クリックされた[ChatValue]
     */
    fun onClick(chatValue: ChatValue)
}
