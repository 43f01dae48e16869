/*
 * Shows one Five custom-layout ad for a slot and switches to another ad container when Five
 * reports an error. init must run before loadAd, since it sets the lateinit slot and initialises
 * the Five SDK if that has not happened yet. loadAd replaces the children with a new
 * FiveAdCustomLayout, whose Listener reports success or failure through FiveAdEventSender. On
 * error the listener fires onLoadFailed and swaps in the passback container, which destroy later
 * releases.
 */
package com.melvodor.nakamap.advertisement.five

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdCustomLayout
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdListener
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.advertisement.AdContainer
import com.melvodor.nakamap.advertisement.ObservableAdContainer
import timber.log.Timber
import java.util.EnumSet

/**
 * Five広告のコンテナ。読み込みに失敗したときは passbackFactory で生成したコンテナに切り替える。
 */
class FiveAdContainer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ObservableAdContainer {

    /**
     * Invoked on each Five error, before the passback is shown.
     */
    override var onLoadFailed: (() -> Unit)? = null

    /**
     * Called only while passback is null. If it returns null, the failed Five layout stays in
     * place.
     */
    var passbackFactory: (() -> AdContainer?)? = null

    /**
     * リクエストなどのイベントを送信するためのクラス
     */
    private val event = FiveAdEventSender(context)

    /**
     * パスバック先として表示しているコンテナ
     */
    private var passback: AdContainer? = null

    /**
     * Reading this before init throws UninitializedPropertyAccessException, so both loadAd and the
     * listener depend on init.
     */
    private lateinit var slot: FiveAdSlot

    /**
     * 表示する広告枠を設定し、Five SDK が未初期化なら初期化する。
     */
    fun init(slot: FiveAdSlot) {
        this.slot = slot
        // Only the first initialisation enables just the custom layout format and turns sound off.
        // Later containers reuse the same SDK singleton.
        if (!FiveAd.isInitialized()) {
            FiveAd.initialize(context.applicationContext, FiveAdConfig("YOUR_FIVE_APP_ID").apply {
                formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT)
                isTest = false
            })
            FiveAd.getSingleton().enableSound(false)
        }
    }

    override fun loadAd() {
        // Removing the children discards the previous Five layout or the passback view, so every
        // reload starts with Five again.
        removeAllViews()
        val slotId = slot.id
        val adLayout = FiveAdCustomLayout(context, slotId)
        this.addView(adLayout)
        adLayout.setListener(Listener())
        adLayout.loadAdAsync()
        // The request event is sent right after the asynchronous load starts, and the success or
        // failure event arrives later through Listener.
        event.sendEventRequest(slot)
    }

    override fun destroy() {
        removeAllViews()
        // The fallback has to be released here, because loadAd only detaches it and keeps it for
        // reuse.
        passback?.destroy()
        passback = null
    }

    private inner class Listener : FiveAdListener {
        override fun onFiveAdLoad(fiveAd: FiveAdInterface) {
            Timber.d("onFiveAdLoad")
            event.sendEventSuccess(slot)
        }

        override fun onFiveAdStall(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdResume(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdReplay(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdImpressionImage(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdError(fiveAd: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
            Timber.w(NakamapException.Error("onFiveAdError $errorCode"))
            // errorCode.toInt() converts the SDK error code into the integer that the Bundle
            // overload expects.
            event.sendEventFailure(slot, errorCode.toInt())
            onLoadFailed?.invoke()

            // 既存のパスバック先、なければ新しく生成したコンテナに表示を切り替えて読み込む
            passback = (passback ?: passbackFactory?.invoke())?.also {
                Timber.i("Passback to $it")
                removeAllViews()
                addView(it as View)
                it.loadAd()
            }
        }

        override fun onFiveAdRecover(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdPause(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdClick(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdClose(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdViewThrough(fiveAd: FiveAdInterface) {
        }

        override fun onFiveAdStart(fiveAd: FiveAdInterface) {
        }
    }
}
