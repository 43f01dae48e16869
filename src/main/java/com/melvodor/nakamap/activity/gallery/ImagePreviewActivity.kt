/*
 * Shows one image full screen from a URL passed in the launching intent, and lets the user save
 * it, close it or drag it away. onCreate wires up the header buttons and the CustomDragPhotoView,
 * and registers this activity as the view's callback. From then on the view drives the screen
 * through its tap, long-press, position and release callbacks. Dragging shifts the header up, and
 * releasing past the view's limit closes the screen with an exit animation that depends on
 * direction. Tapping toggles the system bars and the header together.
 */
package com.melvodor.nakamap.activity.gallery

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.CustomDragPhotoView
import com.melvodor.nakamap.pref.GeneralPrefManager
import com.melvodor.nakamap.utils.ChatListUtil
import com.melvodor.nakamap.utils.schemes.LayoutUtils

import kotlin.math.abs

/**
 * イメージ閲覧用アクティビティ
 */
class ImagePreviewActivity: BaseActivity(), CustomDragPhotoView.Callback {
    companion object {
        const val BUNDLE_RAW_IMAGE_URL: String = "bundle_raw_image_url"

        /**
         * Passes the raw URL as an extra under BUNDLE_RAW_IMAGE_URL, which onCreate reads back.
         */
        @JvmStatic
        fun startActivity(context: Context, rawUrl: String) {
            val intent = Intent(context, ImagePreviewActivity::class.java)
            intent.putExtra(BUNDLE_RAW_IMAGE_URL, rawUrl)
            context.startActivity(intent)
        }
    }

    private lateinit var customDragPhotoView: CustomDragPhotoView

    private lateinit var headerView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        LayoutUtils.showTranslucentStatusBarAndNavigation(this)

        // Sets the enter transition for this launch, before the layout is inflated.
        overridePendingTransition(R.anim.image_preview_animation_start_from_bottom, R.anim.activity_fade_nothing_medium_short_time)
        setContentView(R.layout.lobi_image_preview_activity)

        // May be null if the activity was started without the extra; it is passed unchecked to
        // loadImage and to both save paths.
        val rawImageUrl = intent.getStringExtra(BUNDLE_RAW_IMAGE_URL)

        headerView = findViewById(R.id.photo_preview_header)

        findViewById<View>(R.id.lobi_image_preview_activity_back).setOnClickListener { this@ImagePreviewActivity.finish() }
        findViewById<View>(R.id.lobi_image_preview_activity_download).setOnClickListener {
            ChatListUtil.savePhotoToGallery(this@ImagePreviewActivity, rawImageUrl)

        }

        customDragPhotoView = findViewById(R.id.custom_drag_photo_view)
        customDragPhotoView.loadImage(rawImageUrl)
        customDragPhotoView.listener = this

        // 長押しでの画像保存の Toast を表示する
        val context = this
        // The hint is shown only once, because the flag is cleared right after the toast, so later
        // previews skip it.
        if (GeneralPrefManager.shouldShowImageSaveOnLongClick(context)) {
            Toast.makeText(context, applicationContext.getString(R.string.lobi_save_image_on_long_tap), Toast.LENGTH_SHORT).show()
            GeneralPrefManager.setShouldShowImageSaveOnLongClick(context, false)
        }
    }

    /**
     * Closes that go through finish(), such as the header back button, get the end-to-bottom exit
     * transition.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.activity_fade_in, R.anim.image_preview_animation_end_to_bottom)
    }

    override fun onCustomPhotoViewLongClick(imageUrl: String?): Boolean {
        ChatListUtil.savePhotoToGallery(this, imageUrl)
        // Returning true consumes the long press.
        return true
    }

    override fun onCustomPhotoViewReleasedOverLimit(top: Int) {
        // Calls super.finish() rather than finish() to skip the override's fixed exit transition.
        // It then picks a transition from the sign of top: 0 or more gives end-to-top, and
        // negative gives end-to-bottom.
        super.finish()

        if (top >= 0) {
            overridePendingTransition(R.anim.activity_fade_in, R.anim.image_preview_animation_end_to_top)
        } else {
            overridePendingTransition(R.anim.activity_fade_in, R.anim.image_preview_animation_end_to_bottom)
        }
    }

    override fun onCustomPhotoViewPositionChanged(top: Int) {
        // Uses the absolute offset so the header slides up by the same amount in either drag
        // direction; for example, top = -40 or top = 40 both give translationY = -40.
        headerView.translationY = -abs(top).toFloat()
    }

    override fun onCustomPhotoViewTap() {
        // Full-screen mode or a hidden header means the chrome should come back; otherwise the
        // bars and the header are hidden.
        if (LayoutUtils.isFullScreen(this) || !isVisibleHeader()) {
            LayoutUtils.showTranslucentStatusBarAndNavigation(this)
            fadeInHeaderView()
        } else {
            LayoutUtils.hideStatusBarAndNavigation(this)
            fadeOutHeaderView()
        }
    }

    private fun fadeOutHeaderView() {
        val anim = AnimationUtils.loadAnimation(this, R.anim.toolbar_fade_out).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // Visibility becomes GONE only once the fade ends, so isVisibleHeader still
                // reports true while the header is fading out.
                override fun onAnimationEnd(animation: Animation) { headerView.visibility = View.GONE }
                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        headerView.startAnimation(anim)
    }

    private fun fadeInHeaderView() {
        headerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.toolbar_fade_in))
        // Visibility is set at once, unlike fade-out, so a tap during the fade-in already sees the
        // header as shown.
        headerView.visibility = View.VISIBLE
    }

    private fun isVisibleHeader(): Boolean = headerView.visibility == View.VISIBLE
}
