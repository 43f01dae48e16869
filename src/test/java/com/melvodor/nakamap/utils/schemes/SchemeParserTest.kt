/*
 * Parses sample URIs with the app's scheme classes and checks which forms they accept: invite
 * links, in-app blog article links, in-app ad list links and store actions. A rejected form gives
 * a null result. The ad list links are run through doAction, and the activities they start are
 * inspected.
 */
package com.melvodor.nakamap.utils.schemes

import android.net.Uri
import com.melvodor.nakamap.utils.schemes.http.BlogArticleInternalCustomHttpScheme
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory
import com.melvodor.nakamap.utils.schemes.http.InviteGroupCustomHttpScheme
import com.melvodor.nakamap.utils.schemes.url.StampStoreUrlScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchemeParserTest {

    /**
     * Null when parseUri rejects the URI; otherwise the invite code it read.
     */
    private fun invite(url: String) = InviteGroupCustomHttpScheme.parseUri(Uri.parse(url))?.inviteCode

    @Test
    fun inviteLinkNeedsTheAppHostAndOneCode() {
        assertEquals("abc", invite("https://lobi.co/invite/abc?x=1"))
        assertNull(invite("https://evil.example/invite/abc"))
        // A host that only begins with lobi.co is refused, like the unrelated host above, and a
        // query string after the code is ignored.
        assertNull(invite("https://lobi.co.evil.example/invite/abc"))
        assertNull(invite("https://lobi.co/invite"))
        // Exactly one path segment must follow invite; none or two give null, as does the lobi
        // scheme or a group path.
        assertNull(invite("https://lobi.co/invite/abc/more"))
        assertNull(invite("https://lobi.co/group/abc"))
        assertNull(invite("lobi://invite/abc"))
    }

    @Test
    fun blogArticleLinkReadsCategoryAndArticle() {
        val scheme = BlogArticleInternalCustomHttpScheme.parseUri(Uri.parse("https://lobi.co/inapp/blog/news/article/99"))!!
        assertEquals("news" to "99", scheme.categoryUid to scheme.articleUid)
        // The segment before the id must be article, and the host must be lobi.co itself, not a
        // subdomain.
        assertNull(BlogArticleInternalCustomHttpScheme.getArticleUid(Uri.parse("https://lobi.co/inapp/blog/news/page/99")))
        assertNull(BlogArticleInternalCustomHttpScheme.getArticleUid(Uri.parse("https://web.lobi.co/inapp/blog/news/article/99")))
        assertNull(BlogArticleInternalCustomHttpScheme.getArticleUid(Uri.parse("https://lobi.co/inapp/blog/news")))
    }

    @Test
    fun adListLinksOpenTheListsWithNoAdId() {
        val app = RuntimeEnvironment.getApplication()
        for (list in listOf("perks", "reservations")) {
            // Each parsed scheme starts an activity; the !! fails the test if a list URL is not
            // recognised.
            CustomHttpSchemeFactory.parseScheme(Uri.parse("https://lobi.co/inapp/ad/$list"))!!.doAction(app)
        }
        // Reads started activities until the shadow returns null, keeping those whose path extra
        // starts with /ad_.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.getStringExtra("path")!!.startsWith("/ad_") }
        assertEquals(listOf(null, null), started.map { it.getStringExtra("EXTRAS_AD_ID") }.toList())
    }

    @Test
    fun stampStoreActionNamesTypeAndStamp() {
        val unlock = StampStoreUrlScheme.parse("lobi://store/unlock?stamp.id=s1")!!
        // unlock maps to type 0 and purchase to type 1, on either the lobi or the nakamap scheme.
        assertEquals(0 to "s1", unlock.type to unlock.stampId)
        assertEquals(1, StampStoreUrlScheme.parse("nakamap://store/purchase?stamp.id=s2")!!.type)
        // An unknown action, a missing stamp.id, an https URL and an empty string each give null.
        assertNull(StampStoreUrlScheme.parse("lobi://store/refund?stamp.id=s1"))
        assertNull(StampStoreUrlScheme.parse("lobi://store/unlock"))
        assertNull(StampStoreUrlScheme.parse("https://lobi.co/store/unlock?stamp.id=s1"))
        assertNull(StampStoreUrlScheme.parse(""))
    }
}
