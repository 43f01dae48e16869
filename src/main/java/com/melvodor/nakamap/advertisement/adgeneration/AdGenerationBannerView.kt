/*
 * Shows one banner from the ADG SDK, scaled so its width fills the screen. init must set the slot
 * before loadAd, which sizes the banner and then either restarts the existing ADG or builds,
 * configures and adds a new one. The listener reports request, success and failure events for the
 * slot. Some failure codes tear the ADG down through onLoadFailed, while others restart it in
 * place. destroy stops and releases the ADG but leaves it attached as a child.
 */
package com.melvodor.nakamap.advertisement.adgeneration

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.melvodor.nakamap.advertisement.AdContainer
import com.melvodor.nakamap.utils.schemes.LayoutUtils
import com.socdm.d.adgeneration.ADG
import com.socdm.d.adgeneration.ADGConsts.ADGErrorCode
import com.socdm.d.adgeneration.ADGListener

import timber.log.Timber

class AdGenerationBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), AdContainer {

    private lateinit var slot :AdGenerationBannerSlot

    private var dpWidth = 0F
    private var dpHeight = 0F
    private var expandRate = 0F

    private var adg: ADG? = null

    private fun updateExpandRate() {
        // Example: a 1080 px wide display at density 3.0 gives dpWidth 360, expandRate 360 / 320 =
        // 1.125 and dpHeight 50 × 1.125 = 56.25.
        val displayDensityScale = context!!.resources.displayMetrics.density
        dpWidth = LayoutUtils.getDisplaySize(context).x / displayDensityScale
        expandRate = dpWidth / BANNER_BASE_WIDTH
        dpHeight = BANNER_BASE_HEIGHT * expandRate
    }

    override fun loadAd() {

        updateExpandRate()

        // A zero width, and so a zero height, would give an empty frame, so nothing is created or
        // started.
        if (dpWidth == 0F || dpHeight == 0F) {
            return
        }

        // ADGがすでに存在する（再ロード時）ならそのまま流用する
        adg?.start() ?: ADG(context).apply {
            adg = this

            // サイズを設定します
            val sizes = ADG.AdFrameSize.FREE.setSize(dpWidth.toInt(), dpHeight.toInt())
            adFrameSize = sizes
            adScale = expandRate
            // インフォメーションアイコンデフォルト表示オンにします（オプション）
            informationIconViewDefault = true
            usePartsResponse = false
            // 既に登録済みのロケーションIDをセットします
            setLocationId(slot.id)

            enableTestMode = false

            start()

            val eventSender=AdGenerationEventSender(this@AdGenerationBannerView.context)
            eventSender.sendEventRequest(slot)


            setAdListener(object : ADGListener {
                override fun onReceiveAd() {

                    try {
                        eventSender.sendEventSuccess(slot)
                    }catch(e:NullPointerException){
                        Timber.e(e)
                    }
                }

                override fun onFailedToReceiveAd(code: ADGErrorCode?) {

                    // The !! throws NullPointerException if the SDK passes a null code.
                    eventSender.sendEventFailure(slot,code!!)


                    // EXCEED_LIMIT, NEED_CONNECTION and NO_AD drop the ADG so the next loadAd
                    // builds a fresh one; any other code restarts it and sends another request
                    // event.
                    when (code) {
                        // 広告枠内に表示可能な広告がなくなったことを通知します
                        ADGErrorCode.EXCEED_LIMIT, ADGErrorCode.NEED_CONNECTION, ADGErrorCode.NO_AD -> onLoadFailed()
                        // 広告取得に失敗したことを通知します
                        else ->
                            // すでに作成済みの場合は広告だけ再リクエストを行う
                            if (adg != null) {
                                adg!!.start()

                                eventSender.sendEventRequest(slot)
                            } else {
                                onLoadFailed()
                            }

                    }
                }
            })
            // The view is added once, when the ADG is created; a reload through start reuses this
            // child.
            this@AdGenerationBannerView.addView(this)
        }
    }

    override fun destroy() {
        adg?.run {
            stop()
            destroyAdView()
            setAdListener(null)
        }
        adg = null
    }

    fun init(slot: AdGenerationBannerSlot) {
        this.slot = slot
    }

    /**
     * Like destroy, this also takes the failed ad view out, so the next loadAd adds a new ADG in
     * its place.
     */
    private fun onLoadFailed(){

        adg?.run {
            stop()
            destroyAdView()
            setAdListener(null)
            this@AdGenerationBannerView.removeView(this)
        }
        adg = null
    }
}
