/*
 * Shows one of up to four ad containers depending on the Wi-Fi state and the chosen ad type. The
 * child ids come from XML attributes read during construction, and the child views are looked up
 * in onFinishInflate, which must finish before any show or setAdTypes call. WifiAdPresenter sets
 * itself as presenter, then calls showLoading, showWifiEnabledContent or showWifiDisabledContent.
 * Each show method makes exactly one container visible, hides the rest and reloads it. If that ad
 * fails to load, the presenter hides the whole ad.
 */
package com.melvodor.nakamap.components.ad

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.support.annotation.IdRes

import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.R
import com.melvodor.nakamap.adgeneration.AdGenerationAdType
import com.melvodor.nakamap.adgeneration.AdGenerationContainer
import com.melvodor.nakamap.adx.AdxAdType
import com.melvodor.nakamap.adx.AdxContainer

/**
 * Wifi広告消化画面に表示するRelativeLayout
 *
 * AdGeneration, Fluct広告を表示するクラスになっていますが,
 * 独自で広告を実装している場合は, このクラスを継承しメソッドをオーバライドすることで
 * 広告の表示タイミング、ラッピングのコンテンツのタップを待ち受けることが可能になります.
 *
 * <b>attrs.xmlで定義しているIdの存在チェックをおこなっています.
 * 子要素にandroid:idを設定するようにしてください.</b>
 */
