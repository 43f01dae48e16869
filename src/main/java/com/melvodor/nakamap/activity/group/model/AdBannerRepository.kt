/*
 * Loads the current user's ad banners from the banner API and exposes them read-only through
 * adBanners. Callers observe adBanners and call fetchAdBanners, and a response that is not
 * successful leaves the last list in place.
 */
package com.melvodor.nakamap.activity.group.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.api.LobiAdBannerApi
import com.melvodor.nakamap.api.respose.AdBanner
import java.io.IOException

class AdBannerRepository {

    private val api: LobiAdBannerApi = LobiAdBannerApi()

    private val currentUser: UserValue
        get() = AccountDatastore.getCurrentUser()

    private val _adBanners = MutableLiveData<List<AdBanner>>()
    val adBanners: LiveData<List<AdBanner>> = _adBanners

    @Throws(IOException::class)
    fun fetchAdBanners() {
        val user = currentUser

        val response = api.getAdBanners(user.token)
        if (response.isSuccessful) {
            // postValue can be called from a background thread, and observers get the list later
            // on the main thread.
            _adBanners.postValue(response.body()!!.ads)
        }
    }
}
