/*
 * Shows the about-us page: it sets the screen title and loads the URL from Configure into a web
 * view fragment.
 */
package com.oblalio.android.activity

import android.os.Bundle
import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.WebviewFragment

class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.menu_about_us))

        val aboutUsURL = Configure.getAboutUsURL()

        startWebViewFragmentWithURL(aboutUsURL)
    }

    private fun startWebViewFragmentWithURL(url: String) {
        val mFragment = WebviewFragment.newInstance(url)

        // replace removes any fragment already in fl_content, so only the web page is shown there.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, mFragment)
            .commit()
    }
}
