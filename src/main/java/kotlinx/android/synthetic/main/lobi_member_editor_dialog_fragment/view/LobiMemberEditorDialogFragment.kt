// Stands in for the views the retired kotlin-android-extensions plugin generated for the layout
// lobi_member_editor_dialog_fragment: the ones MemberEditorDialogFragment uses.
package kotlinx.android.synthetic.main.lobi_member_editor_dialog_fragment.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.nakamap.R

val View.listView: RecyclerView get() = findViewById(R.id.listView)
val View.memberCounter: TextView get() = findViewById(R.id.memberCounter)
