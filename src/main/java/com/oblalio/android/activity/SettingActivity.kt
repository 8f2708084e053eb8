/*
 * Shows the settings screen by placing a SettingFragment, created with a null argument, into
 * fl_content during onCreate. It also handles clicks on views with id rl_item_container by opening
 * StemLabDetailActivity for the clicked view's id.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.SettingFragment

class SettingActivity : BaseActivity() , View.OnClickListener {

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.rl_item_container -> {
                val intent = Intent(this, StemLabDetailActivity::class.java)
                // The clicked view's tag must be a String, since the cast throws on any other
                // type.
                intent.putExtra("bundle_stemlab_Activity_ID", (v.tag as String))
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = resources.getString(R.string.menu_settings)
        startSettingFragment()
    }

    private fun startSettingFragment(){
        val fragment: SettingFragment = SettingFragment.newInstance(null)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, fragment)
            .commit()
    }
}
