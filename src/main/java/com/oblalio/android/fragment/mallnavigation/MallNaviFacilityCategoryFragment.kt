/*
 * Shows mall facility categories as groups of an expandable list, with each category's facilities
 * as its children, and can open one category named in the arguments. In onActivityCreated the
 * parent fragment is taken as the click listener, and the shared data manager converts its
 * facility nodes. initContent then fills the categories and their sorted children, and
 * setupContent builds the adapter from them.
 */
package com.oblalio.android.fragment.mallnavigation

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ExpandableListView
import android.widget.ProgressBar
import com.oblalio.android.R
import com.oblalio.android.adapter.expAdapter.FacilityExpListAdapter
import com.oblalio.android.base.BaseFragment
import com.oblalio.android.mallNavi.MallFacilityDataObj
import com.oblalio.android.mallNavi.MallNavigationDataManager
import java.util.ArrayList
import java.util.Hashtable

class MallNaviFacilityCategoryFragment : BaseFragment() {
    var listView: ExpandableListView? = null
    var pb: ProgressBar? = null
    var dataSetCat = ArrayList<MallFacilityDataObj>()
    /**
     * Children are keyed by the category object itself, so a repeated initContent replaces each
     * category's list.
     */
    var dataSetChild = Hashtable<MallFacilityDataObj, List<MallFacilityDataObj>>()
    var expAdapter: FacilityExpListAdapter? = null
    var activityClickCallback: View.OnClickListener? = null


    override fun getLayoutID(): Int {
        return R.layout.fragment_expandable_listview
    }

    override fun connectViews() {
        listView = view?.findViewById(R.id.expandable_listview)
        pb = view?.findViewById(R.id.pb)
    }


    fun setupContent() {
        // With no categories the list is hidden and no adapter is created.
        if (dataSetCat.size == 0) {
            listView?.visibility = View.GONE
            return
        } else {
            listView?.visibility = View.VISIBLE
        }

        expAdapter = FacilityExpListAdapter(context!!, dataSetCat, dataSetChild, activityClickCallback)
        listView?.setAdapter(expAdapter)
        expAdapter?.notifyDataSetChanged()

        /* expand */
        if (arguments != null) {
            if (arguments!!.containsKey("bundle_facility_cat_id")) {
                var catid = arguments!!.getString("bundle_facility_cat_id")

                for (index in 0 until dataSetCat.size) {
                    // The id match ignores case, and every matching index schedules its own expand
                    // after 1000 ms, followed by a 100 ms scroll to that group.
                    if (catid.equals(dataSetCat.get(index).facilityid, ignoreCase = true)) {
                        // expand and scroll to the requested category after a delay
                        val handler = Handler()
                        handler.postDelayed({
                            listView?.expandGroup(index)
                            listView?.smoothScrollToPositionFromTop(index, 0, 100)
                        }, 1000)
                    }
                }
                // Removing the key makes the requested expansion happen only once for these
                // arguments.
                arguments?.remove("bundle_facility_cat_id")
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        try {
            // If the parent fragment is missing or is not an OnClickListener, the cast throws, and
            // the adapter receives a null callback.
            activityClickCallback = parentFragment as View.OnClickListener
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        MallNavigationDataManager.getInstance().convertFacilityNodeToMallFacilityData()
        initContent()
    }

    fun initContent() {
        if (dataSetCat.size == 0) {
            // Categories are loaded only while the list is empty, but children are rebuilt on
            // every call.
            MallNavigationDataManager.getInstance().mapFacilityCategory.keys.forEach {
                dataSetCat.add(MallNavigationDataManager.getInstance().mapFacilityCategory.get(it)!!)
            }
            dataSetCat.sort()
        }

        dataSetCat.forEach {
            var listChild = MallNavigationDataManager.getInstance().mapFacilityNodeByFacilityID.get(it.facilityid)
            var list = ArrayList<MallFacilityDataObj>()
            // Throws if a category id has no entry in mapFacilityNodeByFacilityID.
            list.addAll(listChild!!)
            list.sort()
            dataSetChild.put(it, list)
        }

        setupContent()
    }

    companion object {

        /**
         * The bundle may carry bundle_facility_cat_id to pick the group to open.
         */
        fun newInstance(b: Bundle): MallNaviFacilityCategoryFragment {
            var fragment = MallNaviFacilityCategoryFragment()
            fragment.arguments = b
            return fragment
        }
    }

}
