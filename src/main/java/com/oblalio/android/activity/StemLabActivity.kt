/*
 * Shows the STEM lab list screen by placing StemLabFragment in fl_content. It also acts as a click
 * listener for two kinds of views. An item row (rl_item_container) logs an analytics event named
 * by its tag_tracking_name tag, then opens StemLabDetailActivity with the row's plain tag as the
 * activity ID. The location view logs its own event and opens the mall map, passing its tag along.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.stemLab.StemLabFragment

class StemLabActivity : BaseActivity(), View.OnClickListener {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = (resources.getString(R.string.menu_stem_lab))

        startStemLabFragment()
    }

    private fun startStemLabFragment() {
        // Created with a null argument; the fragment gets no preset ID here.
        val stemLabFragment = StemLabFragment.newInstance(null)
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, stemLabFragment).commit()
    }

    override fun onClick(v: View?) {


        val viewId = v?.id

        if (viewId != null && viewId == R.id.rl_item_container) {
            
                // Both the tracking-name tag and the plain tag must be Strings. A missing or
                // non-String tag makes these casts throw.
                FirebaseAnalyticsHelper.getInstance().logClickEvent(FirebaseAnalyticsHelper.EVENT_OCSTEM_Events, v?.getTag(R.id.tag_tracking_name) as String)

                val intent = Intent(this@StemLabActivity, StemLabDetailActivity::class.java)
                // This key must match the one StemLabDetailActivity reads.
                intent.putExtra("bundle_stemlab_Activity_ID", v.tag as String)
                startActivity(intent)



        } else if (viewId != null && viewId == R.id.tv_stemlab_location) {
            FirebaseAnalyticsHelper.getInstance().logClickEvent(FirebaseAnalyticsHelper.EVENT_OCSTEM_Location, FirebaseAnalyticsHelper.BUTTON_Location)

            val locationIntent = Intent(this, MallNaviLandingMapActivity::class.java)
            // The nullable cast lets a view without a tag pass a null extra instead of throwing.
            locationIntent.putExtra("bundle_navi_from_promo", v?.tag as String?)
            startActivity(locationIntent)
        }

    }
}
