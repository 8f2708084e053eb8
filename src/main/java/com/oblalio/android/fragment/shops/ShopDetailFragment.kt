package com.oblalio.android.fragment.shops

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.activity.ShopDetailActivity
import com.oblalio.android.adapter.viewpager.ImageUrlVPAdapter
import com.oblalio.android.api.ApiResponseObject.ShopDetailResponse
import com.oblalio.android.api.ConnectionMgr.GeneralAsyncTask
import com.oblalio.android.api.ConnectionMgr.OnGettingDataDone
import com.oblalio.android.base.BaseFavouriteFragment
import com.oblalio.android.fragment.LandingFragment
import com.oblalio.android.viewpager.IconIndicator
import com.oblalio.android.widget.TagView
import com.oblalio.android.widget.ViewPagerImageViewerActivity

/**
 * Shows one shop, given by [newInstance]: its images, name, location, opening hours, phone,
 * description, tags and related shops, with favourite and share. The location, the tags and the
 * related shops send their clicks to the host activity, which opens the map, the shop list of the
 * tag or the other shop.
 */
class ShopDetailFragment : BaseFavouriteFragment() {
    var pb: ProgressBar? = null
    var vpImages: ViewPager? = null
    var iconIndicator: IconIndicator? = null
    var tagView: TagView? = null
    var ivFavourite: ImageView? = null
    var llRelatedShops: LinearLayout? = null
    var activityClickCallback: View.OnClickListener? = null
    var shopResult: ShopDetailResponse? = null
    var getShopDetailTask: GeneralAsyncTask<ShopDetailResponse>? = null

    override fun getLayoutID(): Int {
        return R.layout.fragment_shop_detail
    }

    override fun connectViews() {
        pb = view?.findViewById(R.id.pb)
        vpImages = view?.findViewById(R.id.vp_shop_detail)
        iconIndicator = view?.findViewById(R.id.icon_indicator)
        tagView = view?.findViewById(R.id.tag_view)
        ivFavourite = view?.findViewById(R.id.iv_shop_detail_favourite)
        llRelatedShops = view?.findViewById(R.id.ll_shop_detail_related)
        // The images keep the promotion images' aspect: the screen width times their ratio.
        vpImages?.layoutParams?.height =
            (Configure.SCREEN_WIDTH * LandingFragment.Companion.PROMOTION_IMG_RATIO).toInt()
        ivFavourite?.setOnClickListener { doAddFavourite() }
        view?.findViewById<ImageView>(R.id.iv_shop_detail_share)?.setOnClickListener { doSharing() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host does not implement View.OnClickListener, the callback stays null and
            // the location, tag and related-shop taps do nothing.
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {
        }
    }

    var getShopDetailCallback: OnGettingDataDone<ShopDetailResponse> =
        object : OnGettingDataDone<ShopDetailResponse>() {
            override fun onSuccess(result: ShopDetailResponse?) {
                // A null result, or a failed one without an error message, shows nothing.
                if (result != null && result.isStatusOK) {
                    setupContent(result)
                } else if (result?.errorMsg != null && result.errorMsg.length > 0) {
                    AlertDialog.Builder(context)
                        .setMessage(result.errorMsg)
                        .setPositiveButton(getString(R.string.button_ok)) { dialog, _ -> dialog.dismiss() }
                        .setCancelable(true).show()
                }
            }
        }

    fun getShopDetail() {
        // Only the newest request fills the views, since onResume loads again on every return.
        getShopDetailTask?.cancel(true)
        val url = Configure.getShopDetailApi(
            AppConstants.getCurrAPILanguage(),
            PreferenceUtils.getUDID(context!!), arguments?.getString("bundle_shop_ID")
        )
        getShopDetailTask = GeneralAsyncTask(url, null, ShopDetailResponse::class.java, getShopDetailCallback)
        getShopDetailTask?.setProgressBar(pb)
        getShopDetailTask?.execute()
    }

    fun setupContent(result: ShopDetailResponse) {
        val data = result.data ?: return
        shopResult = result

        view?.findViewById<TextView>(R.id.tv_shop_detail_name)?.text = data.name
        setTextOrHide(R.id.tv_shop_detail_opening_hour, data.openingHour)
        setTextOrHide(R.id.tv_shop_detail_phone, data.phone)
        setTextOrHide(R.id.tv_shop_detail_desc, data.description)

        // The location carries the shop's map uuid for the host, which opens the indoor map on
        // it. Without a uuid it is shown as plain text that does nothing.
        val tvLocation = view?.findViewById<TextView>(R.id.tv_shop_detail_location)
        val placeStr = data.place?.placeStr
        setTextOrHide(R.id.tv_shop_detail_location, placeStr)
        val uuid = data.place?.mallNaviUUID
        if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(placeStr)) {
            tvLocation?.text = Html.fromHtml("<u>$placeStr</u>")
            tvLocation?.tag = uuid
            tvLocation?.setOnClickListener(activityClickCallback)
        } else {
            tvLocation?.setOnClickListener(null)
        }

        ivFavourite?.setImageResource(if (data.isFavorite) R.drawable.offer_add_favourite_added else R.drawable.offer_add_favourite)

        // Each tag chip carries its tag id and opens the shops with that tag through the host.
        tagView?.setDataList(data.tagList, activityClickCallback)

        setupImages(data.imageList)

        // Every related shop carries its id under shop_id_tag, which the host opens as another
        // shop detail.
        llRelatedShops?.removeAllViews()
        if (data.relatedShopList != null) {
            for (shop in data.relatedShopList) {
                val item = LayoutInflater.from(context!!)
                    .inflate(R.layout.item_shop_detail_related, llRelatedShops, false) as TextView
                item.text = shop.name
                item.setTag(R.id.shop_id_tag, shop.shopId)
                item.setOnClickListener(activityClickCallback)
                llRelatedShops?.addView(item)
            }
        }
        val hasRelated = (llRelatedShops?.childCount ?: 0) > 0
        view?.findViewById<TextView>(R.id.tv_shop_detail_related_label)?.visibility =
            if (hasRelated) View.VISIBLE else View.GONE
        llRelatedShops?.visibility = if (hasRelated) View.VISIBLE else View.GONE
    }

