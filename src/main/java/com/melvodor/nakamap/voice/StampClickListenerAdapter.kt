/*
 * Lets a three-argument lambda act as OnStampClickListener, passing each click's position, adapter
 * and data through unchanged.
 */
package com.melvodor.nakamap.voice

import com.melvodor.nakamap.chat.viewholder.ChatListItemData
import com.melvodor.nakamap.chat.viewholder.OnStampClickListener

internal class StampClickListenerAdapter(private val function: (Int, Any?, ChatListItemData?) -> Unit): OnStampClickListener {

    override fun onItemClick(position: Int, adapter: Any?, data: ChatListItemData?) {
        function(position, adapter, data)
    }

}
