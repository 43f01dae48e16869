/*
 * Fills one voice-chat row from a sender who is not muted. Child views are looked up once, when
 * the holder is built, and reused on each bind. Each bind sets the icon, the emoji-rendered name
 * and the time, and wires the row's click handlers. Tapping the time switches a format that
 * ChatDateTextView shares across rows, so the adapter redraws every row. The content area shows
 * either a stamp or a text message, and an image preview is added when the chat's asset type is
 * IMAGE.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.melvodor.libnakamap.type.AssetType
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.chat.viewholder.ChatListItemData
import com.melvodor.nakamap.components.ChatDateTextView
import com.melvodor.nakamap.components.ChatImageView
import com.melvodor.nakamap.components.LobiTextView
import com.melvodor.nakamap.components.UserIconView
import com.melvodor.nakamap.utils.ChatListUtil

class VoiceChatItemHolder(view: View) : VoiceChatViewHolder {
    private val icon: UserIconView = view.findViewById(R.id.lobi_voice_chat_item_user_icon)
    private val userName: TextView = view.findViewById(R.id.lobi_voice_chat_item_user_name)
    private val time: ChatDateTextView = view.findViewById(R.id.lobi_voice_chat_item_time)
    private val body: View = view.findViewById(R.id.lobi_voice_chat_item_body)
    private val picture: ChatImageView? = view.findViewById(R.id.lobi_voice_chat_item_picture)
    private val chatMessage: LobiTextView? = view.findViewById(R.id.lobi_voice_chat_item_message)
    private val pictureFrame: FrameLayout = view.findViewById(R.id.lobi_voice_chat_item_picture_container)
    private val pictureDescription: LinearLayout? = view.findViewById(R.id.lobi_voice_chat_item_picture_description)
    private val pictureCount: TextView? = view.findViewById(R.id.lobi_voice_chat_item_picture_count)

    override fun bind(context: Context, adapter: VoiceChatListAdapter, chatListItemData: ChatListItemData, position: Int) {

        val data = chatListItemData.data as ChatValue

        icon.setUserIcon(data, chatListItemData.groupUid)
        userName.text = ChatListUtil.getEmojiString(context, chatListItemData, data.user.name, true)
        // The size is reset on every bind because getView hands back recycled row views.
        val layoutParams = userName.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        userName.layoutParams = layoutParams
        // Clicking the name does the same as clicking the icon, because the icon's own listener is
        // reused.
        userName.setOnClickListener(icon.onClickListener)

        time.showTime(chatListItemData)
        time.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                ChatDateTextView.toggleTimeFormat()
                // The item is read from body.tag, not the captured parameter, so a recycled row
                // shows the item it holds now. The tag is set again further down on every bind.
                val data = body.tag as ChatListItemData
                time.showTime(data)
                // The time format is shared across rows, so every visible row must redraw, not
                // only this one.
                adapter.notifyDataSetChanged()
            }
        })

        body.tag = chatListItemData
        body.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                // When the context is not a VoiceChatHandler, the long press returns false and is
                // left unconsumed.
                if (context is VoiceChatHandler) {
                    context.openVoiceOptionMenu(view, data)
                    return true
                }
                return false
            }
        })

        // The picture is hidden first so a recycled row does not keep an earlier image. Only the
        // stamp path or the image-asset path can show it again.
        pictureFrame.visibility = View.GONE
        if (ChatListUtil.isStamp(data)) {
            ChatListUtil.displayStamp(context, chatListItemData, chatMessage, picture, pictureFrame, pictureDescription)
            // The stamp path expects the picture view to exist. A click reports this position and
            // holder to the adapter's stamp listener, if one is set.
            picture!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val onStampClickListener = adapter.onStampClickListener
                    onStampClickListener?.onItemClick(position, this@VoiceChatItemHolder, chatListItemData)
                }

            })
        } else {
            // The message is made visible again because a recycled row may last have been bound as
            // a stamp, and that bind passes this view to displayStamp.
            chatMessage!!.visibility = View.VISIBLE
            ChatListUtil.setChatMessage(context, chatMessage, chatListItemData)
            if (AssetType.find(data) === AssetType.IMAGE) {
                ChatListUtil.showAttachedImageForImageAsset(chatListItemData, data, picture, pictureFrame, pictureDescription, pictureCount)
            }
        }

    }

}
