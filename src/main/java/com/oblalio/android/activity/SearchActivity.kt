/*
 * Hosts the SearchFragment and serves as the click handler for search views, choosing a
 * destination by view id and tag. Cancel closes the screen. A pin tap or a facility item opens the
 * mall navigation map for a facility uuid. Any other item's tag is treated as a shop ID and opens
 * shop details.
 */
package com.oblalio.android.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.oblalio.android.LocaleHelper
import com.oblalio.android.R
import com.oblalio.android.fragment.SearchFragment
import com.oblalio.android.mallNavi.MallFacilityDataObj

class SearchActivity : AppCompatActivity(), View.OnClickListener {


    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_search_cancel -> finish()
            R.id.iv_search_result_item_pin -> {
                Intent(this, MallNaviLandingMapActivity::class.java).run {
                    // The pin's tag must be a String uuid; any other tag type throws
                    // ClassCastException.
                    putExtra("bundle_navi_to_uuid", v.tag as String)
                    startActivity(this)
                }
            }
            R.id.ll_item_container -> {
                // The tag's type picks the destination: a MallFacilityDataObj navigates to its
                // facility_uuid, and anything else is cast to String as a shop ID.
                when(v.tag) {
                    is MallFacilityDataObj -> {
                        Intent(this, MallNaviLandingMapActivity::class.java).run {
                            val dataObj = v.tag as MallFacilityDataObj
                            putExtra("bundle_navi_to_uuid", dataObj.facility_uuid)
                            startActivity(this)
                        }
                    }

                    else -> {
                        Intent(this, ShopDetailActivity::class.java).run {
                            putExtra("bundle_shop_ID", v.tag as String)
                            startActivity(this)
                        }
                    }
                }

            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is created with a null argument and slides up as it enters.
        setContentView(R.layout.activity_search)

        // Replace Fragment
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_up_in, R.anim.anim_nth)
            .replace(R.id.fl_content, SearchFragment.newInstance(null))
            .commit()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(base))
        Log.e("Base", "attachBaseContext")
    }
}
