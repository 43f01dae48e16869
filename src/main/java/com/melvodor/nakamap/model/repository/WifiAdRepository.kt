/*
 * Answers, through the callback, whether Wi-Fi ads may be asked for: no connected network gives
 * null, a connection that has not joined a Wi-Fi network gives a result built with false, and on
 * Wi-Fi the server is asked with the default user's token. The server's answer, or null on error,
 * reaches the callback through postToHandler.
 */
package com.melvodor.nakamap.model.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Wifiの状態を取得するリポジトリ.
 */
@Suppress("MemberVisibilityCanPrivate")
open class WifiAdRepository(val context: Context) {
    /**
     * Wifiの状態を取得します.
     *
     * @param callback  API.getAdInquire の実行後に呼び出されるコールバック. 未接続時やエラー時はnullが渡される.
     */
    open fun fetchWifiStatus(callback: (APIRes.GetAdInquire?) -> Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) {
            callback.invoke(null)
            return
        }

        // WifiManager is taken from the application context, since getting it from an activity
        // context can leak that activity.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo

        // networkId is -1 while no Wi-Fi network is joined, for example on mobile data, so no
        // request is sent then.
        if (wifiInfo.networkId < 0) {
            callback.invoke(APIRes.GetAdInquire(false))
            return
        } else {
            val prms: MutableMap<String, String> = LinkedHashMap()
            APIUtil.setUserToken(prms, AccountDatastore.getDefaultUser())
            API.getAdInquire(prms, object : LobiAPICallback<APIRes.GetAdInquire>(context, false) {
                override fun onResponse(res: APIRes.GetAdInquire) {
                    super.onResponse(res)
                    postToHandler(Runnable {
                        callback.invoke(res)
                    })
                }

                // An error gives null, the same as having no connection.
                override fun onPostError() {
                    super.onPostError()
                    postToHandler(Runnable {
                        callback.invoke(null)
                    })
                }
            })
        }
    }
}
