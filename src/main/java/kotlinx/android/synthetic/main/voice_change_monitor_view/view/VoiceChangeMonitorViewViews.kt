// Stands in for the views the removed Kotlin Android Extensions plugin generated for the layout
// voice_change_monitor_view: one findViewById property per view that the code reads.
package kotlinx.android.synthetic.main.voice_change_monitor_view.view

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.melvodor.nakamap.R
import com.melvodor.nakamap.audio.AudioMonitor

val View.voiceChangeUseToggle: SwitchCompat get() = findViewById(R.id.voiceChangeUseToggle)
val View.voiceChangeUseLabel: TextView get() = findViewById(R.id.voiceChangeUseLabel)
val View.voiceChangeDetailSetting: View get() = findViewById(R.id.voiceChangeDetailSetting)
val View.voicePitchIndicator: SeekBar get() = findViewById(R.id.voicePitchIndicator)
val View.resetVoicePitch: View get() = findViewById(R.id.resetVoicePitch)
val View.audioMonitor: AudioMonitor get() = findViewById(R.id.audioMonitor)
