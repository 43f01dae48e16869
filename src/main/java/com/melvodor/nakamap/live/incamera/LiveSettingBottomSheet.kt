/*
 * Builds the bottom sheet where a user enters a title and a comment for a live stream in a group.
 * show packs the live type, current user and group into the arguments. onCreateDialog reads them
 * back, binds the views, fills in the hints and the group name, and hooks the title field to
 * updateTitleUi. Each title edit refreshes the character counter. When the title crosses
 * MAX_TITLE_LENGTH, the label, frame and counter switch colors and the finish button is enabled or
 * disabled.
 */
package com.melvodor.nakamap.live.incamera

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.core.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.live.LiveType

private const val ARG_LIVE_TYPE = "ARG_LIVE_TYPE"

private const val ARG_CURRENT_USER = "ARG_CURRENT_USER"

private const val ARG_GROUP = "ARG_GROUP"

/**
 * The title limit in characters, compared with the EditText length, so 40 characters is allowed
 * and 41 is over.
 */
private const val MAX_TITLE_LENGTH = 40

class LiveSettingBottomSheet : BottomSheetDialogFragment() {
    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity, liveType: LiveType, tag: String, currentUser: UserValue, group: GroupDetailValue) {
            val bottomSheet = LiveSettingBottomSheet()
            val arguments = Bundle()
            arguments.putSerializable(ARG_LIVE_TYPE, liveType)
            arguments.putSerializable(ARG_CURRENT_USER, currentUser)
            arguments.putSerializable(ARG_GROUP, group)
            bottomSheet.arguments = arguments
            bottomSheet.show(activity.supportFragmentManager, tag)
        }
    }

    private lateinit var titleLabelView: TextView
    private lateinit var titleView: EditText
    private lateinit var titleFrameView: View
    private lateinit var titleCharacterCounterView: TextView
    private lateinit var commentView: EditText
    private lateinit var finishSettingButton: View
    /**
     * Holds the validity last applied to the colors, frame and button. It starts true, so the
     * styling is redrawn only when validity flips.
     */
    private var isValidTitleUi: Boolean = true

    interface CallbackListener {
        fun onFinishSetting(type: LiveType, liveId: Long)
        fun onClickDetailSetting()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle runs before super.onCreateDialog so the dialog is built with this theme; 0 is
        // the normal style.
        this.setStyle(0, R.style.live_setting_bottom_sheet_dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.live_setting)

        // The !! needs the arguments that show sets; a sheet created any other way throws here.
        val liveType = arguments!!.getSerializable(ARG_LIVE_TYPE) as LiveType
        val currentUser = arguments!!.getSerializable(ARG_CURRENT_USER) as UserValue
        val group: GroupDetailValue = arguments!!.getSerializable(ARG_GROUP) as GroupDetailValue

        titleLabelView = dialog.findViewById(R.id.live_setting_live_title_label)
        titleView = dialog.findViewById(R.id.live_setting_live_title)
        titleFrameView = dialog.findViewById(R.id.live_setting_live_title_frame)
        titleCharacterCounterView = dialog.findViewById(R.id.live_setting_live_title_character_counter)
        commentView = dialog.findViewById(R.id.live_setting_comment)
        finishSettingButton = dialog.findViewById(R.id.live_setting_finish_setting)

        // The hint shows a title built from the current user's name. Because it is only a hint, an
        // untouched field still has length 0.
        titleView.hint = dialog.context.getString(R.string.lobi_live_setting_live_title_template, currentUser.name)
        titleView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every change, including pastes and deletions, so the counter and validity
            // follow each edit.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateTitleUi()
            }
        })
        commentView.hint = dialog.context.getString(R.string.lobi_live_setting_comment_template)
        val groupNameTextView = dialog.findViewById<TextView>(R.id.live_setting_live_group)
        groupNameTextView.text = group.name

        finishSettingButton.setOnClickListener {
        }

        // The first call sees an empty title, which is valid with 40 remaining and equal to the
        // initial isValidTitleUi. So only the counter text is set, and the colors and button keep
        // the values from the layout.
        updateTitleUi()

        return dialog
    }

    private fun updateTitleUi() {
        val isValid = titleView.length() <= MAX_TITLE_LENGTH

        if (isValid) {
            // Example: 38 characters leaves 2 remaining; exactly 40 leaves 0 and still counts as
            // valid.
            titleCharacterCounterView.text = "あと${MAX_TITLE_LENGTH - titleView.length()}文字入力できます"
        } else {
            // Example: 45 characters shows 5 over the limit.
            titleCharacterCounterView.text = "${titleView.length() - MAX_TITLE_LENGTH}文字オーバーしています"
        }

        // Colors, drawables and button state change only when validity flips, not on every
        // keystroke, while the counter text above is set each time.
        if (isValidTitleUi == isValid) {
            return
        }

        // The fragment must be attached here; otherwise the !! throws.
        val context = context!!
        val textColor: Int
        val frameDrawable: Drawable

        if (isValid) {
            textColor = ContextCompat.getColor(context, R.color.live_setting_valid_title_color)
            frameDrawable = ContextCompat.getDrawable(context, R.drawable.live_setting_title_frame)!!
        } else {
            textColor = ContextCompat.getColor(context, R.color.live_setting_invalid_title_color)
            frameDrawable = ContextCompat.getDrawable(context, R.drawable.live_setting_title_frame_error)!!
        }

        titleLabelView.setTextColor(textColor)
        titleFrameView.background = frameDrawable
        titleCharacterCounterView.setTextColor(textColor)

        // The finish button stays disabled while the title is over the limit and is enabled again
        // once it fits.
        finishSettingButton.isEnabled = isValid

        isValidTitleUi = isValid
    }
}
