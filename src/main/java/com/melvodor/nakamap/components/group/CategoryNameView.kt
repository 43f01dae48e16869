/*
 * Shows one label naming either the game or the public category of a group, plus a right arrow
 * that appears once a click listener is set. Both public show overloads pass into the private
 * show. It picks the game when its uid is non-empty, else the category when its id is non-empty,
 * and otherwise hides the view. A suppress id equal to the picked item's id hides the view instead
 * of showing that name.
 */
package com.melvodor.nakamap.components.group

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvodor.libnakamap.value.FilterGroupValue
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue
import com.melvodor.nakamap.R

class CategoryNameView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnClickNameListener {
        fun onClickCategory(categoryValue: PublicCategoryMinimalValue)
        fun onClickGame(gameValue: GameValue)
    }

    private val categoryName: TextView by lazy { findViewById<TextView>(R.id.categoryName) }
    private val rightArrow: ImageView by lazy { findViewById<ImageView>(R.id.rightArrow) }

    var onClickNameListener: OnClickNameListener? = null
        set(value) {
            field = value
            // The property initializer writes the field without running this setter, so the arrow
            // keeps its layout default until a listener is first assigned.
            rightArrow.visibility = if (field == null) View.GONE else View.VISIBLE
        }

    init {
        inflate(context, R.layout.lobi_category_name, this)

    }

    fun show(filterGroupValue: FilterGroupValue, suppressGameUid: String?) {
        // Category suppression is never applied on this path because null is passed for it.
        show(filterGroupValue.gameValue, filterGroupValue.categoryValue, suppressGameUid, null)
    }

    fun show(
        groupDetailValue: GroupDetailValue, suppressGameUid: String? = null,
        suppressCategoryId: String? = null
    ) {
        show(
            groupDetailValue.gameValue, groupDetailValue.categoryValue, suppressGameUid,
            suppressCategoryId
        )
    }

    private fun show(
        gameValue: GameValue?,
        categoryValue: PublicCategoryMinimalValue?,
        suppressGameUid: String?,
        suppressCategoryId: String?
    ) {
        // The game takes precedence: with game uid "g1" and suppressGameUid "g1", the view is
        // hidden even when a category is also present, because the category branch is never
        // reached.
        if (!gameValue?.uid.isNullOrEmpty()) {
            if (suppressGameUid != null && suppressGameUid == gameValue?.uid) {
                visibility = View.GONE
                return
            }
            visibility = View.VISIBLE
            categoryName.text = gameValue?.name
            // The listener is read when the click happens, so a listener assigned after show still
            // receives the click; each show call replaces the previous click handler.
            setOnClickListener {
                onClickNameListener?.onClickGame(gameValue!!)
            }
        } else if (!categoryValue?.id.isNullOrEmpty()) {
            if (suppressCategoryId != null && suppressCategoryId == categoryValue?.id) {
                visibility = View.GONE
                return
            }
            visibility = View.VISIBLE
            categoryName.text = categoryValue?.name
            setOnClickListener {
                onClickNameListener?.onClickCategory(categoryValue!!)
            }
        } else {
            visibility = View.GONE
        }
    }
}
