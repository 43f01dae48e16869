/*
 * Runs each task by posting it to a main-looper Handler, so it runs later, even when called from
 * the main thread.
 */
package com.melvodor.nakamap.executor

import android.os.Handler
import android.os.Looper

/**
 * メインスレッドでタスクを実行するtaskExecutor.
 */
class DefaultTaskExecutor : TaskExecutor {

    private val handler = Handler(Looper.getMainLooper())

    override fun runOnMainThread(task: () -> Unit) {
        handler.post { task() }
    }

}
