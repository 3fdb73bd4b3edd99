package com.belsator.app

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.core.net.toUri

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show the site, with the settings the splash preloaded it with
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // A link to a video file opens the player; any other link stays in the WebView.
                @Suppress("OVERRIDE_DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val path = url.toUri().path ?: return false
                    if (!path.endsWith(".mp4") && !path.endsWith(".mkv")) return false
                    startActivity(Intent(this@MainActivity, PlayerActivity::class.java).putExtra("VIDEO_URL", url))
                    return true
                }
            }
        }
        setContentView(webView)

        webView.loadUrl(intent.getStringExtra("preloaded_webview") ?: "https://m.streamsite.example")
    }
}
