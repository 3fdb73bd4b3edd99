/*
 * Robolectric test of MainActivity that builds it with and without the "preloaded_webview" extra.
 * It reaches the WebView as the first child of the content view and reads the loaded URL and the
 * client through Robolectric's shadow. It calls the client's String overload of
 * shouldOverrideUrlLoading directly and then checks which links queued a PlayerActivity start.
 */
package com.belsator.app

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * MainActivity sets the WebView itself as content view, so it is child 0 here; wrapping it in
     * a layout would make this cast fail.
     */
    private fun webViewOf(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    @Suppress("DEPRECATION")
    fun loadsSplashUrlOrSiteAndOpensVideoLinksInPlayer() {
        val url = "https://m.streamsite.example/page"
        val intent = Intent().putExtra("preloaded_webview", url)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = webViewOf(activity)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)

        val client = shadowOf(webView).webViewClient
        // The mkv link carries a query, and only the URI path is checked, so "?token=1" does not
        // hide the extension; the full link, query included, must reach the extra.
        for (link in listOf("https://cdn.example/a.mp4", "https://cdn.example/b.mkv?token=1")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link))
            // nextStartedActivity takes the intent off the shadow's queue, so each pass sees only
            // its own start and the queue can be empty afterwards.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, started.component!!.className)
            assertEquals(link, started.getStringExtra("VIDEO_URL"))
        }
        // Here mp4 is a path segment with no dot, so neither endsWith check matches and the
        // WebView keeps the link.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.streamsite.example/mp4"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Without the extra, getStringExtra gives null and the fallback site address is loaded.
        val withoutExtra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://m.streamsite.example", shadowOf(webViewOf(withoutExtra)).lastLoadedUrl)
    }
}
