/*
 * Checks that the launcher intent resolves to SplashActivity, which shows a pulsing "Loading…"
 * text and then starts MainActivity with the site address before finishing.
 */
package com.belsator.app

import android.view.animation.Animation
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun launcherShowsLoadingThenStartsMainActivityWithPreloadedUrl() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        val loadingText = activity.findViewById<TextView>(R.id.loading_text)
        assertEquals("Loading…", loadingText.text.toString())
        // INFINITE with REVERSE plays the animation forward, then backward, endlessly, so the text
        // pulses instead of jumping back to its start.
        assertEquals(Animation.INFINITE, loadingText.animation.repeatCount)
        assertEquals(Animation.REVERSE, loadingText.animation.repeatMode)

        // Not finished after 2000 ms but done after 3000 ms in total, so the handoff delay lies
        // between 2 s and 3 s.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertFalse(activity.isFinishing)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // MainActivity loads this extra as its starting URL.
        assertEquals("https://m.streamsite.example", next.getStringExtra("preloaded_webview"))
        assertTrue(activity.isFinishing)
    }
}
