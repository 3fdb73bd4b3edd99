package com.belsator.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AlphaAnimation
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity

class SplashActivity : ComponentActivity() {
    private lateinit var loadingText: TextView
    private lateinit var webView: WebView
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

        // Initialize views
        loadingText = findViewById(R.id.loading_text)

        // Apply fade-in-out animation to loading text
        val fadeAnimation = AlphaAnimation(0.3f, 1.0f).apply {
            // 500 ms per direction, so alpha cycles between 0.3 and 1.0 once per second with no
            // end.
            duration = 500
            repeatMode = AlphaAnimation.REVERSE
            repeatCount = AlphaAnimation.INFINITE
        }
        loadingText.startAnimation(fadeAnimation)

        // Preload the web content in a hidden WebView
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The page starts loading in a WebView that is never added to the layout.
            loadUrl("https://m.streamsite.example")
        }

        // Navigate to MainActivity after 3 seconds
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java).apply {
                // Only the WebView's current URL string is passed, not the WebView or its loaded
                // state.
                putExtra("preloaded_webview", webView.url)
            }
            startActivity(intent)
            // Finishing removes the splash from the back stack.
            finish()
        }, 3000) // 3000 milliseconds = 3 seconds
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash early (back) cancels the pending start of MainActivity; the hidden
        // WebView is freed either way.
        handler.removeCallbacksAndMessages(null)
        webView.destroy()
    }
}
