package com.melvodor.nakamap.advertisement

import android.app.Activity
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationBannerSlot
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationBannerView
import com.melvodor.nakamap.advertisement.five.FiveAdContainer
import com.melvodor.nakamap.advertisement.five.FiveAdSlot
import com.melvodor.nakamap.model.repository.ad.Ssp
import com.socdm.d.adgeneration.ADG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdContainerFactoryTest {
    private val key = "adSSPSwitchingHomeBanner"

    /** The home banner place's slots, as AdPlaces.HomeBanner gives them. */
    private fun homeBanner(ssp: String): AdContainerFactory {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>(key to ssp))
        return AdContainerFactory(key, mapOf(
            Ssp.ADGENERATION to AdGenerationBannerSlot.HOME_BANNER,
            Ssp.FIVE to FiveAdSlot.HOME_BANNER))
    }

    @Test
    fun fiveWithoutAnAdPassesBackToAdgenerationAndAnUnknownSspIsAdgeneration() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val five = homeBanner("five").create(activity) as FiveAdContainer
        var fiveFailures = 0
        five.onLoadFailed = { fiveFailures++ }
        five.loadAd()
        shadowOf(Looper.getMainLooper()).runOneTask()

        // Five had no fill: the slot's passback, the ADG banner, took its place and asked ADG.
        assertEquals(1, fiveFailures)
        assertEquals(1, five.childCount)
        val passback = five.getChildAt(0) as AdGenerationBannerView
        assertTrue(passback.getChildAt(0) is ADG)
        // ADG had no fill either: its view is taken out, so the next load adds no second one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, passback.childCount)

        assertTrue(homeBanner("no-such-ssp").create(activity) is AdGenerationBannerView)
    }
}
