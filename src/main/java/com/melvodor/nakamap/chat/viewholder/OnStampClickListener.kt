package com.melvodor.nakamap.chat.viewholder

/**
 * チャットのスタンプがタップされたときに呼ばれるリスナ.
 */
interface OnStampClickListener {
    /**
     * @param position タップされた行の位置
     * @param adapter 行を表示しているビューホルダーなど
     * @param data タップされた行
     */
    fun onItemClick(position: Int, adapter: Any?, data: ChatListItemData?)
}
