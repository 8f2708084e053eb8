/*
 * Shows the service and facility page. It sets the title, gets the URL from Configure and loads it
 * in a WebviewFragment placed in fl_content.
 */
package com.oblalio.android.activity

import android.os.Bundle
import com.oblalio.android.Configure
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.WebviewFragment

class ServiceAndFacilityActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_service)
        val url = Configure.getServiceAndFacilityURL()
        startWebViewFragmentWithURL(url)
    }

    private fun startWebViewFragmentWithURL(url : String) {
        // Replace Fragment

        val fg = WebviewFragment.newInstance(url)

        // replace swaps out any fragment already in the container.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, fg)
            .commit()
    }
}
