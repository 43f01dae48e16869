/*
 * Fetches the pickup reservation ad banners for a token and builds AdBanners from the raw JSON
 * body by hand, because this Retrofit instance has no converter and returns a plain ResponseBody.
 */
package com.melvodor.nakamap.api

import com.melvodor.libnakamap.net.API
import com.melvodor.nakamap.api.respose.AdBanner
import com.melvodor.nakamap.api.respose.AdBanners
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query
import java.io.IOException

/**
 * The reservation ad banner endpoint of the app's server (the endpoint of the server setting).
 * Calls block; run them off the main thread.
 */
class LobiAdBannerApi {

    private interface Service {
        @GET("/1/ad/banners/pickup")
        fun getAdBanners(@Query("token") token: String): Call<ResponseBody>
    }

    /**
     * Only the scheme and host of the endpoint set when the instance is built are kept, so a later
     * endpoint change does not reach an existing instance.
     */
    private val service: Service = API.getEndpoint().let { endpoint ->
        Retrofit.Builder().baseUrl(endpoint.scheme + "://" + endpoint.authority + "/").build()
            .create(Service::class.java)
    }

    @Throws(IOException::class)
    fun getAdBanners(token: String): Response<AdBanners> {
        val response = service.getAdBanners(token).execute()
        val body = response.body() ?: return Response.error(response.errorBody()!!, response.raw())
        val banners = JSONObject(body.string()).optJSONArray("banners")
        // A missing banners array yields an empty list, and missing fields become empty strings
        // through optString.
        val ads = (0 until (banners?.length() ?: 0)).map { banners!!.getJSONObject(it) }.map {
            AdBanner(it.optString("banner_url"), it.optString("link"), it.optString("ad_id"))
        }
        return Response.success(AdBanners(ads), response.raw())
    }
}
