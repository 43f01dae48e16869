package com.melvodor.nakamap.live

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.melvodor.nakamap.R

/**
 * The broadcasting rules shown to a host before the first live; OK starts the live.
 */
class NoteDisplayAllFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_live_note_display_all, container, false).apply {
                findViewById<View>(R.id.live_note_display_all_ok).setOnClickListener { (activity as LiveHostNoteActivity).startLive() }
            }
}
