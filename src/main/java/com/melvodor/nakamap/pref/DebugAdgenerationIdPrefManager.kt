/*
 * Keeps one Ad Generation location id per ad type in shared preferences, through a singleton made
 * on first use. getLocationId falls back to the type's built-in locationId when nothing is stored,
 * and clearLocationId writes each type's built-in id back.
 */
package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationAdType

class DebugAdgenerationIdPrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        private const val KEY_ADGENE_LOCATION_ID = "KEY_ADGENE_LOCATION_ID"

        private var sMe: DebugAdgenerationIdPrefManager? = null

        /**
         * Only the first call's context reaches the constructor; later calls reuse the same
         * instance and ignore their context.
         */
        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe =
                    DebugAdgenerationIdPrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * If changeId is left out, the type's default id is stored, and clearLocationId relies on
         * this to reset each entry.
         */
        fun setLocationId(context: Context, type: AdGenerationAdType, changeId: String = type.locationId) {
            // There is one entry per ad type, keyed by the base key followed by the type's name.
            getAccessor(context).putString(KEY_ADGENE_LOCATION_ID + type.name, changeId)
        }

        @JvmStatic
        fun getLocationId(context: Context, type: AdGenerationAdType): String =
            getAccessor(context).getString(KEY_ADGENE_LOCATION_ID + type.name, type.locationId)

        fun clearLocationId(context: Context) {
            // Stored entries are overwritten with the defaults, not removed, so afterwards
            // getLocationId returns the same value it would with no entry.
            AdGenerationAdType.values().forEach { type ->
                setLocationId(context, type)
            }
        }
    }
}
