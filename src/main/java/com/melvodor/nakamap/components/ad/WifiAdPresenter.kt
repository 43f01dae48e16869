package com.melvodor.nakamap.components.ad

import android.content.Context
import android.view.View

import com.melvodor.nakamap.adgeneration.AdGenerationAdType
import com.melvodor.nakamap.adx.AdxAdType
import com.melvodor.nakamap.model.repository.WifiAdRepository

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

}
