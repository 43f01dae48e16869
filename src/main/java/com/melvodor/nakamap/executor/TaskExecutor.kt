/*
 * Runs a no-argument task on the main thread, by whichever implementation is supplied.
 */
package com.melvodor.nakamap.executor

/**
 * タスクの実行先を差し替えるためのインターフェース.
 */
interface TaskExecutor {

    fun runOnMainThread(task: () -> Unit)
}
