/*
 * Lets the user pick a shop and returns its uuid to the calling screen through setResult. In
 * onCreate the mode is chosen: wayfinding when a shop name or destination uuid is supplied,
 * otherwise a plain picker that may be filtered by facility category. The mode is stored in
 * boolIsWayFinding, which onClick reads to decide the shape of the result. Each selectable view
 * carries its shop uuid in its tag.
 */
package com.oblalio.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.mallnavigation.MallNaviSearchFragment

class MallNaviSearchActivity : BaseActivity(), View.OnClickListener  {

    /**
     * Set only in onCreate; it decides whether a tapped shop becomes the destination or the
     * origin.
     */
    var boolIsWayFinding: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShowSearchButton(false);
        setTitle(resources.getString(R.string.menu_mall_navigation))
        if(intent.getStringExtra("bundle_navi_to_shop_name") != null || intent.getStringExtra("bundle_navi_to_uuid") != null) {
            boolIsWayFinding = true
            // Only the shop name goes to the fragment; the destination uuid stays in the intent
            // and is read back in onClick.
            startMallNavigationSearchFragment(true, intent.getStringExtra("bundle_navi_to_shop_name"), null)
            FirebaseAnalyticsHelper.getInstance().logClickEvent(FirebaseAnalyticsHelper.EVENT_Mall_Nav_Get_Direction, FirebaseAnalyticsHelper.BUTTON_GetDirection)

        } else {
            boolIsWayFinding = false
            startMallNavigationSearchFragment(false,null, intent.getStringExtra("bundle_facility_cat_id"))
        }
    }

    fun handleIntent(intent: Intent) {


    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent!!)
    }

    override fun onClick(v: View?) {

        var shopUUID = v?.tag

        // Clicks on views without a tag produce no result and leave the screen open.
        if (shopUUID != null) {

            // Picker mode: the tapped shop is returned as the destination.
            if(boolIsWayFinding == false) {
                val b = Bundle();
                b.putString("bundle_navi_to_uuid", shopUUID as String)
                val intent = Intent()
                intent.putExtras(b)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else {
                val b = Bundle();
                // Wayfinding mode keeps the destination this screen was launched with and makes
                // the tapped shop the origin; launched with to=A and tapping B returns to=A,
                // from=B.
                b.putString("bundle_navi_to_uuid", intent.getStringExtra("bundle_navi_to_uuid"));
                b.putString("bundle_navi_from_uuid", shopUUID as String)

                val intent = Intent()
                intent.putExtras(b)
                setResult(Activity.RESULT_OK, intent)
                finish()

            }
        }
    }

    private fun startMallNavigationSearchFragment(isWayFinding: Boolean, strName: String?, strFacilityCatID: String?) {

        var b = Bundle()
        // The mode flag is stored under the key bundle_parking_offer_ID.
        b.putBoolean("bundle_parking_offer_ID", isWayFinding)
        if(strName != null) {
            b.putString("bundle_navi_to_shop_name", strName);
        }
        if(strFacilityCatID != null) {
            b.putString("bundle_facility_cat_id", strFacilityCatID);
        }
        val frag = MallNaviSearchFragment.newInstance(b)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, frag)
            .commit()
    }
}
