/*
 * Stores the user's My stamps list and a few one-time flags of the My stamps screen in
 * preferences. The list is saved as JSON text, an array of objects with "id" and "hidden", and
 * read back in the same order into a set of StampSettings. Every static method goes through
 * getAccessor, which builds one shared StampPrefManager on first use and then hands out its
 * accessor. StampSettings is also Parcelable, so a list can be passed between screens.
 */
package com.melvodor.nakamap.pref

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor
import org.json.JSONArray
import org.json.JSONObject

/**
 * マイスタンプの並び順と表示/非表示、マイスタンプ画面のフラグ
 */
class StampPrefManager private constructor(context: Context) : BasePrefManager(context) {

    /**
     * One stamp set in My stamps; the same stamp id is the same setting.
     */
    class StampSettings(val stampId: String, var isHidden: Boolean) : Parcelable {

        /**
         * A stamp added with only its id starts shown, with isHidden false.
         */
        constructor(stampId: String) : this(stampId, false)

        /**
         * Only stampId counts, so "a" hidden and "a" shown are equal, and a set keeps one entry
         * per stamp id.
         */
        override fun equals(other: Any?): Boolean = other is StampSettings && other.stampId == stampId

        /**
         * Kept in line with equals: it hashes only stampId, so equal settings land in the same
         * hash bucket.
         */
        override fun hashCode(): Int = stampId.hashCode()

        /**
         * Writes the id, then isHidden as 1 or 0; createFromParcel must read them back in this
         * same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(stampId)
            dest.writeInt(if (isHidden) 1 else 0)
        }

        /**
         * No file descriptors are written, so there are no special contents to flag.
         */
        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<StampSettings> {
                // Any int but 1 reads back as shown, and a missing id string fails at the non-null
                // assertion.
                override fun createFromParcel(source: Parcel) = StampSettings(source.readString()!!, source.readInt() == 1)

                override fun newArray(size: Int) = arrayOfNulls<StampSettings>(size)
            }
        }
    }

    companion object {
        /**
         * The JSON array text read by getMyStamp and written by setMyStamp.
         */
        private const val KEY_MY_STAMP = "KEY_MY_STAMP"
        private const val KEY_IS_HIDDEN = "KEY_IS_HIDDEN"
        private const val KEY_IS_SORTED = "KEY_IS_SORTED"
        private const val KEY_IS_MYSTAMP_OPENED = "KEY_IS_MYSTAMP_OPENED"
        private const val KEY_IS_MYSTAMP_TUTORIAL_SHOWN = "KEY_IS_MYSTAMP_TUTORIAL_SHOWN"
        private const val KEY_IS_STAMP_HIDE_DIALOG_SHOWN = "KEY_IS_STAMP_HIDE_DIALOG_SHOWN"

        /**
         * Built on the first call of any method; later calls reuse it, so only the first call's
         * context is used to build it.
         */
        private var sMe: StampPrefManager? = null

        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = StampPrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * In the user's order.
         */
        @JvmStatic
        fun getMyStamp(context: Context): LinkedHashSet<StampSettings> {
            // With nothing stored, the default "[]" gives an empty set; malformed text, or an
            // entry lacking "id" or "hidden", makes org.json throw JSONException.
            val array = JSONArray(getAccessor(context).getString(KEY_MY_STAMP, "[]"))
            val result = LinkedHashSet<StampSettings>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // On a repeated id, add keeps the first entry and its place:
                // [{"id":"a","hidden":true},{"id":"a","hidden":false}] reads as one hidden "a".
                result.add(StampSettings(item.getString("id"), item.getBoolean("hidden")))
            }
            return result
        }

        @JvmStatic
        fun setMyStamp(context: Context, settings: List<StampSettings>) {
            val array = JSONArray()
            // The list's order is the order written, and getMyStamp's LinkedHashSet keeps that
            // order when it is read back.
            settings.forEach { array.put(JSONObject().put("id", it.stampId).put("hidden", it.isHidden)) }
            getAccessor(context).putString(KEY_MY_STAMP, array.toString())
        }

        /**
         * The user has hidden a stamp at least once.
         */
        @JvmStatic
        fun setIsHidden(context: Context, isHidden: Boolean) = getAccessor(context).putBoolean(KEY_IS_HIDDEN, isHidden)

        /**
         * The user has sorted the stamps at least once.
         */
        @JvmStatic
        fun setIsSorted(context: Context, isSorted: Boolean) = getAccessor(context).putBoolean(KEY_IS_SORTED, isSorted)

        @JvmStatic
        fun setIsMystampOpened(context: Context, isOpened: Boolean) = getAccessor(context).putBoolean(KEY_IS_MYSTAMP_OPENED, isOpened)

        /**
         * Whether the My stamps tutorial was shown already.
         */
        @JvmStatic
        fun isShowMystampTutorial(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_MYSTAMP_TUTORIAL_SHOWN, false)

        @JvmStatic
        fun setIsMystampTutorialShown(context: Context, isShown: Boolean) =
            getAccessor(context).putBoolean(KEY_IS_MYSTAMP_TUTORIAL_SHOWN, isShown)

        @JvmStatic
        fun isStampHideDialogShown(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_STAMP_HIDE_DIALOG_SHOWN, false)

        @JvmStatic
        fun setIsStampHideDialogShown(context: Context, isShown: Boolean) =
            getAccessor(context).putBoolean(KEY_IS_STAMP_HIDE_DIALOG_SHOWN, isShown)
    }
}
