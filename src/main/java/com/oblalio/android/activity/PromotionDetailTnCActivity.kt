/*
 * Shows terms and conditions full screen by passing the intent's "data" string extra unchanged to
 * a WebviewFragment placed in fl_content.
 */
package com.oblalio.android.activity

import android.os.Bundle

import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.WebviewFragment

class PromotionDetailTnCActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.terms_and_conditions))
        // If the extra is absent, data is null and the bundle carries null under "data".
        val data = intent.getStringExtra("data")
        var b = Bundle()
        b.putString("data", data)
        startWebViewFragment(b)
    }

    private fun startWebViewFragment(b: Bundle) {
        val f: WebviewFragment = WebviewFragment.newInstance(b)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, f).commit()
    }

    override fun isFullScreen(): Boolean = true
}
