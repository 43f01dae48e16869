/*
 * Keeps at most one reading thread, for the group last registered, and hands its events to that
 * group's listeners on the main thread. stream is read and changed only inside the synchronized
 * register and unregister. The thread reconnects in a loop until its flag is set. close never
 * waits for the thread: it sets the flag, clears the listeners and posts any notice, and the
 * thread ends on its own later.
 */
package com.melvodor.nakamap.net.groupevent

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.GroupStreamValue
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live event stream of one group at a time, read from the group's stream host: one JSON event
 * a line. Listeners of the same group share the stream; registering for another group closes the
 * current stream first. A dropped stream is opened again while anyone listens.
 */
class GroupEventManager private constructor() {

    /**
     * Null while no one listens.
     */
    private var stream: Stream? = null

    @Synchronized
    fun register(group: GroupDetailValue, listener: GroupEventListener) {
        val current = stream
        // Same group: the listener is added once, and the open connection is reused.
        if (current != null && current.groupUid == group.uid) {
            if (!current.listeners.contains(listener)) current.listeners.add(listener)
            return
        }
        // Listeners of the old group that extend GroupEventWithUnregisterListener are told why,
        // and the old thread stops by itself.
        current?.close(DisconnectReason.CONNECT_ANOTHER_STREAM)
        stream = Stream(group.uid, group.streamHost).also {
            it.listeners.add(listener)
            it.start()
        }
    }

    @Synchronized
    fun unregister(listener: GroupEventListener) {
        // A listener not in the current stream is simply not found; the stream is closed only when
        // its list ends up empty.
        val current = stream ?: return
        current.listeners.remove(listener)
        if (current.listeners.isEmpty()) {
            // A null reason: the last listener left on its own, so nobody is told.
            current.close(null)
            stream = null
        }
    }

    /**
     * One thread per group switch; a closed Stream is never started again.
     */
    private class Stream(val groupUid: String, private val streamHost: String?) : Thread("GroupEventStream") {
        val listeners = CopyOnWriteArrayList<GroupEventListener>()
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Volatile so that the reading thread sees a close made on the caller's thread.
         */
        @Volatile private var closed = false

        override fun run() {
            // A timeout reconnects at once. Any other exception, an ended stream or a missing
            // token waits RETRY_MILLIS before the next try.
            while (!closed) {
                try {
                    read()
                } catch (e: SocketTimeoutException) {
                    // A quiet stream is opened again at once; a closed one ends here.
                    continue
                } catch (e: Exception) {
                    Timber.w(e, "group stream %s dropped", groupUid)
                }
                if (!closed) sleep(RETRY_MILLIS)
            }
        }

        private fun read() {
            val scheme = API.getEndpoint().scheme
            // With no signed-in token, no connection is made and run tries again after the wait.
            val token = AccountDatastore.getCurrentUser()?.token ?: return
            // The scheme is taken from the API endpoint, and the token is URL-encoded.
            val url = URL("$scheme://$streamHost/1/group/$groupUid/stream?token=" + Uri.encode(token))
            val connection = url.openConnection() as HttpURLConnection
            connection.readTimeout = READ_TIMEOUT_MILLIS
            try {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                    while (!closed) {
                        // Null means the server ended the stream; run connects again after the
                        // wait.
                        val line = reader.readLine() ?: break
                        if (line.isBlank()) continue
                        // A line that isn't valid JSON throws, which ends this connection; run
                        // logs it and reconnects.
                        val event = GroupStreamValue(JSONObject(line))
                        handler.post {
                            // Checked again on the main thread, because close can happen after the
                            // post and before it runs.
                            if (!closed) listeners.forEach { it.onMessage(event) }
                        }
                    }
                }
            } finally {
                connection.errorStream?.close()
                connection.disconnect()
            }
        }

        /**
         * The reading thread sees the flag within the read timeout and ends.
         */
        fun close(reason: DisconnectReason?) {
            closed = true
            if (reason != null) {
                // Copied first, because the list is cleared right away while the posted notice
                // runs later.
                val told = listeners.toList()
                handler.post { told.filterIsInstance<GroupEventWithUnregisterListener>().forEach { it.onUnregistered(reason) } }
            }
            listeners.clear()
        }
    }

    companion object {
        private const val RETRY_MILLIS = 3000L
        private const val READ_TIMEOUT_MILLIS = 15000
        private val INSTANCE = GroupEventManager()

        /**
         * JvmStatic so that Java callers can use GroupEventManager.getInstance().
         */
        @JvmStatic
        fun getInstance(): GroupEventManager = INSTANCE
    }
}
