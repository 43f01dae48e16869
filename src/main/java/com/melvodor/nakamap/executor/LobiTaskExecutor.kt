/*
 * Process-wide TaskExecutor that forwards every call to the executor it wraps, reached through
 * getInstance.
 */
package com.melvodor.nakamap.executor

class LobiTaskExecutor(taskExecutor: TaskExecutor) : TaskExecutor by taskExecutor {

    companion object {
        private var instance: LobiTaskExecutor? = null

        @JvmStatic
        @JvmOverloads
        fun getInstance(taskExecutor: TaskExecutor? = null): LobiTaskExecutor {
            // Only the first call's argument takes effect; later arguments are ignored, and with
            // none given, a DefaultTaskExecutor is created.
            if (instance == null) {
                instance = LobiTaskExecutor(taskExecutor ?: DefaultTaskExecutor())
            }

            return requireNotNull(instance)
        }
    }

}
