/*
 * Makes a DialogFragment's bottom sheet open fully expanded and stretches its root layout to fill
 * the visible window, less a top margin. A global layout listener measures the window's visible
 * frame on each layout pass. It resizes the view with id root only when the frame has grown past
 * the largest height seen so far. It must be called once the fragment's view and dialog exist,
 * because both are dereferenced.
 */
package com.melvodor.nakamap.groupcreate

import android.graphics.Rect
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvodor.nakamap.R

object BottomSheetUtil {

    fun expandHeight(dialogFragment: DialogFragment) {
        val dialog = dialogFragment.dialog
        val view = dialogFragment.view!!

        // estimate the margin from top
        val displayFrameForMarginTop = Rect()
        val marginTop =
            view.resources.getDimensionPixelOffset(R.dimen.group_create_bottom_sheet_margin_top)

        // preExpandedHeight keeps the largest height of pre-expanded layout
        var preExpandedHeight = 0

        // grow the root layout whenever the visible display frame gets taller
        view.viewTreeObserver.addOnGlobalLayoutListener {
            view.getWindowVisibleDisplayFrame(displayFrameForMarginTop)

            if (preExpandedHeight < displayFrameForMarginTop.height()) {
                preExpandedHeight = displayFrameForMarginTop.height()

                view.findViewById<ConstraintLayout>(R.id.root)?.apply {
                    layoutParams = layoutParams.apply {
                        this.height = preExpandedHeight - marginTop
                    }
                }
            }
        }

        // The behavior comes from the Material dialog's design_bottom_sheet container, not from
        // the fragment's own view.
        val bottomSheetBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(
            dialog?.findViewById(R.id.design_bottom_sheet)
        )
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed set, dragging the sheet down hides it and never stops at the
        // collapsed state.
        bottomSheetBehavior.skipCollapsed = true
    }
}
