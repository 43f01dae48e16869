/*
 * Implements every API.APICallback method as a no-op, so subclasses override only what they need,
 * as TagEditorRepository does with onResponse.
 */
package com.melvodor.nakamap.model

import com.melvodor.libnakamap.net.API

/**
 * For requests whose answer nobody waits for.
 */
open class ApiNoopCallback<T> : API.APICallback<T> {
    override fun onRequest() {}

    override fun onResponse(res: T) {}

    override fun onError(statusCode: Int, responseBody: String?) {}

    override fun onError(throwable: Throwable?) {}

    override fun onInvalidTokenError(responseBody: String?) {}
}
