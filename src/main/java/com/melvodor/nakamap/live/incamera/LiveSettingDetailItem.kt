/*
 * Defines a row view for a live setting entry, configured entirely from XML attributes. The other
 * two constructors reach the three-argument one with null attrs and style 0. That constructor
 * picks the select or the switch layout by setting type and inflates it into this RelativeLayout.
 * It then fills in the icon, label and sub label from resource ids.
 */
package com.melvodor.nakamap.live.incamera

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.R

import timber.log.Timber

private const val SETTING_TYPE_SELECT = 0

private const val SETTING_TYPE_SWITCH = 1

class LiveSettingDetailItem : RelativeLayout {
    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LiveSettingDetailItem)
        // index 2: setting type
        when(typedArray.getInt(2, -1)) {
            // Inflating with this as the root adds the layout's children to this view, which is
            // where the findViewById calls below look.
            SETTING_TYPE_SELECT -> LayoutInflater.from(context).inflate(R.layout.live_setting_detail_item_select, this)
            SETTING_TYPE_SWITCH -> LayoutInflater.from(context).inflate(R.layout.live_setting_detail_item_switch, this)
            else ->  {
                Timber.e(NakamapException.Error("Label must be set."))
                typedArray.recycle()
                return
            }
        }

        // index 0: icon
        val iconResourceId: Int = typedArray.getResourceId(0, -1)

        // -1 marks a missing resource. A missing icon, label or sub label is logged, that child
        // keeps its layout content, and setup goes on.
        if (iconResourceId != -1) {
            findViewById<View>(R.id.live_setting_detail_item_icon).setBackgroundResource(iconResourceId)
        } else {
            Timber.e(NakamapException.Error("Icon must be set."))
        }

        // index 1: label
        val labelResourceId = typedArray.getResourceId(1, -1)

        if (labelResourceId != -1) {
            findViewById<TextView>(R.id.live_setting_detail_item_label).setText(labelResourceId)
        } else {
            Timber.e(NakamapException.Error("Label must be set."))
        }

        // index 3: sub label
        val subLabelResourceId = typedArray.getResourceId(3, -1)

        if (subLabelResourceId != -1) {
            findViewById<TextView>(R.id.live_setting_detail_item_sub_label).setText(subLabelResourceId)
        } else {
            Timber.e(NakamapException.Error("Sub label must be set."))
        }

        // The TypedArray is recycled once on each path, either here or in the early return.
        typedArray.recycle()
    }
}
