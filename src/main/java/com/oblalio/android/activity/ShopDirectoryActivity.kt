/*
 * Shows the shop directory as a three-tab subheader for shops, dining and new shops, above a
 * fragment that is swapped for each tab. onCreate inflates the subheader into flSubHeader and
 * looks up the three buttons before calling handleIntent, because the show methods set the
 * selected state on those buttons. Each show method marks exactly one button as selected. It then
 * replaces fl_content with a fragment built from an API URL for the current language and device
 * id. The selected state also acts as a guard, so tapping the tab that is already selected does
 * nothing. Row clicks from the fragments open a shop's detail or a category's shop list.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.shops.ShopCatsFragment
import com.oblalio.android.fragment.shops.ShopsFragment
import java.util.Locale

class ShopDirectoryActivity : BaseActivity(), View.OnClickListener {

    /**
     * Tab buttons from the subheader; these stay null until onCreate finds them.
     */
    var btnShop: Button?=null
    var btnDining: Button?=null
    var btnNewShop: Button?=null


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cl_item_container -> {
                val intent = Intent(this, ShopDetailActivity::class.java)
                intent.putExtra("bundle_shop_ID", (v.tag as String))
                startActivity(intent)
            }

            R.id.cl_shop_cat_container -> {

                val intent = Intent(this, ShopListActivity::class.java)
                // The category name comes from the tag stored under shop_cat_title and the
                // category id from the view's plain tag. Both must be Strings.
                intent.putExtra("bundle_shop_cat_name", (v.getTag(R.id.shop_cat_title) as String))
                intent.putExtra("bundle_shop_cat_id", (v.tag as String))
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val subHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_activity_shop_directory_subheader, null)
        flSubHeader?.addView(subHeaderView)
        flSubHeader?.visibility = View.VISIBLE

        title = resources.getString(R.string.shop_directory).toUpperCase(Locale.ENGLISH)

        btnShop = subHeaderView.findViewById(R.id.btn_shop_tab_shops)
        btnDining = subHeaderView.findViewById(R.id.btn_shop_tab_dining)
        btnNewShop = subHeaderView.findViewById(R.id.btn_shop_tab_new_shops)

        handleIntent(intent)

        btnShop?.setOnClickListener {

            if (!it.isSelected) {
                showShopList()
            }
        }

        btnDining?.setOnClickListener {
            if (!it.isSelected) {
                showDiningList()
            }
        }

        btnNewShop?.setOnClickListener {

            if (!it.isSelected) {
                showNewShops()
            }
        }
    }

    /**
     * Applies the tab choice from the new intent again, which replaces the current fragment even
     * when that tab is already selected.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        handleIntent(intent!!)
    }

    /**
     * Opens the dining tab only when the extras hold bundle_shop_dir_show_dine set to true.
     * Missing extras, a missing key or false all fall back to the shops tab.
     */
    fun handleIntent(intent: Intent){
        if (intent.extras != null) {
            if (intent!!.extras!!.getBoolean("bundle_shop_dir_show_dine", false)) {
                showDiningList()
                return
            }
        }
        showShopList()
    }


    private fun showShopList() {
        btnShop?.isSelected = true
        btnDining?.isSelected = false
        btnNewShop?.isSelected = false

        startShopListFragment()
    }

    private fun showDiningList() {
        btnShop?.isSelected = false
        btnDining?.isSelected = true
        btnNewShop?.isSelected = false

        startDiningFragment()
    }

    private fun showNewShops() {
        btnShop?.isSelected = false
        btnDining?.isSelected = false
        btnNewShop?.isSelected = true

        startNewShopFragment()
    }

    private fun startShopListFragment() {
        // The shops and dining tabs both use ShopCatsFragment with the same category API. The only
        // difference is the last argument, "shop" versus "dining".
        val apiUrl = Configure.getShopCats(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this), "shop")
        val fragment: ShopCatsFragment = ShopCatsFragment.newInstance(apiUrl)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, fragment)
            .commit()
    }

    private fun startDiningFragment() {
        val apiUrl = Configure.getShopCats(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this), "dining")
        val fragment: ShopCatsFragment = ShopCatsFragment.newInstance(apiUrl)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, fragment)
            .commit()
    }

    private fun startNewShopFragment() {
        // New shops skip the category level, so a ShopsFragment gets the shop list API directly
        // with "new" and "1".
        val apiUrl = Configure.getShopListApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(this), "new", "1")
        val fragment: ShopsFragment = ShopsFragment.newInstance(apiUrl)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, fragment)
            .commit()
    }
}
