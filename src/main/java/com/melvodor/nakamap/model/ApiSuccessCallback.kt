/*
 * Wraps a lambda as the success handler, so callers get status tracking without writing a
 * subclass.
 */
package com.melvodor.nakamap.model

import androidx.lifecycle.MutableLiveData

class ApiSuccessCallback<T>(status: MutableLiveData<ApiStatus>,
                            private val handleResponse: (T) -> Unit)
  : ApiCallback<T>(status) {
  override fun handleResponse(t: T) {
    handleResponse.invoke(t)
  }
}
