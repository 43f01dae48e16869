// Stands in for the views the retired kotlin-android-extensions plugin generated for the layout
// member_list_item: the ones MemberEditorDialogFragment uses.
package kotlinx.android.synthetic.main.member_list_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView

val View.icon: ImageLoaderRoundCornerView? get() = findViewById(R.id.icon)
val View.name: TextView? get() = findViewById(R.id.name)
val View.uidText: TextView? get() = findViewById(R.id.uidText)
val View.checkMark: ImageView? get() = findViewById(R.id.checkMark)
val View.addMark: ImageView? get() = findViewById(R.id.addMark)
