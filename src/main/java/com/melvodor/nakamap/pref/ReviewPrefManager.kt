/*
 * Stores the last review-prompt answer under three keys, and the launch log as one comma-joined
 * string. Each new launch is appended after dropping entries older than the keep window, measured
 * back from the new entry's timestamp.
 */
package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor
import com.melvodor.nakamap.components.review.SuggestReviewManager
import com.melvodor.nakamap.components.review.SuggestReviewManager.UsageLog
import com.melvodor.nakamap.components.review.SuggestReviewManager.UserReviewState
import java.util.concurrent.TimeUnit

/**
 * レビュー誘導の状態とアプリ起動履歴
 */
class ReviewPrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        private const val KEY_REVIEW_ACTION = "KEY_REVIEW_ACTION"
        private const val KEY_REVIEW_VERSION = "KEY_REVIEW_VERSION"
        private const val KEY_REVIEW_TIMESTAMP = "KEY_REVIEW_TIMESTAMP"
        private const val KEY_USAGE_LOGS = "KEY_USAGE_LOGS"

        /**
         * Launches older than this are never looked at again, so they are dropped.
         */
        private val USAGE_LOG_KEEP_MILLIS = TimeUnit.DAYS.toMillis(SuggestReviewManager.HEAVY_USER_FOREGROUND_PERIOD + 1L)

        /**
         * Made on first use by getAccessor.
         */
        private var sMe: ReviewPrefManager? = null

        /**
         * Only the first caller's context builds the manager.
         */
        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = ReviewPrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * The last answer to the review prompt; REVIEW_ACTION_NONE when there was none.
         */
        @JvmStatic
        fun getUserReviewState(context: Context): UserReviewState {
            val accessor = getAccessor(context)
            return UserReviewState().apply {
                // Without saved values, version reads 0 and timestamp reads 0.
                action = accessor.getInt(KEY_REVIEW_ACTION, SuggestReviewManager.REVIEW_ACTION_NONE)
                version = accessor.getInt(KEY_REVIEW_VERSION, 0)
                // The timestamp is stored as a decimal string, and toLong reads it back.
                timestamp = accessor.getString(KEY_REVIEW_TIMESTAMP, "0")!!.toLong()
            }
        }

        @JvmStatic
        fun setUserReviewState(context: Context, state: UserReviewState) {
            val accessor = getAccessor(context)
            accessor.putInt(KEY_REVIEW_ACTION, state.action)
            accessor.putInt(KEY_REVIEW_VERSION, state.version)
            // Written as a string, matching the toLong in getUserReviewState.
            accessor.putString(KEY_REVIEW_TIMESTAMP, state.timestamp.toString())
        }

        /**
         * Oldest first.
         */
        @JvmStatic
        fun getUserUsageLogs(context: Context): List<UsageLog> {
            // "" means there are no logs; splitting it would give one empty entry.
            val logs = getAccessor(context).getString(KEY_USAGE_LOGS, "")!!
            // Each part goes to UsageLog's String constructor, so a log's string form must not
            // contain a comma.
            return if (logs.isEmpty()) emptyList() else logs.split(",").map { UsageLog(it) }
        }

        @JvmStatic
        fun putUserUsageLog(context: Context, log: UsageLog) {
            // For example, with a period of 7 days the window is 8 days: an entry dated day 20
            // drops every entry dated before day 12.
            val from = log.timestamp - USAGE_LOG_KEEP_MILLIS
            // The new entry is added after filtering, so it always stays and is last. The order
            // stays oldest first when entries come in time order.
            val logs = getUserUsageLogs(context).filter { it.timestamp >= from } + log
            // Each entry is written with its toString, which must be what UsageLog(String) reads
            // back.
            getAccessor(context).putString(KEY_USAGE_LOGS, logs.joinToString(","))
        }
    }
}
