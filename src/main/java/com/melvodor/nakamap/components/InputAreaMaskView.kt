/*
 * Shows the inflated notice that covers the chat input when typing is not allowed, along with a
 * join button. setMask picks the button label, the button background and the message from the
 * InputAreaMask value. setOnJoinButtonClickListener sets the button's click handling, which
 * setMask never changes.
 */
package com.melvodor.nakamap.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvodor.nakamap.R
import com.melvodor.nakamap.model.chat.InputAreaMaskModel.InputAreaMask

/**
 * 入力禁止表示View
 */
class InputAreaMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.lobi_chat_input_area_mask, this)
    }

    /**
     * A null mask returns early and leaves the text and background from the last call, or from the
     * layout, as they are.
     */
    fun setMask(inputAreaMask: InputAreaMask?) {
        if (inputAreaMask == null) {
            return
        }
        findViewById<Button>(R.id.lobi_chat_public_join_button).run {
            // Each when is an expression, so any new InputAreaMask value must be handled here or
            // the code does not compile.
            text = when (inputAreaMask) {
                InputAreaMask.Join -> context.getText(R.string.lobi_join_short)
                InputAreaMask.SendApplication -> context.getText(R.string.lobi_join_application_send)
                InputAreaMask.CancelApplication -> context.getText(R.string.lobi_join_application_cancel)
            }
        }
        findViewById<Button>(R.id.lobi_chat_public_join_button).run {
            // Join and SendApplication share the green selector; only CancelApplication uses pink.
            background = when (inputAreaMask) {
                InputAreaMask.Join,
                InputAreaMask.SendApplication -> ContextCompat.getDrawable(
                    context,
                    R.drawable.lobi_button_s_green_selector
                )
                InputAreaMask.CancelApplication -> ContextCompat.getDrawable(
                    context,
                    R.drawable.lobi_button_pink_selector
                )
            }
        }
        findViewById<TextView>(R.id.lobi_chat_public_join_message).run {
            text = when (inputAreaMask) {
                InputAreaMask.Join -> context.getText(R.string.lobi_join_to_see_reply)
                InputAreaMask.SendApplication -> context.getText(R.string.lobi_join_application_send_input_mask)
                InputAreaMask.CancelApplication -> context.getText(R.string.lobi_join_application_cancel_input_mask)
            }
        }
    }

    /**
     * Replaces any earlier listener. The label can change through setMask without the listener
     * being set again.
     */
    fun setOnJoinButtonClickListener(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.lobi_chat_public_join_button).run {
            setOnClickListener(onClickListener)
        }
    }
}
