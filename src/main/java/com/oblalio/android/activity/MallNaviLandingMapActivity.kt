/*
 * Hosts the floor-plan navigation fragment, passing it selected navigation extras from the
 * launching intent as arguments. Taps on the search bar, the from/to fields and the floor label
 * open other screens for a result. Every result arrives at this activity first and is handed on to
 * the fragment found by the "floorplan" tag. Back presses also go to that fragment first, and the
 * default handling runs only when the fragment does not consume them.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.oblalio.android.AppConstants
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.fragment.mallnavigation.FloorPlanNaviFragment

class MallNaviLandingMapActivity : BaseActivity(), View.OnClickListener  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShowSearchButton(false);
        setTitle(resources.getString(R.string.menu_mall_navigation))

        var b = Bundle()
        var inb = intent.extras
        // A destination uuid takes precedence over a facility category: when the intent carries
        // both, only the uuid reaches the fragment.
        if(inb != null && inb.containsKey("bundle_navi_to_uuid")) {
            b.putString("bundle_navi_to_uuid", inb.getString("bundle_navi_to_uuid"));
        }
        else if(inb != null && inb.containsKey("bundle_facility_cat_id")) {
            b.putString("bundle_facility_cat_id", inb.getString("bundle_facility_cat_id"));
        }
        var inbsearch = intent.extras
        // Only the presence of this key matters; its value is never read and the fragment always
        // receives true.
        if(inbsearch != null && inbsearch.containsKey("bundle_navi_to_uuid_search")) {
            b.putBoolean("bundle_navi_to_uuid_search", true);
        }

        var inbpromo = intent.extras
        // The promo origin is copied on its own, regardless of which branch above ran.
        if(inbpromo != null && inbpromo.containsKey("bundle_navi_from_promo")) {
            b.putString("bundle_navi_from_promo", inbpromo.getString("bundle_navi_from_promo"));
        }

        startFloorplanFragment(b);
    }

    fun handleIntent(intent: Intent) {


    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent!!)
    }

    override fun onClick(v: View?) {

        when(v?.id) {

            R.id.ll_floorplan_search_top -> {
                // The search bar and the from/to fields all open the same search screen, so the
                // request code is the only thing that tells the fragment which endpoint the
                // returned shop fills.
                startActivityForResult(Intent(this, MallNaviSearchActivity::class.java), AppConstants.REQUEST_FOR_RESULT_MALL_NAVI_FROM_TO)

                FirebaseAnalyticsHelper.getInstance().logClickEvent(
                    FirebaseAnalyticsHelper.EVENT_Mall_Nav_Get_Direction,
                    FirebaseAnalyticsHelper.BUTTON_MallNavi_SearchBar
                )
            }
            R.id.tv_floorplan_from -> {
                startActivityForResult(Intent(this, MallNaviSearchActivity::class.java), AppConstants.REQUEST_FOR_RESULT_EDIT_MALL_NAVI_FROM)
            }
            R.id.tv_floorplan_to -> {
                startActivityForResult(Intent(this, MallNaviSearchActivity::class.java), AppConstants.REQUEST_FOR_RESULT_EDIT_MALL_NAVI_TO)
            }
            R.id.tv_floor_level -> {
                startActivityForResult(Intent(this, FloorPlanFacilityActivity::class.java), AppConstants.REQUEST_FOR_RESULT_MALL_NAVI_FLOOR_PLAN_NAME)
            }

        }

    }

    private fun startFloorplanFragment(b: Bundle) {
        val frag = FloorPlanNaviFragment.newInstance(b)
        // The tag "floorplan" is the lookup key that onActivityResult and onBackPressed rely on.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, frag, "floorplan")
            .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for startActivityForResult calls made by the activity come back here rather than
        // to the fragment, so they are passed down by hand.
        var fragmentContainer = supportFragmentManager.findFragmentByTag("floorplan") as BaseFragment

        fragmentContainer.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // let the floor plan fragment consume the back press first
        try {
            // If no fragment with this tag exists or it is another type, the cast throws, the
            // empty catch swallows it, and the default back handling runs.
            val fragmentContainer = supportFragmentManager.findFragmentByTag("floorplan") as FloorPlanNaviFragment
            val pressBackPage = fragmentContainer.handleOnBackPressed()
            // True means the fragment consumed the back press, so the activity stays open.
            if(pressBackPage){
                return
            }
        } catch (e: Exception) {

        }


        super.onBackPressed()
    }

}