    private fun setupImages(imageList: ArrayList<String>?) {
        if (imageList == null || imageList.isEmpty()) {
            // No header image: the content moves below an opaque title bar instead of under it.
            vpImages?.visibility = View.GONE
            iconIndicator?.visibility = View.GONE
            (activity as? ShopDetailActivity)?.showTopBarWhiteBG()
            return
        }
        val adapter = ImageUrlVPAdapter(context!!)
        adapter.setValueList(imageList)
        // A tapped image opens the full-screen viewer on that image.
        adapter.clickListener = View.OnClickListener { v ->
            val intent = Intent(context, ViewPagerImageViewerActivity::class.java)
            intent.putExtra(ViewPagerImageViewerActivity.BOOL_IMAGE_LIST, true)
            intent.putExtra(ViewPagerImageViewerActivity.INT_SELECTED_POSITION, v.tag as Int)
            intent.putStringArrayListExtra(ViewPagerImageViewerActivity.ARRAY_IMAGE_PATH, imageList)
            startActivity(intent)
        }
        vpImages?.visibility = View.VISIBLE
        vpImages?.adapter = adapter
        iconIndicator?.setViewPager(vpImages)
        iconIndicator?.notifyDataSetChanged()
        // The indicator shows only when there is more than one image to page through.
        iconIndicator?.visibility = if (imageList.size > 1) View.VISIBLE else View.GONE
    }

    private fun setTextOrHide(id: Int, text: String?) {
        val tv = view?.findViewById<TextView>(id)
        tv?.text = text
        tv?.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
    }

    fun doAddFavourite() {
        val data = shopResult?.data ?: return
        // The icon flips before the server call, and the new value is the one sent.
        data.isFavorite = !data.isFavorite
        ivFavourite?.setImageResource(if (data.isFavorite) R.drawable.offer_add_favourite_added else R.drawable.offer_add_favourite)
        doUpdateFavourite(pb, arguments?.getString("bundle_shop_ID") ?: data.shopId, data.isFavorite, true)
    }

    fun doSharing() {
        val data = shopResult?.data ?: return
        shareText("${data.name}\n${data.shareUrl}")
    }

    override fun onResume() {
        super.onResume()
        // Loaded on every resume, so a favourite changed on another screen shows on return.
        getShopDetail()
    }

    override fun onDestroyView() {
        // Cancelled so a late response does not reach views that are gone.
        getShopDetailTask?.cancel(true)
        super.onDestroyView()
    }

    companion object {
        fun newInstance(shopId: String): ShopDetailFragment {
            val fragment = ShopDetailFragment()
            val bundle = Bundle()
            bundle.putString("bundle_shop_ID", shopId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
