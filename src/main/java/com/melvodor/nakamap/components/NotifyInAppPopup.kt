/*
 * Shows a short message over the screen that is visible only while its fade animator runs.
 * show(gameInfo) is gated by the game's popup flag and by a random draw against its probability.
 * It logs an impression to Firebase Analytics, and on click it logs a click, opens the game's URL
 * and hides itself. showOnlyOnce shows a plain message at most once per instance, and that message
 * just hides on click.
 */
package com.melvodor.nakamap.components

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.melvodor.nakamap.R
import com.melvodor.nakamap.model.CustomizedGame
import com.melvodor.nakamap.utils.IntentUtils
import kotlin.random.Random

class NotifyInAppPopup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.lobi_notify_in_app_popup, this, true)
    }

    fun show(gameInfo: CustomizedGame) {
        if (!gameInfo.isPopup) {
            return
        }
        // nextFloat falls in [0, 1), so a probability of 0.3 passes about 30% of calls and 1.0
        // passes every call. A probability of 0 passes only on a draw of exactly 0.
        if (Random.nextFloat() > gameInfo.probability) {
            return
        }
        val notifyMessage = findViewById<EmojiAppCompatTextView>(R.id.notifyMessage)
        notifyMessage.text = gameInfo.message
        startAnimation()
        setOnClickListener {
            Analytics.sendClickEvent(context, gameInfo.uid)
            IntentUtils.startActivitySafely(context, gameInfo.url)
            visibility = View.GONE
        }
        // The impression is logged only after both checks pass and the animation has started.
        Analytics.sendImpressionEvent(context, gameInfo.uid)
    }

    /**
     * A per-instance flag set before showing, so a second call returns even while the first
     * message is still animating.
     */
    private var isAlreadyShow = false

    fun showOnlyOnce(message: String) {
        if (isAlreadyShow) {
            return
        }
        isAlreadyShow = true
        show(message)
    }

    private fun show(message: String) {
        val notifyMessage = findViewById<EmojiAppCompatTextView>(R.id.notifyMessage)
        notifyMessage.text = message
        startAnimation()
        setOnClickListener { visibility = View.GONE }
    }

    /**
     * Loads a new animator on each call, with this view as its target. Visibility follows the
     * animator: VISIBLE when it starts, GONE when it ends or is cancelled.
     */
    private fun startAnimation() {
        AnimatorInflater.loadAnimator(context, R.animator.notify_in_app_popup_fade_in).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationEnd(animation: Animator?) {
                    visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator?) {
                    visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animator?) {
                    visibility = View.VISIBLE
                }
            })
            setTarget(this@NotifyInAppPopup)
            start()
        }
    }

    /**
     * Both events carry the game uid under the same key, so impressions and clicks can be matched
     * per game.
     */
    private object Analytics {
        const val SHOW_NOTIFY_IN_APP = "show_notify_in_app"
        const val CLICK_NOTIFY_IN_APP = "click_notify_in_app"
        const val GAME_UID = "game_uid"

        fun sendImpressionEvent(context: Context, uid: String) {
            val params = Bundle()
            params.putString(GAME_UID, uid)
            FirebaseAnalytics.getInstance(context).logEvent(SHOW_NOTIFY_IN_APP, params)
        }

        fun sendClickEvent(context: Context, uid: String) {
            val params = Bundle()
            params.putString(GAME_UID, uid)
            FirebaseAnalytics.getInstance(context).logEvent(CLICK_NOTIFY_IN_APP, params)
        }
    }
}
