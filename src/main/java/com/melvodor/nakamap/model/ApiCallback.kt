/*
 * Drives a shared LiveData status through each stage of an API call: Loading when the request
 * starts, Error on failure, and Success on response. Only the invalid-token path sets
 * shouldRefreshToken to true. Subclasses override handleResponse to consume the result.
 */
package com.melvodor.nakamap.model

import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.net.API
import com.melvodor.nakamap.executor.LobiTaskExecutor

open class ApiCallback<T>(private val status: MutableLiveData<ApiStatus>) : API.APICallback<T> {
  override fun onRequest() {
    status.postValue(ApiStatus.Loading)
  }

  override fun onError(statusCode: Int, responseBody: String?) {
    status.postValue(ApiStatus.Error(message = responseBody, shouldRefreshToken = false))
  }

  override fun onInvalidTokenError(responseBody: String?) {
    status.postValue(ApiStatus.Error(message = responseBody, shouldRefreshToken = true))
  }

  override fun onError(e: Throwable?) {
    status.postValue(ApiStatus.Error(shouldRefreshToken = false))
  }

  override fun onResponse(t: T) {
    LobiTaskExecutor.getInstance().runOnMainThread {
      // Set directly on the main thread, not posted, so observers see Success before
      // handleResponse runs in the same block.
      status.value = ApiStatus.Success
      handleResponse(t)
    }
  }

  open fun handleResponse(t: T) {

  }
}
