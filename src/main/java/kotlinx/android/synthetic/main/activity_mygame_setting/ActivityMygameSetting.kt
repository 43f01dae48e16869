// Stands in for the views the removed Kotlin Android Extensions plugin generated for the layout
// activity_mygame_setting: one findViewById property per view that the code reads.
package kotlinx.android.synthetic.main.activity_mygame_setting

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.nakamap.R

val Activity.listView: RecyclerView get() = findViewById(R.id.listView)
val Activity.searchEditText: EditText get() = findViewById(R.id.searchEditText)
val Activity.clearButton: View get() = findViewById(R.id.clearButton)
val Activity.loadingProgress: View get() = findViewById(R.id.loadingProgress)
val Activity.emptyView: View get() = findViewById(R.id.emptyView)
