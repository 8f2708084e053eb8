/*
 * Plays the video whose path or URL arrives in the "bundle_web_url" extra, with system media
 * controls attached. restartPlaying runs on creation and on each configuration change this
 * activity handles itself, and it starts from zero only when nothing is already playing.
 * attachBaseContext wraps the context with LocaleHelper so resources follow the app's chosen
 * locale.
 */
package com.oblalio.android.activity

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.oblalio.android.LocaleHelper
import com.oblalio.android.R

class VideoPlayerActivity : AppCompatActivity() {

    var mMP4Path: String? = null
    var mVideoView: VideoView? = null
    var mMediaController: MediaController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_videoplayer)

        mVideoView = findViewById<View>(R.id.videoview) as VideoView
        mMP4Path = intent.getStringExtra("bundle_web_url")
        mMediaController = MediaController(this)

        restartPlaying()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        restartPlaying()
    }

    fun restartPlaying() {
        // Keeps a configuration change such as rotation from restarting a video that is already
        // playing.
        if (mVideoView != null && mVideoView!!.isPlaying) {
            return
        }
        // A null or empty path leaves the view idle with no controller attached.
        if (!TextUtils.isEmpty(mMP4Path)) {
            mVideoView?.setVideoPath(mMP4Path)
            mVideoView?.setMediaController(mMediaController)
            mVideoView?.seekTo(0)
            mVideoView?.requestFocus()
            mVideoView?.start()
        }
    }

    protected override fun attachBaseContext(base: Context) {
        // Must wrap the context before super attaches it, or the activity would load resources in
        // the system locale.
        super.attachBaseContext(LocaleHelper.setLocale(base))
        Log.e("Base", "attachBaseContext")
    }
}
