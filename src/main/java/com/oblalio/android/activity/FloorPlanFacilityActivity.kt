/*
 * Shows the facility floor plan fragment and hands the floor the user picked back to the calling
 * screen as an activity result.
 */
package com.oblalio.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.mallnavigation.FloorPlanFacilityFragment

class FloorPlanFacilityActivity : BaseActivity(), View.OnClickListener {

    /**
     * Any click routed here must come from a view whose tag is the floor name as a String. The
     * name is returned under bundle_navi_floor_name with RESULT_OK, and then the screen closes.
     */
    override fun onClick(v: View?) {
        val mBundle = Bundle()
        val mIntent = Intent()

        mBundle.putString("bundle_navi_floor_name", v?.tag as String)
        mIntent.putExtras(mBundle)
        setResult(Activity.RESULT_OK, mIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowSearchButton(false)
        setTitle(resources.getString(R.string.menu_mall_navigation))

        startFloorplanFacilityFragment()
    }

    private fun startFloorplanFacilityFragment() {
        // The fragment is created with an empty Bundle as its arguments.
        val mFragment = FloorPlanFacilityFragment.newInstance(Bundle())

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, mFragment)
            .commit()
    }
}
