package com.oblalio.android.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.base.BaseFragment

/**
 * Shows a web page (argument "bundle_web_url") or a piece of HTML (argument "data") in a WebView.
 * Links that another app handles (market:, tel:, mailto:, sms:, store and YouTube links...) are
 * handed to it through Utility.getUrlIntentAction; the rest open in the WebView.
 */
class WebviewFragment : BaseFragment() {
    var webView: WebView? = null
    var pb: ProgressBar? = null

    override fun getLayoutID(): Int = R.layout.fragment_webview

    @SuppressLint("SetJavaScriptEnabled")
    override fun connectViews() {
        webView = view(R.id.webview)
        pb = view(R.id.pb)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return openInOtherApp(url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                pb?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pb?.visibility = View.GONE
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val url = arguments?.getString("bundle_web_url")
        val html = arguments?.getString("data")
        if (!TextUtils.isEmpty(url)) {
            // A link for another app given as the page itself is opened there, and the page stays empty.
            if (!openInOtherApp(url)) webView?.loadUrl(url!!)
        } else {
            webView?.loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null)
        }
    }

    /**
     * True when the url was handed to another app.
     */
    private fun openInOtherApp(url: String?): Boolean {
        val ctx = context ?: return false
        if (url == null) return false
        val intent = Utility.getUrlIntentAction(ctx, url) ?: return false
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // No app takes it: the WebView tries the url itself.
            return false
        }
        return true
    }

    companion object {
        fun newInstance(url: String?): WebviewFragment {
            val b = Bundle()
            b.putString("bundle_web_url", url)
            return newInstance(b)
        }

        fun newInstance(args: Bundle): WebviewFragment {
            val fragment = WebviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
