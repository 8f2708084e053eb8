/*
 * Runs a mall-navigation search screen on top of SearchFragment, in one of two modes: a plain
 * search box, or a way-finding header whose "from" field drives the search. Typing in the active
 * field switches between the category tabs and the result list through initSearchLayout,
 * showSearchLayout and hideSearchLayout, and passes the text to doSearch. Three tab buttons swap a
 * shop, dining or facility category fragment into fl_sub_fragment_container and keep one button
 * selected. Result clicks and onClick go to the host activity's listener, captured in onAttach,
 * while onActivityCreated picks the mode from the arguments and relies on the view fields bound in
 * connectViews.
 */
package com.oblalio.android.fragment.mallnavigation

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.adapter.recyclerview.MallSearchListAdapter
import com.oblalio.android.adapter.recyclerview.ShopSearchListAdapter
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.base.BaseActivity
import com.oblalio.android.fragment.SearchFragment

import java.util.ArrayList

class MallNaviSearchFragment : SearchFragment(), View.OnClickListener {

    /**
     * Set only in onActivityCreated from the "bundle_parking_offer_ID" argument; when true the
     * from/to header is used and setupSearch is never called.
     */
    var isWayFinding = false
    var btnShop: Button? = null
    var btnDine: Button? = null
    var btnFaility: Button? = null
    var llFragmentTabAndContent: LinearLayout? = null
    var flFragmentContainer: FrameLayout? = null
    var ivOverlay: ImageView? = null
    var llSearchTop: LinearLayout? = null
    var clTopWayFromTo: ConstraintLayout? = null
    var etFrom: EditText? = null
    var btnFromCancel: Button? = null

    companion object {
        /**
         * The bundle becomes the arguments, which are later read for "bundle_parking_offer_ID",
         * "bundle_facility_cat_id" and "bundle_navi_to_shop_name".
         */
        fun newInstance(bundle: Bundle): MallNaviSearchFragment {
            val fragment = MallNaviSearchFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onClick(v: View?) {
        activityClickCallback?.onClick(v)
    }

    override fun connectViews() {
        super.connectViews()

        btnShop = view(R.id.btn_search_tab_shop)
        btnDine = view(R.id.btn_search_tab_dine)
        btnFaility = view(R.id.btn_search_tab_facility)
        llFragmentTabAndContent = view(R.id.ll_search_category_content)
        flFragmentContainer = view(R.id.fl_sub_fragment_container)
        ivOverlay = view(R.id.iv_overlay)
        llSearchTop = view(R.id.ll_search_top)
        clTopWayFromTo = view(R.id.cl_mall_navi_top_from_to)
        etFrom = view(R.id.et_mall_navi_search_from)
        btnFromCancel = view(R.id.btn_from_cancel)

        // Starting state: both cancel buttons and the result list are hidden, and focus sits on
        // the search icon rather than on a text field.
        btnFromCancel?.visibility = View.GONE
        btnCancel?.visibility = View.GONE
        rvSearchResult?.visibility = View.GONE
        ivSearchIcon?.requestFocus()

        // Tapping the overlay hides it and then runs the cancel button's handler below, which
        // clears focus and calls hideSearchLayout.
        ivOverlay?.setOnClickListener { view ->
            view.visibility = View.GONE
            btnCancel?.callOnClick()
        }

        // Each tab acts only when it is not already selected, so tapping the current tab does not
        // replace the child fragment again.
        btnShop?.setOnClickListener {
            if (!it.isSelected) {
                showShopList()
            }
        }

        btnDine?.setOnClickListener {
            if (!it.isSelected) {
                showDiningList()
            }
        }

        btnFaility?.setOnClickListener {
            if (!it.isSelected) {
                showFacilityList(null)
            }
        }

        // Focus moves to the icon before hideSearchLayout runs; in the mode whose field has a
        // focus listener, losing focus also calls hideSearchLayout through that listener.
        btnCancel?.setOnClickListener {
            etSearch?.clearFocus()
            etFrom?.clearFocus()
            ivSearchIcon?.requestFocus()
            hideSearchLayout()
        }

        // Non-empty text shows the result list, empty text returns to the tabs with overlay;
        // doSearch receives every change, including the empty string.
        etFrom?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

                if (s.isNotEmpty()) {
                    showSearchLayout()
                } else {
                    initSearchLayout()
                }
                doSearch(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        btnFromCancel?.setOnClickListener {
            etFrom?.clearFocus()
            ivSearchIcon?.requestFocus()
            hideSearchLayout()
        }
    }

    override fun getLayoutID(): Int {
        return R.layout.fragment_mall_navigation_search
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing arguments bundle or missing key means plain search; way finding instead
        // focuses the from field, raises the keyboard and opens the shop tab.
        if (arguments != null && arguments!!.getBoolean("bundle_parking_offer_ID", false)) {
            // Mall navigation way finding
            this.isWayFinding = true
            setupWayFromTo()
            etFrom?.requestFocus()
            Utility.showSoftKeyboard(context!!)
            showShopList()
        } else {
            this.isWayFinding = false
            setupSearch()
        }
        // A facility category id overrides the default tab in both modes; for example, arguments
        // holding only "bundle_facility_cat_id" run setupSearch, then hideSearchLayout and the
        // facility list, and the early return skips the shop list and keyboard below.
        if (arguments != null && arguments!!.containsKey("bundle_facility_cat_id")) {
            hideSearchLayout()
            showFacilityList(arguments!!.getString("bundle_facility_cat_id"))
            return
        }
        if (!isWayFinding) {
            showShopList()
            etSearch?.requestFocus()
            Utility.showSoftKeyboard(context!!)
        }
    }

    fun setupSearch() {
        llSearchTop?.visibility = View.VISIBLE
        clTopWayFromTo?.visibility = View.GONE
        // Gaining focus shows the tabs, overlay and cancel button; losing focus resets everything
        // through hideSearchLayout.
        etSearch?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                initSearchLayout()
            } else {
                hideSearchLayout()
            }
        }
        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    showSearchLayout()
                } else {
                    initSearchLayout()
                }
                doSearch(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }

    fun setupWayFromTo() {
        llSearchTop?.visibility = View.GONE
        clTopWayFromTo?.visibility = View.VISIBLE

        // The destination label is only filled from the arguments; the user edits just the from
        // field.
        val tvTo: TextView? = view(R.id.tv_mall_navi_search_to)

        tvTo?.let {
            it.text = arguments?.getString("bundle_navi_to_shop_name")
        }
        etFrom?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                initSearchLayout()
            } else {
                hideSearchLayout()
            }
        }

