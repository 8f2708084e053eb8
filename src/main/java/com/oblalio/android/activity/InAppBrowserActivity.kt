package com.oblalio.android.activity

import android.os.Bundle
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.WebviewFragment

/**
 * Opens the page of the extra "bundle_web_url" under the app's title bar. Links meant for other
 * apps are handed on by WebviewFragment.
 */
class InAppBrowserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        if (savedInstanceState == null) {
            val url = intent.getStringExtra("bundle_web_url")
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_content, WebviewFragment.newInstance(url))
                .commit()
        }
    }
}
