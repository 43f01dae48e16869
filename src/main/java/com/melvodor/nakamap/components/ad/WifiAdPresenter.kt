package com.melvodor.nakamap.components.ad

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.View

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.adgeneration.AdGenerationAdType
import com.melvodor.nakamap.adx.AdxAdType
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Wifi広告の表示を制御するPresenterクラス.
 *
 * @param view  Wifi広告表示を司るView
 * @param container Wifi広告が格納されているView. GONEにすると広告が非表示になる.
 * @param repository  Wifi広告を取得するためのリポジトリ
 */
class WifiAdPresenter @JvmOverloads constructor(
        private val view: WifiAdView,
        private val container: View = view,
        private val repository: WifiAdRepository = WifiAdRepository(view.context)) {

    init {
        // Registering here lets the view's ad-failure callbacks reach hideAd(); until then the
        // view's presenter is null.
        view.presenter = this
    }

    private var isFetching = false

    /**
     * Wifiの状態を元に, 適切な広告を表示します.
     */
    fun loadNextAd() {
        // A call made while a status fetch is pending is dropped, not queued. The flag is cleared
        // only inside the repository callback.
        if (isFetching) {
            return
        }

        // Every ad container is hidden until the Wi-Fi status arrives.
        view.showLoading()
        isFetching = true
        repository.fetchWifiStatus { res ->
            if (res == null) {
                // Null means there is no active connection or the API call failed, so the whole
                // container is hidden.
                hideAd()
            } else {
                // The container is made visible again because an earlier hideAd() may have set it
                // to GONE.
                container.visibility = View.VISIBLE
                // This is false when the device is not on Wi-Fi, so the disabled content is shown
                // then.
                if (res.isShouldDisplayVideoAd) {
                    view.showWifiEnabledContent()
                } else {
                    view.showWifiDisabledContent()
                }
            }
            // This is reset only after the view has been updated. The callback may run
            // synchronously, when there is no network or no Wi-Fi, or later through the handler.
            isFetching = false
        }
    }

    /**
     * Wifi接続時に表示される広告のタイプをセットします.
     * [setAdTypes]でセットしたタイプに対応する広告タイプを指定する必要があります.
     *
     * @param adName    WifiAdTypeのadName.
     */
    fun setShowingEnabledAdName(adName: String) {
        // An unknown name falls back to ADGENERATION. For example, "xyz" or "Lorlevik" selects
        // ADGENERATION.
        val adType = WifiAdType.getWifiAdTypeByAdName(adName) ?: WifiAdType.ADGENERATION
        setShowingEnabledAdType(adType)
    }

    /**
     * Wifi接続時に表示される広告のタイプをセットします.
     * [setAdTypes]でセットしたタイプに対応する広告タイプを指定する必要があります.
     *
     * @param adType    広告タイプ
     */
    fun setShowingEnabledAdType(adType: WifiAdType) {
        view.setShowingEnabledAdType(adType)
    }

    /**
     * Wifi未接続時に表示される広告タイプの文字列を設定します.
     * [setAdTypes]でセットしたタイプに対応する広告タイプを指定する必要があります.
     *
     * @param adName    WifiAdTypeのadName.
     */
    fun setShowingDisabledAdName(adName: String) {
        // This uses the same fallback as the enabled type. An unrecognised name means
        // ADGENERATION.
        val adType = WifiAdType.getWifiAdTypeByAdName(adName) ?: WifiAdType.ADGENERATION
        setShowingDisabledAdType(adType)
    }

    /**
     * Wifi未接続時に表示される広告タイプをセットします.
     * [setAdTypes]でセットしたタイプに対応する広告タイプを指定する必要があります.
     *
     * @param adType    広告タイプ
     */
    fun setShowingDisabledAdType(adType: WifiAdType) {
        view.setShowingDisabledAdType(adType)
    }

    /**
     * Wifi広告の取得に失敗したときなど, 広告を隠す場合に呼ばれるメソッドです.
     */
    fun hideAd() {
        container.visibility = View.GONE
    }

    /**
     * Wifi接続時と未接続時に表示される広告タイプをセットします.
     * ここでセットしたタイプは, setShowing系のメソッドを呼び出すときに使用できます.
     *
     * @param enabledAdType Wifi接続時に表示される広告タイプ
     * @param disabledAdType    Wifi未接続時に表示される広告タイプ
     */
    fun setAdTypes(enabledAdType: AdGenerationAdType, disabledAdType: AdGenerationAdType) {
        view.setAdTypes(enabledAdType, disabledAdType)
    }

    /**
     * Wifi接続時と未接続時に表示される広告タイプをセットします.
     * ここでセットしたタイプは, setShowing系のメソッドを呼び出すときに使用できます.
     *
     * @param enabledAdType Wifi接続時に表示される広告タイプ
     * @param disabledAdType    Wifi未接続時に表示される広告タイプ
     */
    fun setAdTypes(enabledAdType: AdxAdType, disabledAdType: AdxAdType) {
        view.setAdTypes(enabledAdType, disabledAdType)
    }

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
            // With no connected network the callback gets null, which makes the presenter hide the
            // ad.
            if (networkInfo == null || !networkInfo.isConnected) {
                callback.invoke(null)
                return
            }

            // The application context is used so that the WifiManager is not bound to an Activity
            // context.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo

            // A negative networkId means no Wi-Fi network is associated. The answer is then given
            // locally as false, without an API call.
            if (wifiInfo.networkId < 0) {
                callback.invoke(APIRes.GetAdInquire(false))
                return
            } else {
                val prms: MutableMap<String, String> = LinkedHashMap()
                APIUtil.setUserToken(prms, AccountDatastore.getDefaultUser())
                API.getAdInquire(prms, object : LobiAPICallback<APIRes.GetAdInquire>(context, false) {
                    override fun onResponse(res: APIRes.GetAdInquire) {
                        super.onResponse(res)
                        // Both the success and error paths post the callback through the handler
                        // instead of invoking it on the callback's thread.
                        postToHandler(Runnable {
                            callback.invoke(res)
                        })
                    }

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
}
