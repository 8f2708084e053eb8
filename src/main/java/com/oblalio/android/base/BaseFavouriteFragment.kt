/*
 * Lets favourite-capable fragments mark a shop or offer as favourite on the server and share text
 * through the system chooser. Only one update request is kept at a time, and it is cancelled along
 * with the view.
 */
package com.oblalio.android.base

import android.content.Intent
import android.widget.ProgressBar

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.api.ApiRequestObject
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr

abstract class BaseFavouriteFragment : BaseFragment() {

    private var setFavouriteTask      : ConnectionMgr.GeneralAsyncTask<ApiResponseObject.BaseResponseObj>? = null

    fun doUpdateFavourite(pb: ProgressBar?, id: String, isFav : Boolean, isShop: Boolean) {
        // context!! throws if the fragment is detached, so call this only while attached.
        val params = ApiRequestObject.FavouriteShopOrOfferParams(context!!, id, isFav, isShop)

        // Cancels any earlier update still in flight before starting the new one.
        setFavouriteTask?.cancel(true)
        setFavouriteTask = ConnectionMgr.GeneralAsyncTask(Configure.setFavourite(AppConstants.getCurrAPILanguage(), isShop), params,
                ApiResponseObject.BaseResponseObj::class.java, null)
        setFavouriteTask?.setProgressBar(pb)
        setFavouriteTask?.execute()
    }

    override fun onDestroyView() {
        setFavouriteTask?.cancel(true)
        super.onDestroyView()
    }

    fun shareText(text: String?){
        try {
            val sendIntent = Intent()
            sendIntent.action = android.content.Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(sendIntent, "Share to ..."))
        }catch (ee: Exception){

        }
    }

}
