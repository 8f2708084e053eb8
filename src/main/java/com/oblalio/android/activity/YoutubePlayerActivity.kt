/*
 * Configures a WebView so JavaScript runs and video may start without a tap, then loads either the
 * embed page built from the id Utility reads out of the link or the link itself. The activity
 * passes its pause, resume and destroy calls on to the WebView, so playback stops when the screen
 * is left and the view is released with the activity.
 */
package com.oblalio.android.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.oblalio.android.LocaleHelper
import com.oblalio.android.R
import com.oblalio.android.Utility

/**
 * Plays the YouTube video of the extra "bundle_web_url" in YouTube's embedded player, in a
 * WebView. A link whose video id cannot be read is opened as it is.
 */
class YoutubePlayerActivity : AppCompatActivity() {

    var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_player)

        webView = findViewById(R.id.webview)
        webView?.settings?.javaScriptEnabled = true
        // Without this, the autoplay=1 in the embed URL would be held back until the user tapped
        // the player.
        webView?.settings?.mediaPlaybackRequiresUserGesture = false
        webView?.webChromeClient = WebChromeClient()

        val url = intent.getStringExtra("bundle_web_url")
        val videoId = Utility.getYoutubeVideoId(url)
        // When the extra is missing, both branches are skipped and the WebView stays blank.
        if (videoId != null) {
            webView?.loadUrl("https://www.youtube.com/embed/$videoId?autoplay=1")
        } else if (url != null) {
            webView?.loadUrl(url)
        }
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }

    /**
     * This runs before onCreate, so the layout inflated by setContentView already uses the context
     * wrapped by LocaleHelper.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(base))
        Log.e("Base", "attachBaseContext")
    }
}