open class WifiAdView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned by WifiAdPresenter's init block. While it is null, load-failure callbacks do
     * nothing.
     */
    var presenter: WifiAdPresenter? = null
    private @IdRes val enabledId: Int
    private @IdRes val disabledId: Int
    /**
     * A value of 0 means the attribute was not set, so onFinishInflate leaves the matching AdX
     * container null.
     */
    private @IdRes val enabledAdXId: Int
    private @IdRes val disabledAdXId: Int

    /**
     * Assigned in onFinishInflate. Reading these before inflation finishes, through a show method
     * or setAdTypes, throws UninitializedPropertyAccessException.
     */
    private lateinit var enabledContent: AdGenerationContainer
    private lateinit var disabledContent: AdGenerationContainer
    /**
     * This stays null when its attribute is absent. LORLEVIK then falls back to the AdGeneration
     * containers.
     */
    private var enabledAdXContent: AdxContainer? = null
    private var disabledAdXContent: AdxContainer? = null

    /**
     * Both states use ADGENERATION until the presenter's setShowing methods change them.
     */
    private var showingEnabledAdType = WifiAdType.ADGENERATION
    private var showingDisabledAdType = WifiAdType.ADGENERATION

    init {
        // R.styleable.WifiAdView の属性インデックス: 3 = wifi_enabled, 2 = wifi_disabled, 1/0 = Fluct用
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.WifiAdView)
        // Only the two AdGeneration ids are required. A missing one aborts construction of the
        // view, while missing AdX ids are allowed.
        if (!attributes.hasValue(3) ||
                !attributes.hasValue(2)) {
            throw NakamapException.Error("missing attributes (wifi_enabled or wifi_disabled)")
        }

        enabledId = attributes.getResourceId(3, 0)
        disabledId = attributes.getResourceId(2, 0)
        enabledAdXId = attributes.getResourceId(1, 0)
        disabledAdXId = attributes.getResourceId(0, 0)

        // Every id is read before recycle, because the TypedArray must not be used after it is
        // recycled.
        attributes.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // These ids must belong to descendants of this layout, since the result is stored in
        // non-null containers.
        enabledContent = findViewById(enabledId)
        disabledContent = findViewById(disabledId)
        if (enabledAdXId != 0) {
            enabledAdXContent = findViewById(enabledAdXId)
        }
        if (disabledAdXId != 0) {
            disabledAdXContent = findViewById(disabledAdXId)
        }

        // Starts with every ad hidden until the Wi-Fi state is known.
        showLoading()
    }

    /**
     * Wifi接続時に表示される広告のタイプをセットします.
     *
     * @param adType    広告のタイプ
     */
    fun setShowingEnabledAdType(adType: WifiAdType) {
        showingEnabledAdType = adType
    }

    /**
     * Wifi未接続時に表示される広告タイプをセットします.
     *
     * @param adType    広告のタイプ
     */
    fun setShowingDisabledAdType(adType: WifiAdType) {
        showingDisabledAdType = adType
    }

    /**
     * Wifi接続時に表示する広告を表示します.
     */
    open fun showWifiEnabledContent() {
        when (showingEnabledAdType) {
            WifiAdType.ADGENERATION -> {
                // For example, with the enabled type ADGENERATION, the enabled AdGeneration
                // container is shown and reloaded, and the other three containers are hidden.
                showContent(enabledContent, disabledContent)
            }
            // Without an AdX container for this state, LORLEVIK shows the AdGeneration ad instead.
            WifiAdType.LORLEVIK -> {
                val lorlevikContent = enabledAdXContent
                if (lorlevikContent != null) {
                    showAdxContent(lorlevikContent, disabledAdXContent)
                } else {
                    showContent(enabledContent, disabledContent)
                }
            }
        }
    }

    /**
     * Wifi未接続時に表示する広告を表示します.
     */
    open fun showWifiDisabledContent() {
        when (showingDisabledAdType) {
            WifiAdType.ADGENERATION -> {
                showContent(disabledContent, enabledContent)
            }
            WifiAdType.LORLEVIK -> {
                val lorlevikContent = disabledAdXContent
                if (lorlevikContent != null) {
                    showAdxContent(lorlevikContent, enabledAdXContent)
                } else {
                    showContent(disabledContent, enabledContent)
                }
            }
        }
    }

    private fun showContent(visibleView: AdGenerationContainer, goneView: AdGenerationContainer) {
        visibleView.visibility = View.VISIBLE
        goneView.visibility = View.GONE
        // Installs a new callback on every show, replacing the previous one, so a failure on the
        // shown container hides the ad through the presenter.
        visibleView.callback = object : AdGenerationContainer.Callback {
            override fun onFailedLoadAd() {
                presenter?.hideAd()
            }
        }
        visibleView.reload()
        // Hiding the AdX containers as well leaves only one ad of either kind on screen.
        enabledAdXContent?.visibility = View.GONE
        disabledAdXContent?.visibility = View.GONE
    }

    private fun showAdxContent(visibleView: AdxContainer, goneView: AdxContainer?) {
        visibleView.visibility = View.VISIBLE
        // The other state's AdX container may be absent, so it is hidden only when it exists.
        goneView?.visibility = View.GONE
        visibleView.callback = object : AdxContainer.Callback {
            override fun onFailedLoadAd() {
                presenter?.hideAd()
            }
        }
        visibleView.reload()
        // Both AdGeneration containers are always present, so they are hidden unconditionally.
        enabledContent.visibility = View.GONE
        disabledContent.visibility = View.GONE
    }

    /**
     * Wifi接続状態が確定していない場合に表示するView.
     * 必要に応じてオーバーライドしてください.
     */
    open fun showLoading() {
        // The presenter calls this before each Wi-Fi fetch, so a previous ad stays hidden until
        // the new result arrives.
        enabledContent.visibility = View.GONE
        disabledContent.visibility = View.GONE
        enabledAdXContent?.visibility = View.GONE
        disabledAdXContent?.visibility = View.GONE
    }

    /**
     * 広告タイプをセットします.
     *
     * @param enabledAdType Wifi接続時に表示される広告タイプ
     * @param disabledAdType    Wifi未接続時に表示される広告タイプ
     */
    open fun setAdTypes(enabledAdType: AdGenerationAdType, disabledAdType: AdGenerationAdType) {
        // Only the AdGeneration containers are affected. The AdX overload below changes nothing
        // for a container that is absent.
        enabledContent.adType = enabledAdType;
        disabledContent.adType = disabledAdType;
    }

    /**
     * 広告タイプをセットします.
     *
     * @param enabledAdType Wifi接続時に表示される広告タイプ
     * @param disabledAdType    Wifi未接続時に表示される広告タイプ
     */
    open fun setAdTypes(enabledAdType: AdxAdType, disabledAdType: AdxAdType) {
        enabledAdXContent?.adType = enabledAdType;
        disabledAdXContent?.adType = disabledAdType;
    }
}
