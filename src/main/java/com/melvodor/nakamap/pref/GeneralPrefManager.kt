/*
 * Reads and writes app-wide flags through one PrefAccessor, created on first use. Each getter has
 * its own default for a key that was never written.
 */
package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor

/**
 * アプリ全体の設定やチュートリアル表示済みフラグ
 */
class GeneralPrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        /**
         * These strings are the stored key names; renaming one loses the value saved under it.
         */
        private const val KEY_IS_PERMIT = "KEY_IS_PERMIT"
        private const val KEY_IS_GAMETOP_HIGHLIGHT = "KEY_IS_GAMETOP_HIGHLIGHT"
        private const val KEY_IS_UPDATED_STAMP = "KEY_IS_UPDATED_STAMP"
        private const val KEY_SHOULD_SHOW_IMAGE_SAVE_ON_LONG_CLICK = "KEY_SHOULD_SHOW_IMAGE_SAVE_ON_LONG_CLICK"
        private const val KEY_IS_SHOWED_SHOUT_TUTORIAL = "KEY_IS_SHOWED_SHOUT_TUTORIAL"
        private const val KEY_IS_SHOUT = "KEY_IS_SHOUT"

        private var sMe: GeneralPrefManager? = null

        /**
         * Only the first caller's context builds the manager; later contexts are ignored.
         */
        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = GeneralPrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * Set once the required permissions were granted on the splash screen.
         */
        @JvmStatic
        fun isPermit(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_PERMIT, false)

        /**
         * Saved as given; isPermit reads false until this is first called.
         */
        @JvmStatic
        fun setIsPermit(context: Context, isPermit: Boolean) = getAccessor(context).putBoolean(KEY_IS_PERMIT, isPermit)

        /**
         * Set before login so that the game top highlights its groups until one is chosen.
         */
        @JvmStatic
        fun setIsNeedGametopHighlight(context: Context, isNeed: Boolean) = setIsGametopHighlight(context, isNeed)

        /**
         * False until set.
         */
        @JvmStatic
        fun isGametopHighlight(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_GAMETOP_HIGHLIGHT, false)

        /**
         * Same key as setIsNeedGametopHighlight, so either setter changes what this reads.
         */
        @JvmStatic
        fun setIsGametopHighlight(context: Context, isHighlight: Boolean) =
            getAccessor(context).putBoolean(KEY_IS_GAMETOP_HIGHLIGHT, isHighlight)

        /**
         * This object has no setter for the key, so it reads false unless the key is written some
         * other way.
         */
        @JvmStatic
        fun isUpdatedstamp(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_UPDATED_STAMP, false)

        /**
         * The only getter here that defaults to true: the save action is offered until it is
         * turned off.
         */
        @JvmStatic
        fun shouldShowImageSaveOnLongClick(context: Context): Boolean =
            getAccessor(context).getBoolean(KEY_SHOULD_SHOW_IMAGE_SAVE_ON_LONG_CLICK, true)

        /**
         * False turns the long-click save off.
         */
        @JvmStatic
        fun setShouldShowImageSaveOnLongClick(context: Context, shouldShow: Boolean) =
            getAccessor(context).putBoolean(KEY_SHOULD_SHOW_IMAGE_SAVE_ON_LONG_CLICK, shouldShow)

        /**
         * False until the tutorial is marked as shown.
         */
        @JvmStatic
        fun isShowedShoutTutorial(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_SHOWED_SHOUT_TUTORIAL, false)

        /**
         * Once set to true, isShowedShoutTutorial keeps returning true until this is called with
         * false.
         */
        @JvmStatic
        fun setIsShowedShoutTutorial(context: Context, isShowed: Boolean) =
            getAccessor(context).putBoolean(KEY_IS_SHOWED_SHOUT_TUTORIAL, isShowed)

        /**
         * The shout toggle of the post screen, as last saved in a private group.
         */
        @JvmStatic
        fun isShout(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_SHOUT, false)

        /**
         * Overwrites the single saved toggle; there is one value for the app, not one per group.
         */
        @JvmStatic
        fun setIsShout(context: Context, isShout: Boolean) = getAccessor(context).putBoolean(KEY_IS_SHOUT, isShout)
    }
}
