/*
 * Owns one Agora RtcEngine on a dedicated HandlerThread. A prepare variant starts the thread and
 * creates the engine there with the listener's converted handler. It then runs the subclass
 * initRtcEngine hook and calls onPrepare on that worker thread. Channel operations are posted to
 * the same handler, so they run after creation in queue order, and exit destroys the engine and
 * quits the looper. The companion flag is shared by every instance and tracks whether an engine
 * currently exists.
 */
package com.melvodor.libnakamap

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.live.LiveRtcEventListener

import io.agora.rtc.RtcEngine

import timber.log.Timber

abstract class RtcManager (val context:Context, private val agoraAppId:String){

    companion object {
        /**
         * Set true once an engine is created and reset to false by exit. prepareLiveHost and
         * prepareLiveAudience throw while it is set, but prepare only logs.
         */
        internal var isExistRtcEngineInstance = false
    }

    var rtcEngine: RtcEngine? = null
        protected set
    private var workerHandler: Handler? = null

    /**
     * RtcEngine のインスタンスを生成する。生成が終わったら onPrepare コールバックを呼び出す。
     */
    fun prepare(identifier: String, eventListener: RtcEventListener, onPrepare: () -> Unit) {
        if (isExistRtcEngineInstance) {
            Timber.e(NakamapException.Error("rtcEngine is not null"))
        }
        // Quits the looper of any earlier worker thread so that a repeated prepare does not leave
        // the old thread running. The live variants skip this step and instead refuse to run while
        // an engine exists.
        workerHandler?.looper?.quitSafely()
        val workerHandlerThread = HandlerThread(identifier)
        workerHandlerThread.start()
        workerHandler = Handler(workerHandlerThread.looper)
        // Engine creation runs off the caller's thread, so rtcEngine stays null until this block
        // executes, and onPrepare is invoked on the worker thread.
        workerHandler!!.post {
            val engine = RtcEngine.create(
                context,
                agoraAppId,
                eventListener.convertAgoraEventListener()
            )
            initRtcEngine(engine)
            rtcEngine = engine
            isExistRtcEngineInstance = true
            onPrepare()
        }
    }

    /**
     * RtcEngine のインスタンスを生成する。生成が終わったら onPrepare コールバックを呼び出す。
     */
    fun prepareLiveHost(identifier: String, eventListener: RtcEventListener, onPrepare: () -> Unit) {
        if (isExistRtcEngineInstance) {
            throw NakamapException.Error("rtcEngine is not null")
        }
        val workerHandlerThread = HandlerThread(identifier)
        workerHandlerThread.start()
        workerHandler = Handler(workerHandlerThread.looper)
        workerHandler!!.post {
            val engine = RtcEngine.create(
                    context,
                    agoraAppId,
                    eventListener.convertAgoraEventListener()
            )
            initRtcEngine(engine)
            rtcEngine = engine
            isExistRtcEngineInstance = true
            onPrepare()
        }
    }

    fun prepareLiveAudience(identifier: String, eventListener: LiveRtcEventListener, onPrepare: () -> Unit) {
        if (isExistRtcEngineInstance) {
            throw NakamapException.Error("rtcEngine is not null")
        }
        val workerHandlerThread = HandlerThread(identifier)
        workerHandlerThread.start()
        workerHandler = Handler(workerHandlerThread.looper)
        workerHandler!!.post {
            val engine = RtcEngine.create(
                    context,
                    agoraAppId,
                    eventListener.convertAgoraEventListener()
            )
            initRtcEngine(engine)
            rtcEngine = engine
            isExistRtcEngineInstance = true
            onPrepare()
        }
    }
    /**
     * Hook for subclasses. It runs on the worker thread before rtcEngine is assigned and before
     * onPrepare.
     */
    open fun initRtcEngine(rtcEngine: RtcEngine) {}

    fun joinChannel(channel: String, uid: Int, channelKey:String) {
        postToHandler {
            rtcEngine!!.setParameters("{\"che.audio.enable_sound_position\": true}")
            rtcEngine!!.joinChannel(channelKey, channel, "", uid)
        }
    }

    // NOTE: nakamap ではuidのタイプが long (signed 64bit)だが agora では int (signed 32bit) だったので下記のようにシンプルにまとめてみた
    fun joinChannel(channel: String, uid: Long, channelKey:String) {
        // toInt keeps only the low 32 bits, so ids beyond the Int range wrap; for example,
        // 4294967297 becomes 1.
        joinChannel(channel, uid.toInt(), channelKey)
    }

    fun renewChannelKey(channelKey: String) {
        postToHandler {
            rtcEngine!!.renewToken(channelKey)
        }
    }

    fun leaveChannel() {
        postToHandler {
            rtcEngine!!.leaveChannel()
        }
    }

    /**
     * RtcEngine のインスタンスを破棄する。
     */
    fun exit() {
        workerHandler?.post {
            RtcEngine.destroy()
            rtcEngine = null
            isExistRtcEngineInstance = false
            // Quitting the looper discards any tasks still queued behind this one, so work posted
            // before exit finished does not run.
            workerHandler?.looper?.quit()
            workerHandler = null
            Timber.i("rtcEngine is released")
        }
    }

    protected fun postToHandler(task: () -> Unit) {
        workerHandler!!.post {
            // Only logs when no engine exists, and the task still runs afterwards.
            if (!isExistRtcEngineInstance) {
                Timber.e(IllegalStateException("prepare not finished."))
            }
            task()
        }
    }


}
