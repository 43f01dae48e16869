/*
 * Wraps two ad containers as child views and switches between them by visibility. One of the init
 * overloads must run first: it stores both containers, clears any earlier children and adds the
 * enabled container, then the disabled one, as views. loadAd loads only the disabled container and
 * shows it. hideAd hides the whole wrapper, and destroy passes through to both containers.
 */
package com.melvodor.nakamap.advertisement

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.melvodor.nakamap.model.repository.WifiAdRepository

class WifiAdContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr),AdContainer {

    private lateinit var enabledAd : AdContainer
    /**
     * Each AdContainer passed in must also be a View, or this cast throws ClassCastException.
     */
    private val enabledAdAsView get() = enabledAd as View
    private lateinit var disabledAd : AdContainer
    private val disabledAdAsView get() = disabledAd as View

    private var repository: WifiAdRepository? = null

    /**
     * Takes the two factories from the wrapping factory and creates their containers through the
     * factory overload below.
     */
    @JvmOverloads
    fun init(wifiAdFactory : WifiAdContainerFactory, repository: WifiAdRepository=WifiAdRepository(context = context)){
        init(wifiAdFactory.adFactoryForWifiEnabled,wifiAdFactory.adFactoryForWifiDisabled,repository)
    }

    fun init(enabledAd: AdContainer, disabledAd : AdContainer, repository: WifiAdRepository=WifiAdRepository(context = context)){
        this.repository=repository
        this.enabledAd =enabledAd
        this.disabledAd =disabledAd

        // Clearing first keeps a second init from stacking old children beside the new ones.
        removeAllViews()
        addView(enabledAdAsView)
        addView(disabledAdAsView)
    }

    fun init(enabledAd: AdContainerFactory, disabledAd : AdContainerFactory, repository: WifiAdRepository=WifiAdRepository(context = context)){
        init(enabledAd.create(context) as AdContainer,disabledAd.create(context) as AdContainer,repository)
    }

    override fun loadAd() {
        showDisabledAd()
    }

    private fun showDisabledAd() {
        disabledAd.loadAd()

        visibility = View.VISIBLE
        enabledAdAsView.visibility = View.GONE
        disabledAdAsView.visibility = View.VISIBLE
    }

    fun hideAd() {
        visibility = View.GONE
        enabledAdAsView.visibility = View.GONE
        disabledAdAsView.visibility = View.GONE
    }

    override fun destroy() {
        enabledAd.destroy()
        disabledAd.destroy()
    }
}