        etFrom?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    showSearchLayout()
                } else {
                    initSearchLayout()
                }
                doSearch(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Supplies a MallSearchListAdapter under the ShopSearchListAdapter type; hideSearchLayout
     * casts the list's adapter back to MallSearchListAdapter, so it depends on this override.
     */
    override fun getAdapter(result: ArrayList<ApiResponseObject.BaseObj>): ShopSearchListAdapter {
        return MallSearchListAdapter(context!!, result, View.OnClickListener {
            activityClickCallback?.onClick(it)
        })
    }

    /**
     * Each of the three show methods marks exactly one tab selected before starting the matching
     * child fragment.
     */
    private fun showShopList() {
        btnShop?.isSelected = true
        btnDine?.isSelected = false
        btnFaility?.isSelected = false
        startShopListFragment()
    }

    private fun showDiningList() {
        btnShop?.isSelected = false
        btnDine?.isSelected = true
        btnFaility?.isSelected = false
        startDiningFragment()
    }

    private fun showFacilityList(strID: String?) {
        btnShop?.isSelected = false
        btnDine?.isSelected = false
        btnFaility?.isSelected = true

        // The id is added only when present, so a tab tap (null) passes an empty bundle to the
        // facility fragment.
        val bundle = Bundle()
        if (strID != null) {
            bundle.putString("bundle_facility_cat_id", strID)
        }

        startFacilityFragment(bundle)
    }

    /**
     * The tab area becomes INVISIBLE rather than GONE, so it keeps its space while the result list
     * is shown.
     */
    fun showSearchLayout() {
        rvSearchResult?.visibility = View.VISIBLE
        llFragmentTabAndContent?.visibility = View.INVISIBLE
        ivOverlay?.visibility = View.GONE
    }

    /**
     * Shows both cancel buttons whatever the mode and leaves the result list visibility unchanged.
     */
    fun initSearchLayout() {
        btnCancel?.visibility = View.VISIBLE
        btnFromCancel?.visibility = View.VISIBLE
        llFragmentTabAndContent?.visibility = View.VISIBLE
        ivOverlay?.visibility = View.VISIBLE
    }

    fun hideSearchLayout() {
        llFragmentTabAndContent?.visibility = View.VISIBLE
        // The cast requires the host context to be a BaseActivity.
        Utility.hideSoftKeyboard(context!! as BaseActivity)
        // Clearing the text fires the text watchers, which call initSearchLayout and doSearch with
        // an empty string; hiding the overlay and cancel buttons after this point undoes what
        // initSearchLayout turns back on.
        etSearch?.setText("")
        etFrom?.setText("")
        rvSearchResult?.visibility = View.GONE
        // Emptying the adapter keeps stale results from showing the next time the list becomes
        // visible.
        if (rvSearchResult?.adapter != null) {
            (rvSearchResult?.adapter as MallSearchListAdapter).setData(arrayListOf())
            (rvSearchResult?.adapter as MallSearchListAdapter).notifyDataSetChanged()
        }
        ivOverlay?.visibility = View.GONE
        btnCancel?.visibility = View.GONE
        btnFromCancel?.visibility = View.GONE
    }

    fun startShopListFragment() {
        // Categories come from Configure for the current API language, the device id and the
        // "shop" type; replace leaves one child fragment in the container.
        val shopCats = Configure.getShopCats(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!), "shop")
        val fragment = MallNaviShopCategoryFragment.newInstance(shopCats)
        val navicationManager = childFragmentManager
        navicationManager.beginTransaction().replace(R.id.fl_sub_fragment_container, fragment).commit()
    }

    fun startDiningFragment() {
        // Same as the shop list but with the "dining" category type.
        val shopCats = Configure.getShopCats(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!), "dining")
        val fragment = MallNaviShopCategoryFragment.newInstance(shopCats)
        val navicationManager = childFragmentManager
        navicationManager.beginTransaction().replace(R.id.fl_sub_fragment_container, fragment).commit()
    }

    fun startFacilityFragment(bundle: Bundle) {
        val fragment = MallNaviFacilityCategoryFragment.newInstance(bundle)
        val navicationManager = childFragmentManager
        navicationManager.beginTransaction().replace(R.id.fl_sub_fragment_container, fragment).commit()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host is not a View.OnClickListener, the failed cast is caught and
        // activityClickCallback keeps its previous value.
        try {
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {

        }
    }
}
