package com.melvodor.nakamap.components.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.game.GameTopActivity

/**
 * Floating button over a game group's chats that opens the group's game page.
 */
class FloatingOpenGameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {
    private var group: GroupValue? = null
    private var type: String = ""

    init {
        visibility = View.GONE
        setBackgroundResource(R.color.lobi_floating_open_game_background)
        setTextColor(0xFFFFFFFF.toInt())
        val padding = resources.getDimensionPixelSize(R.dimen.lobi_floating_open_game_padding)
        setPadding(padding, padding, padding, padding)
        setOnClickListener {
            val game = group?.gameValue ?: return@setOnClickListener
            Answers.getInstance().logCustom(CustomEvent("click open game").putCustomAttribute("group type", type))
            GameTopActivity.startGameTop(game)
        }
    }

    /**
     * @param type the group kind sent with the click event ("public group" or "private group")
     */
    fun setData(group: GroupValue, type: String) {
        this.type = type
        updateData(group)
    }

    fun updateData(group: GroupValue) {
        this.group = group
        text = group.gameValue?.let { context.getString(R.string.lobi_floating_open_game, it.name) }
    }

    /**
     * Shown only while the group belongs to a game and shows its button.
     */
    fun showIfNeeded() {
        visibility = if (group?.gameValue != null && group?.isDisplayGameLink == true) View.VISIBLE else View.GONE
    }
}
