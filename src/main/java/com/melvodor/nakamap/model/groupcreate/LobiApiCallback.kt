/*
 * Adapts a Retrofit Callback so that each outcome of a call is posted to the given ApiStatus
 * LiveData, and the handler runs only for a successful response that has a body.
 */
package com.melvodor.nakamap.model.groupcreate

import androidx.lifecycle.MutableLiveData
import com.melvodor.nakamap.model.ApiStatus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class LobiApiCallback<T>(
    private val status: MutableLiveData<ApiStatus>,
    private val onResponse: (response: T) -> Unit
) :
    Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful && response.body() != null) {
            status.postValue(ApiStatus.Success)
            onResponse.invoke(response.body()!!)
        } else {
            // A 401 sets Error's second argument to true; any other failure, including a 2xx
            // response with no body, passes only the error body text.
            if (response.code() == 401) {
                status.postValue(ApiStatus.Error(response.errorBody()?.string(), true))
            } else {
                status.postValue(ApiStatus.Error(response.errorBody()?.string()))
            }
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        // Transport failures are logged at debug level and reported as an Error with no message.
        Timber.d(t)
        status.postValue(ApiStatus.Error())
    }
}
