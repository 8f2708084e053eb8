/*
 * Lists the shops for either a tag or a category, chosen by the extras that started the activity.
 * It places a ShopsFragment for the matching shop list API in fl_content. Clicking a shop row logs
 * an analytics event with the row's tracking name, then opens ShopDetailActivity for the row's
 * shop id.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.FirebaseAnalyticsHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.shops.ShopsFragment

class ShopListActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cl_item_container -> {

                // The row must carry String tags, one under tag_tracking_name and one as its plain
                // tag. The event is logged before the detail screen starts.
                FirebaseAnalyticsHelper.instance.logClickEvent(FirebaseAnalyticsHelper.EVENT_Shopping_Shops, v.getTag(R.id.tag_tracking_name) as String)


                val intent = Intent(this, ShopDetailActivity::class.java)
                intent.putExtra("bundle_shop_ID", (v.tag as String))
                startActivity(intent)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent?.extras

        if (bundle != null) {
            // The title is set from the category name first. The tag branch below overwrites it,
            // so a tag list shows the tag's name instead.
            title = bundle.getString("bundle_shop_cat_name")
        }

        // A tag extra takes priority over a category id. With neither extra, or no extras at all,
        // the category API is still built, with a null category id.
        if (bundle?.getString("bundle_shop_list_tag") != null) {
            val tag = bundle.getString("bundle_shop_list_tag")

            title = bundle.getString("bundle_shop_list_tag_name")
            val apiUrl = Configure.getShopListApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this), "tag", tag)
            startShopListFragment(apiUrl)
        } else {
            val catId = bundle?.getString("bundle_shop_cat_id")
            val apiUrl = Configure.getShopListApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this), "category", catId)
            startShopListFragment(apiUrl)
        }
    }

    private fun startShopListFragment(apiUrl: String){
        val fragment: ShopsFragment = ShopsFragment.newInstance(apiUrl)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, fragment)
            .commit()
    }
}
