package com.melvodor.nakamap.chat

import com.melvodor.libnakamap.value.ChatValue

/**
 * ブー/ブー取り消しのAPIが成功したときに呼ばれるリスナ.
 */
interface OnBooActionListener {
    /**
     * @param chatValue 件数を更新した[ChatValue]
     * @param booed ブーしたならtrue、取り消したならfalse
     */
    fun onCompletedBooAction(chatValue: ChatValue, booed: Boolean)
}
