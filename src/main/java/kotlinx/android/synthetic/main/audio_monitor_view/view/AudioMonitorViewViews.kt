// Stands in for the views the removed Kotlin Android Extensions plugin generated for the layout
// audio_monitor_view: one findViewById property per view that the code reads.
package kotlinx.android.synthetic.main.audio_monitor_view.view

import android.view.View
import android.widget.TextView

import com.melvodor.nakamap.R

val View.recordingButton: TextView get() = findViewById(R.id.recordingButton)
val View.playbackButton: TextView get() = findViewById(R.id.playbackButton)
