/*
 * Lays out tag labels in a wrapping flex row with dividers between items. A fixed pool of tag
 * views is inflated once. setTags then fills them in order, hides the unused ones and toggles the
 * optional emptyView.
 */
package com.melvodor.nakamap.components.group

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.melvodor.nakamap.R

class TagContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FlexboxLayout(context, attrs, defStyleAttr) {

    var emptyView: View? = null

    init {
        flexWrap = FlexWrap.WRAP
        setShowDivider(FlexboxLayout.SHOW_DIVIDER_MIDDLE)
        setDividerDrawable(resources.getDrawable(R.drawable.lobi_tag_divider))

        // The pool is fixed at 24, so with 30 tags only the first 24 are displayed and the rest
        // are dropped.
        for (i in 1..24) {
            inflate(context, R.layout.lobi_tag_item, this)
        }
        // Starts with every tag hidden; emptyView is still null here, so its visibility is only
        // set by later calls.
        setTags(null)
    }

    fun setTags(tags: List<String>?) {
        if (tags.isNullOrEmpty()) {
            forEachTagIndexed { _, tagView ->
                tagView.visibility = View.GONE
            }
            emptyView?.visibility = View.VISIBLE
        } else {
            forEachTagIndexed { i, tagView ->
                tags.getOrNull(i)?.let {
                    tagView.text = it
                    tagView.visibility = View.VISIBLE
                } ?: kotlin.run {
                    tagView.visibility = View.GONE
                }
            }
            emptyView?.visibility = View.GONE
        }
    }

    private fun forEachTagIndexed(action: (Int, TextView) -> Unit) {
        for (i in 0 until childCount) {
            // The cast requires every child to be a TextView, which holds as long as
            // lobi_tag_item's root is one and nothing else is added.
            val tag = getChildAt(i) as TextView
            action(i, tag)
        }
    }
}
