/*
 * Sends tracking events to the tracking server as POST requests on a shared cached thread pool.
 * postTrackingAdId and postTrackingUserId each pack their arguments into a string map and pass it
 * to executeApi. executeApi returns without sending anything when TrackingApiManager.endpoint is
 * null or the method is not POST. Otherwise the request is built, sent and checked on a pool
 * thread, so callers never block and get no result back; failures are only logged.
 */
package com.melvodor.libnakamap.net.tracking

import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.net.APIUtil
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * A cached pool creates threads as needed and reuses idle ones, so several events can be sent at
 * the same time instead of waiting in a queue.
 */
private val executorService = Executors.newCachedThreadPool()

@Suppress("SameParameterValue")
fun postTrackingAdId(
    adIdVendor: String,
    adId: String,
    targetType: String,
    action: String,
    targetId: String
) {
    val params = mapOf(
        "adid_vendor" to adIdVendor,
        "adid" to adId,
        "target_type" to targetType,
        "target_id" to targetId,
        "action" to action
    )

    executeApi("POST", "/1/adid/events", params)
}

fun postTrackingUserId(userId: String, params: UserTrackingParams) {
    val requestParams = mapOf(
        "platform" to "a",
        "uid" to userId,
        "category" to params.category,
        "action" to params.action,
        "label" to params.label
    )

    executeApi("POST", "/1/track/event/api", requestParams)
}

@Suppress("SameParameterValue")
private fun executeApi(method: String, path: String, params: Map<String, String>) {
    val endpoint = TrackingApiManager.endpoint ?: run {
        Timber.e(NakamapException.Error("Tracking API authority is not set."))
        return
    }

    // Only POST gets past this check; GET and any other method log an IllegalArgumentException and
    // return before anything is queued.
    when (method) {
        "GET" -> {
            Timber.e(IllegalArgumentException("incompatible method: $method"))
            return
        }
        "POST" -> {
        }
        else -> {
            Timber.e(IllegalArgumentException("incompatible method: $method"))
            return
        }
    }

    executorService.execute {
        try {
            val uri = APIUtil.uriBuilderFactory(endpoint, path).build()
            val request = APIUtil.ApiHttpRequest(uri.toString())
            request.setPostParams(params)

            request.setHeaderValues(endpoint, method, null)

            APIUtil.sendHttpRequest(request)

            val urlConnection = request.getUrlConnection()
            // Only a 400 response is logged, and the warning lists the parameter keys but not
            // their values; other codes pass without logging.
            when (urlConnection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                }
                HttpURLConnection.HTTP_BAD_REQUEST -> Timber.w(NakamapException.Error("bad request, param:${params.keys.toString()}"))
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
