/*
 * Full-screen sheet that slides in from the bottom, shows NoteDisplayAllFragment and reports back
 * to the launching activity. The launcher gets RESULT_OK only when startLive is called; closing
 * through the cancel button or back leaves the default canceled result.
 */
package com.melvodor.nakamap.live

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity

class LiveHostNoteActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.activity_in_bottom, R.anim.activity_fade_nothing)
        setContentView(R.layout.activity_live_host_note)

        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.lobi_background_dark)
        findViewById<View>(R.id.activity_live_host_note_cancel).setOnClickListener { finish() }

        supportFragmentManager.beginTransaction()
            .replace(R.id.activity_live_host_note_fragment_container, NoteDisplayAllFragment())
            .commit()
    }

    /**
     * Overriding finish gives every exit path, cancel and startLive included, the
     * slide-out-to-bottom animation matching the entry.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.activity_out_bottom)
    }

    fun startLive() {
        // The result must be set before finish so it reaches the caller's onActivityResult with
        // the request code it passed.
        setResult(RESULT_OK)
        finish()
    }

    companion object {
		fun startLiveHostNoteActivity(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, LiveHostNoteActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
