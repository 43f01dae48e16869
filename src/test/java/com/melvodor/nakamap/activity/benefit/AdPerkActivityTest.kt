/*
 * Opens AdPerkActivity with an ad id and a query extra, then parses the URL its WebView last
 * loaded to check the path, the parameters and the action-bar title. It then calls the WebView
 * client directly with a plain web link and with an app link that nothing installed can open. A
 * second test shows that, without an ad id, the list page is loaded instead. Both datastores get
 * the application context before each test.
 */
package com.melvodor.nakamap.activity.benefit

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.nakamap.R
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdPerkActivityTest {

    @Before
    fun setUp() {
        AccountDatastore.init(RuntimeEnvironment.getApplication())
        TransactionDatastore.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Either extra may be null; the second test passes null for both.
     */
    private fun open(adId: String?, query: String?): AdPerkActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AdPerkActivity::class.java)
            .putExtra("EXTRAS_AD_ID", adId).putExtra(AdPerkActivity.EXTRAS_QUERY, query)
        return Robolectric.buildActivity(AdPerkActivity::class.java, intent).setup().get()
    }

    @Test
    fun perkDetailOpensItsPageWithTheQueryAndAnAppItCannotOpenGetsTheMessage() {
        val activity = open("7", "from=menu&broken")
        val webView = activity.findViewById<WebView>(R.id.lobi_ad_base_web_view)
        // The URL is parsed so that the path and each query parameter can be compared on their
        // own.
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("/inapp/ad/perk/7", url.path)
        // The query "from=menu&broken" is carried into the URL, so from reads as "menu", and ad_id
        // carries 7 as its own parameter.
        assertEquals("7", url.getQueryParameter("ad_id"))
        assertEquals("menu", url.getQueryParameter("from"))
        assertEquals(activity.getString(R.string.lobi_perk_list), activity.supportActionBar!!.title)

        // A web link stays in the page; an app link nothing can open is stopped with the message.
        val client = shadowOf(webView).webViewClient
        // Returning false leaves an ordinary web link for the WebView to load itself.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, "https://example.com/perk"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "nakamap://install_or_launch?url=noapp%3A%2F%2Fopen"))
        assertEquals(activity.getString(R.string.lobi_invalid_perk_app_url), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAnAdIdThePerkListOpens() {
        val webView = open(null, null).findViewById<WebView>(R.id.lobi_ad_base_web_view)
        assertEquals("/inapp/ad/perks", Uri.parse(shadowOf(webView).lastLoadedUrl).path)
    }
}
