package com.belsator.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

@UnstableApi
class PlayerActivity : ComponentActivity(), IUnityAdsInitializationListener, IUnityAdsLoadListener, IUnityAdsShowListener {

    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var sharedPreferences: SharedPreferences
    private var videoUrl: String? = null
    private var playbackPosition: Long = 0

    private var wasPlayingBeforeMinimize: Boolean = true

    // Unity Ads IDs
    private val unityGameId = "YOUR_UNITY_GAME_ID"
    private val unityAdUnitId = "Interstitial_Android"
    private val adHandler = Handler(Looper.getMainLooper())
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private val adInterval: Long = 30 * 60 * 1000 // 30 minutes

    @OptIn(UnstableApi::class)
    @SuppressLint("UnsafeOptInUsageError")
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prevent screen from sleeping during playback
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hide system UI (status bar and navigation bar)
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        // Initialize PlayerView
        playerView = PlayerView(this)
        setContentView(playerView)

        // Configure PlayerView for resizing and controls
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        playerView.useController = true
        playerView.controllerShowTimeoutMs = 3000
        // Touches do not hide the controller; it hides only after the 3000 ms timeout.
        playerView.controllerHideOnTouch = false
        playerView.setShowSubtitleButton(true)

        // Configure player with track selector to disable TEXT renderer
        val trackSelector = DefaultTrackSelector(this).apply {
            // Text tracks are disabled at the renderer level, even though loadMedia attaches SRT
            // and VTT subtitle configurations.
            parameters = buildUponParameters()
                .setRendererDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        }
        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .build()
        playerView.player = player

        // Set up SharedPreferences for playback state
        sharedPreferences = getSharedPreferences("BelsatorPrefs", Context.MODE_PRIVATE)

        // Get video URL from intent
        videoUrl = intent.getStringExtra("VIDEO_URL")
        // When no URL is passed, onCreate returns here, so no ads are set up, no ad timer runs and
        // no back callback is registered.
        videoUrl?.let { url ->
            playbackPosition = sharedPreferences.getLong(url, 0)
            loadMedia(url)
        } ?: return // Stop here if URL is null

        // Initialize Unity Ads
        UnityAds.initialize(this, unityGameId, false, this)
        UnityAds.load(unityAdUnitId, this)

        // Show ad immediately when the player screen appears
        showAd()

        // Start the 30-minute ad timer
        startAdTimer()

        // Handle back button to show ad
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The ad is requested and the activity finishes immediately after, without waiting for
            // the ad to end.
            override fun handleOnBackPressed() {
                showAd()
                finish()
            }
        })
    }

    @OptIn(UnstableApi::class)
    private fun loadMedia(url: String) {
        // Only a URL ending exactly in ".mkv" is declared Matroska. Every other URL, including one
        // with a query string after ".mkv", is declared MP4.
        val mimeType = if (url.endsWith(".mkv")) MimeTypes.VIDEO_MATROSKA else MimeTypes.APPLICATION_MP4
        val subtitleUrlSrt = url.replace(".mkv", ".srt").replace(".mp4", ".srt")
        val subtitleUrlVtt = url.replace(".mkv", ".vtt").replace(".mp4", ".vtt")

        // Build MediaItem with video and subtitles
        val mediaItem = MediaItem.Builder()
            .setUri(url.toUri())  // Use Kotlin extension to parse to Uri
            .setMimeType(mimeType)
            .setSubtitleConfigurations(
                listOf(
                    MediaItem.SubtitleConfiguration.Builder(subtitleUrlSrt.toUri())
                        .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                        .setLanguage("en")
                        .setSelectionFlags(0)
                        .build(),
                    MediaItem.SubtitleConfiguration.Builder(subtitleUrlVtt.toUri())
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage("en")
                        .setSelectionFlags(0)
                        .build()
                )
            )
            .build()

        // Create media source
        val dataSourceFactory = DefaultDataSource.Factory(this)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)

        player.setMediaSource(mediaSource)
        player.prepare()
        // This seeks to the position restored from preferences before playback is requested.
        player.seekTo(playbackPosition)
        player.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        // The play state is captured before it is forced off, so onResume can restore it instead
        // of always autoplaying.
        wasPlayingBeforeMinimize = player.playWhenReady
        player.playWhenReady = false
        // Uses the same URL key that onCreate and onResume read back.
        sharedPreferences.edit().putLong(videoUrl, player.currentPosition).apply()
    }

    override fun onResume() {
        super.onResume()
        videoUrl?.let { url ->
            playbackPosition = sharedPreferences.getLong(url, 0)
            loadMedia(url)
            // Restores the play state saved in onPause; it starts true, so a video plays when opened.
            player.playWhenReady = wasPlayingBeforeMinimize
            playerView.player = player
        }
    }

    /**
     * Shows an interstitial ad if initialized.
     */
    private fun showAd() {
        // Calls made before initialization completes do nothing and are not retried.
        if (UnityAds.isInitialized()) {
            UnityAds.show(this, unityAdUnitId, this)
        }
    }

    /**
     * Starts a timer to show an ad periodically (every 30 minutes).
     */
    private fun startAdTimer() {
        adHandler.postDelayed(object : Runnable {
            override fun run() {
                showAd()
                // The runnable reposts itself, so ads repeat every interval until onDestroy clears
                // the handler.
                adHandler.postDelayed(this, adInterval)
            }
        }, adInterval)
    }

    // Unity Ads Callbacks
    override fun onUnityAdsAdLoaded(placementId: String) {}
    override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {}
    override fun onUnityAdsShowStart(placementId: String) {
        // Pause video when ad starts
        player.pause()
    }
    override fun onUnityAdsShowClick(placementId: String) {}
    /**
     * Playback resumes whatever the completion state, whether skipped or completed.
     */
    override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
        // Resume video and load next ad when completed
        player.play()
        UnityAds.load(unityAdUnitId, this)  // Load next ad
    }
    override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
        // Resume video on failure and load next ad
        player.play()
        UnityAds.load(unityAdUnitId, this)  // Retry load
    }
    override fun onInitializationComplete() {
        // Pre-load first ad after initialization
        UnityAds.load(unityAdUnitId, this)
    }
    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
        // Resume video if initialization fails
        player.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        sharedPreferences.edit().putLong(videoUrl, player.currentPosition).apply()
        player.release()
        // This removes the self-reposting ad runnable so it stops firing after the activity is
        // gone.
        adHandler.removeCallbacksAndMessages(null)
    }
}
