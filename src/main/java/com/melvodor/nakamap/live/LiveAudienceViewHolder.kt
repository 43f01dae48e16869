/*
 * Holds the circular icon of one audience row. It is looked up once here, so binding only loads
 * the image.
 */
package com.melvodor.nakamap.live

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderCircleView

class LiveAudienceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val userIcon: ImageLoaderCircleView = itemView
            .findViewById(R.id.lobi_live_thread_audience_list_item_user_icon)

}
