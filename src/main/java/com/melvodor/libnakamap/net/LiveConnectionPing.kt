/*
 * Runs on the API executor. onRequest is called before sending, then one result method is called,
 * all on the worker thread.
 */
package com.melvodor.libnakamap.net

/**
 * GET /1/live/{channel_id}/ping: tells the server that user_uid still watches the live. channel_id
 * is taken out of params; the result gives the next ping's interval.
 */
fun getLiveConnectionPing(params: MutableMap<String, String>, callback: API.APICallback<APIRes.GetLiveConnectionPing>) {
    API.getExecutorService().execute {
        try {
            // remove changes the caller's map, so channel_id goes into the path and is not also
            // sent in the query.
            val path = String.format("/1/live/%s/ping", params.remove("channel_id"))
            val builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path, params)
            val request = APIUtil.requestFactory(API.getEndpoint(), "GET", builder.build().toString())
            val handler = APIUtil.JSONObjectResponseHandler()
            callback.onRequest()
            val res = APIUtil.execute(request, handler, APIRes.GetLiveConnectionPingMapper.getInstance())
            when {
                // A read or parse failure takes priority over the status check. A null result with
                // the invalid-token status goes to onInvalidTokenError, and any other null result
                // goes to onError.
                handler.throwable != null -> callback.onError(handler.throwable)
                res == null && handler.statusCode == API.STATUS_CODE_INVALID_TOKEN_ERROR -> callback.onInvalidTokenError(handler.responseBody)
                res == null -> callback.onError(handler.statusCode, handler.responseBody)
                else -> callback.onResponse(res)
            }
        } catch (e: java.io.IOException) {
            callback.onError(e)
        }
    }
}
