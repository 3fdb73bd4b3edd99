/*
 * Robolectric tests of PlayerActivity that play a real clip from the test resources. Each test
 * builds the activity through open, takes the Media3 player from the PlayerView that is the
 * content view's first child, and advances the main looper so playback and timers run. Ads are
 * counted from log lines that the Unity Ads stub writes under the tag "UnityAds", so these counts
 * depend on that stub logging "show" once for each show call.
 */
package com.belsator.app

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * A URL to clip.mp4 on the test classpath; it also serves as the SharedPreferences key read in
     * the minimize test.
     */
    private val url = javaClass.getResource("/clip.mp4")!!.toString()

    /**
     * With null, the intent gets no VIDEO_URL extra at all rather than an extra that holds null.
     */
    private fun open(videoUrl: String?) = Robolectric.buildActivity(
        PlayerActivity::class.java,
        Intent().apply { if (videoUrl != null) putExtra("VIDEO_URL", videoUrl) },
    ).setup()

    private fun playerOf(activity: PlayerActivity) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PlayerView).player!!

    /**
     * Preparation finishes partly off the main thread, so this alternates real 10 ms sleeps with
     * draining the main looper, up to 500 tries (about 5 s), before failing.
     */
    private fun awaitReady(player: Player) {
        repeat(500) {
            if (player.playbackState == Player.STATE_READY) return
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        fail("player never reached STATE_READY")
    }

    /**
     * Only messages starting with "show" count, so the stub's "initialize" and "load" lines are
     * left out.
     */
    private fun adShows() = ShadowLog.getLogsForTag("UnityAds").count { it.msg.startsWith("show") }

    @Test
    fun playsWhenOpenedWithTypeAndSubtitlesFromUrl() {
        val player = playerOf(open(url).get())
        awaitReady(player)
        assertTrue(player.playWhenReady)
        val start = player.currentPosition
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(player.currentPosition > start)

        val item = player.currentMediaItem!!.localConfiguration!!
        assertEquals(MimeTypes.APPLICATION_MP4, item.mimeType)
        // This mkv file is never found or played; only its media item is read, and its subtitle
        // URIs are the video path with the extension swapped for .srt and .vtt.
        val mkv = playerOf(open("file:///videos/film.mkv").get()).currentMediaItem!!.localConfiguration!!
        assertEquals(MimeTypes.VIDEO_MATROSKA, mkv.mimeType)
        assertEquals(listOf("file:///videos/film.srt", "file:///videos/film.vtt"), mkv.subtitleConfigurations.map { it.uri.toString() })
    }

    @Test
    fun minimizeSavesPositionAndKeepsPlayState() {
        val first = open(url)
        val player = playerOf(first.get())
        awaitReady(player)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        first.pause()
        // The position is stored under the video URL in "BelsatorPrefs" and read here with default
        // 0, so a value above 0 shows that pausing wrote it.
        val saved = first.get().getSharedPreferences("BelsatorPrefs", Context.MODE_PRIVATE).getLong(url, 0)
        assertTrue(saved > 0)
        assertEquals(player.currentPosition, saved)
        first.resume()
        assertTrue(player.playWhenReady)

        val second = open(url)
        val player2 = playerOf(second.get())
        // A second activity for the same URL starts at the stored position rather than at zero.
        assertTrue(player2.currentPosition >= saved)
        // Pausing the player before the activity pauses and resumes checks that resume restores
        // the earlier play state instead of always resuming playback.
        player2.pause()
        second.pause().resume()
        assertFalse(player2.playWhenReady)
    }

    @Test
    fun withoutUrlLoadsNothingAndCallsNoAds() {
        // With no URL, no media item is set and nothing is logged under "UnityAds", not even
        // initialize.
        assertNull(playerOf(open(null).get()).currentMediaItem)
        assertTrue(ShadowLog.getLogsForTag("UnityAds").isEmpty())
    }

    @Test
    fun showsAdOnOpenEveryThirtyMinutesAndOnBack() {
        val activity = open(url).get()
        assertEquals(1, adShows())
        // Advancing the looper by 30 minutes fires the periodic ad once, giving the second show.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES)
        assertEquals(2, adShows())
        // Back shows one more ad, the third, and then finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(3, adShows())
        assertTrue(activity.isFinishing)
    }
}
