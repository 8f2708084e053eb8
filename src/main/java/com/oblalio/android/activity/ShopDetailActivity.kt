/*
 * Hosts a ShopDetailFragment for the shop id passed in the intent and sends clicks from it on to
 * other screens. Before adding the fragment, onCreate turns on the search button, clears the title
 * and switches the top bar to a masked background with white icons. If there is no shop id extra,
 * no fragment is added. showTopBarWhiteBG undoes that look: it restores the white bar, the content
 * margin and the dark icons.
 */
package com.oblalio.android.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.oblalio.android.R
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.dp
import com.oblalio.android.fragment.shops.ShopDetailFragment

class ShopDetailActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View?) {

        // Any view that carries a shop_id_tag opens that shop, whatever its id. The return keeps
        // the id-based cases below from also running.
        val tagShopId = v?.getTag(R.id.shop_id_tag)
        if (tagShopId != null) {
            val intent = Intent(this, ShopDetailActivity::class.java)
            intent.putExtra("bundle_shop_ID", tagShopId as String)
            startActivity(intent)
            return
        }

        when (v?.id) {
            R.id.tv_tag -> {
                val intent = Intent(this, ShopListActivity::class.java)
                intent.putExtra("bundle_shop_list_tag", v.tag as String)
                // The tag's display name is read from the view's own text, so views with id tv_tag
                // must be TextViews.
                intent.putExtra("bundle_shop_list_tag_name", (v as TextView).text.toString())
                startActivity(intent)
            }
            R.id.tv_shop_detail_location -> {
                val intent = Intent(this, MallNaviLandingMapActivity::class.java)
                intent.putExtra("bundle_navi_to_uuid", (v.tag as String))
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShowSearchButton(true)
        title = ""
        hideTopBarWhiteBG()

        val shopId = intent.extras?.getString("bundle_shop_ID")
        if (shopId != null) {
            startShopDetailFragmentWithShopId(shopId)
        }
    }



    private fun hideTopBarWhiteBG(){
        // A zero top margin, versus title_bar_height in showTopBarWhiteBG, moves the content up to
        // the top of its parent.
        val layoutParams = llFrameContents?.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = 0
        llTitlebar?.setBackgroundResource(R.drawable.title_bar_bg_mask)
        ivMenu?.setImageResource(R.drawable.header_btn_menu_white)
        ivBack?.setImageResource(R.drawable.header_btn_back_white)
        ivSearch?.setImageResource(R.drawable.btn_search_white)
    }

     fun showTopBarWhiteBG(){
        val layoutParams = llFrameContents?.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = (resources.getDimension(R.dimen.title_bar_height)).toInt()
        llTitlebar?.setBackgroundColor(resources.getColor(R.color.white))

        // On KitKat and later, and only when isFullScreen is true (it always is here), the drawer
        // content gets 24dp of top padding and the title bar's padding is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isFullScreen()) {
                drawerContent?.setPadding(0, dp(24), 0, 0)
                llTitlebar?.setPadding(0, 0, 0, 0)
            }
        }

        ivLogo?.visibility = View.VISIBLE
        ivMenu?.setImageResource(R.drawable.header_btn_menu)
        ivBack?.setImageResource(R.drawable.header_btn_back)
        ivSearch?.setImageResource(R.drawable.btn_search)
    }


    private fun startShopDetailFragmentWithShopId(shopId: String){
        val fragment: ShopDetailFragment = ShopDetailFragment.newInstance(shopId)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, fragment)
            .commit()
    }

    /**
     * Always true, so on KitKat and later the full-screen branch in showTopBarWhiteBG always runs.
     */
    override fun isFullScreen(): Boolean {
        return true
    }
}
