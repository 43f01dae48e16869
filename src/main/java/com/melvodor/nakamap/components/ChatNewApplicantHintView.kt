/*
 * Displays a hint in one of two text views, chosen by the view ID that
 * ChatNewApplicantHintViewModel.hintViewId emits once subscribeUi has wired it up. A non-null ID
 * shows that view with a scale-up and hides the other one, while null fades the whole layout out.
 * A touch-down anywhere on the layout calls the view model's onTouch, which posts null and so
 * leads back to dismiss.
 */
package com.melvodor.nakamap.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.melvodor.nakamap.R

class ChatNewApplicantHintView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
  /**
   * Starts true so that a null emitted before any show leaves the layout untouched.
   */
  private var isDismissed = true
  private var viewModel: ChatNewApplicantHintViewModel? = null

  init {
    inflate(context, R.layout.lobi_chat_new_applicant_hint, this)

    val message = context.resources.getString(R.string.lobi_application_exists) + "🙏"
    findViewById<EmojiAppCompatTextView>(R.id.hintInActionBar).text = message
    findViewById<EmojiAppCompatTextView>(R.id.hintInMegamenu).text = message

    setOnTouchListener { _, event ->
      if (event.action == MotionEvent.ACTION_DOWN) {
        viewModel?.onTouch()
      }

      // Returning false leaves the touch unconsumed by the listener, so the view's normal touch
      // handling still runs.
      false
    }
  }

  private fun show(@IdRes viewId: Int) {
    isDismissed = false
    visibility = View.VISIBLE

    // Cancelling drops a pending fade-out, whose end action would otherwise hide the layout that
    // is being shown. Alpha is reset because that fade may have stopped partway.
    animate().cancel()
    alpha = 1.0f

    findViewById<EmojiAppCompatTextView>(R.id.hintInActionBar).visibility = View.GONE
    findViewById<EmojiAppCompatTextView>(R.id.hintInMegamenu).visibility = View.GONE

    findViewById<View>(viewId).run {
      visibility = View.VISIBLE
      scaleX = 0.0f
      scaleY = 0.0f
      animate().scaleX(1.0f).scaleY(1.0f)
    }
  }

  fun subscribeUi(activity: FragmentActivity, viewModel: ChatNewApplicantHintViewModel) {
    this.viewModel = viewModel

    viewModel.hintViewId.observe(activity, Observer {
      if (it == null) {
        dismiss()
      } else {
        show(it)
      }
    })
  }

  fun dismiss() {
    if (isDismissed) {
      return
    }

    isDismissed = true

    animate().alpha(0.0f).withEndAction {
      visibility = View.GONE
      findViewById<EmojiAppCompatTextView>(R.id.hintInActionBar).visibility = View.GONE
      findViewById<EmojiAppCompatTextView>(R.id.hintInMegamenu).visibility = View.GONE
    }
  }
}
