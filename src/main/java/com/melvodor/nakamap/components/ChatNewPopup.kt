/*
 * Queues incoming chats and shows them one at a time in a message box, each for
 * DISPLAY_MESSAGE_DELAY milliseconds. show appends chats whose id sorts after the last accepted
 * one and, if the popup is hidden, fades it in and calls next. next takes the head of the queue,
 * fades the message in and schedules nextTask, which fades the message out. The end listener of
 * that fade-out calls next again, so the cycle repeats until the queue is empty and hide fades the
 * popup out. isDisplayed gates the loop, and hide also empties the queue.
 */
package com.melvodor.nakamap.components

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.utils.EmoticonUtil

class ChatNewPopup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  private val animFadeIn: Animation
  private val animFadeOut: Animation
  private val animMessageFadeIn: Animation
  private val animMessageFadeOut: Animation
  private val messageBox: View
  private val messageName: TextView
  private val messageText: TextView
  private val chats: MutableList<ChatValue>
  private val handlerForAnim = Handler()
  private var latestChatId: String
  private var isDisplayed: Boolean = false

  init {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.lobi_chat_new_popup, this, true)
    messageBox = findViewById(R.id.lobi_chat_new_message)
    messageName = findViewById(R.id.lobi_chat_new_message_name)
    messageText = findViewById(R.id.lobi_chat_new_message_text)
    latestChatId = ""
    isDisplayed = false
    chats = ArrayList()

    animFadeIn = AnimationUtils.loadAnimation(context, R.anim.chat_new_popup_fade_in)
    animFadeOut = AnimationUtils.loadAnimation(context, R.anim.chat_new_popup_fade_out)
    animFadeOut.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {}

      override fun onAnimationEnd(animation: Animation) {
        visibility = View.GONE
      }

      override fun onAnimationRepeat(animation: Animation) {}
    })

    animMessageFadeIn = AnimationUtils.loadAnimation(context, R.anim.chat_new_popup_message_fade_in)
    animMessageFadeOut = AnimationUtils.loadAnimation(context, R.anim.chat_new_popup_message_fade_out)
    animMessageFadeOut.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {}

      override fun onAnimationEnd(animation: Animation) {
        messageBox.visibility = View.INVISIBLE
        next()
      }

      override fun onAnimationRepeat(animation: Animation) {}
    })
  }

  fun show(chat: ChatValue) {
    val chatId = chat.id
    // Ids compare lexicographically as strings, so a chat is kept only if its id sorts after the
    // last accepted id. For example, "b2" is kept after "b1", but a repeat of "b2" is dropped.
    if (chatId.compareTo(latestChatId) <= 0) return

    latestChatId = chatId
    chats.add(chat)

    if (!isDisplayed) {
      isDisplayed = true
      visibility = View.VISIBLE
      startAnimation(animFadeIn)
      next()
    }
  }

  private fun hideText()  {
    messageBox.startAnimation(animMessageFadeOut)
  }

  private fun next() {
    // The message fade-out listener still calls next after hide has run, and this check stops the
    // cycle from restarting then.
    if (!isDisplayed) {
      return
    }

    if (chats.size == 0) {
      hide()
      return
    }

    val chat = chats.removeAt(0)
    val user = chat.user

    messageName.text = EmoticonUtil.getEmoticonSpannedText(context, user.name)
    messageText.text = EmoticonUtil.getEmoticonSpannedText(context, getMessage(chat))

    messageBox.startAnimation(animMessageFadeIn)
    messageBox.visibility = View.VISIBLE

    // Removing the callback first keeps at most one nextTask pending, so each message gets the
    // full delay.
    handlerForAnim.removeCallbacks(nextTask)
    handlerForAnim.postDelayed(nextTask, DISPLAY_MESSAGE_DELAY.toLong())

    Analytics.logShowPopup()
  }

  fun hide() {
    // The queue is cleared even when the popup is already hidden, so a later show starts with only
    // its own chat.
    chats.clear()
    if (isDisplayed) {
      isDisplayed = false
      startAnimation(animFadeOut)
    }
  }

  private val nextTask = object : Runnable {
    override fun run() {
      hideText()
    }
  }

  private fun getMessage(chat: ChatValue): String {
    // A stamp takes precedence over an image when the text is empty. A chat with none of these
    // shows an empty message line.
    return if (!TextUtils.isEmpty(chat.message)) {
      chat.message
    } else if (!TextUtils.isEmpty(chat.stampUid)) {
      resources.getString(R.string.lobi_sent_stamp)
    } else if (!TextUtils.isEmpty(chat.image) || chat.assets.size > 0) {
      resources.getString(R.string.lobi_sent_image)
    } else {
      ""
    }
  }

  companion object {
    private const val DISPLAY_MESSAGE_DELAY = 5000
  }
}
