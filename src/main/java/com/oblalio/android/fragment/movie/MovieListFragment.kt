/*
 * Loads a movie list from an API and shows it in a two-column grid, or a no-result message when
 * there is nothing to show. onActivityCreated starts getData, which builds the request URL from
 * the current API language and the device UDID and runs a GeneralAsyncTask whose result goes to
 * getListCallback. On an OK response the callback hands the data to setupContent; otherwise it
 * shows the server error message, if there is one, in a dialog. Any running request is cancelled
 * before a new one starts and when the view is destroyed. The host activity, when it implements
 * View.OnClickListener, is given to the adapter as the click handler.
 */
package com.oblalio.android.fragment.movie

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblalio.android.AppConstants
import com.oblalio.android.Configure
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.adapter.recyclerview.MovieListAdapter
import com.oblalio.android.api.ApiResponseObject.GetMovieResponse
import com.oblalio.android.api.ConnectionMgr.GeneralAsyncTask
import com.oblalio.android.api.ConnectionMgr.OnGettingDataDone
import com.oblalio.android.base.BaseFragment

class MovieListFragment : BaseFragment() {

    /**
     * These view references stay null until connectViews runs, so every use goes through a safe
     * call.
     */
    var rvList: RecyclerView? = null
    var pb: ProgressBar? = null
    var tvNoResult: TextView? = null

    /**
     * This is set only when the host implements View.OnClickListener; otherwise it stays null and
     * null is passed to the adapter.
     */
    var activityClickCallback: View.OnClickListener? = null

    var getListTask: GeneralAsyncTask<GetMovieResponse>? = null
    var getListCallback: OnGettingDataDone<GetMovieResponse> = object : OnGettingDataDone<GetMovieResponse>() {

        override fun onSuccess(result: GetMovieResponse?) {
            // A null result or a non-OK status leaves the views unchanged. The dialog appears only
            // for a non-empty errorMsg, so a null result or a blank message fails silently.
            if (result == null || result.isStatusOK().not()) {
                if (result?.errorMsg != null && result.errorMsg?.length!! > 0)
                    AlertDialog.Builder(context).setMessage(result?.errorMsg).setPositiveButton(getString(R.string.button_ok)) { dialog, _ -> dialog.dismiss() }.setCancelable(true).show()
                return
            } else {
                setupContent(result)
            }
        }
    }

    override fun connectViews() {
        rvList = view?.findViewById(R.id.recyclerview)
        pb = view?.findViewById(R.id.pb)
        tvNoResult = view?.findViewById(R.id.tv_no_result)
    }

    private fun getData() {
        // Cancelling first means only the newest request can reach getListCallback.
        getListTask?.cancel(true)

        // context!! throws if the fragment is not attached, so this must run while it is.
        val apiUrl = Configure.getMovieListApi(AppConstants.getCurrAPILanguage(), PreferenceUtils.getUDID(context!!))

        getListTask = GeneralAsyncTask(apiUrl, null, GetMovieResponse::class.java, getListCallback)
        getListTask?.setProgressBar(pb)
        getListTask?.execute()
    }

    fun setupContent(result: GetMovieResponse) {
        // A missing data object, a null list or an empty list all take this branch. For example, a
        // movieList of size 0 shows tvNoResult and hides rvList.
        if (result.data == null || result.data.movieList == null || result.data.movieList.size == 0) {
            tvNoResult?.visibility = View.VISIBLE
            rvList?.visibility = View.GONE
            return
        } else {

            tvNoResult?.visibility = View.GONE
            rvList?.visibility = View.VISIBLE

            // Each call builds a new adapter, which replaces the previous list completely.
            val adapter = MovieListAdapter(context!!, result.data?.movieList, activityClickCallback)

            if (rvList != null)
                rvList?.layoutManager = GridLayoutManager(context!!, 2)

            rvList?.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host does not implement the listener, the cast throws, the exception is
            // swallowed, and the callback stays null.
            activityClickCallback = context as View.OnClickListener
        } catch (e: Exception) {
        }
    }

    override fun getLayoutID() = R.layout.fragment_movie_list

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        // This cancels the request tied to this view before it goes away, so a late result is not
        // handled after the views are released.
        getListTask?.cancel(true)
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The request starts once the activity is created, after the view exists.
        getData()
    }

    companion object {

        /**
         * A null bundle is replaced by an empty one, so arguments is never null for fragments
         * built here.
         */
        fun newInstance(b: Bundle?): MovieListFragment {
            val f = MovieListFragment()

            if (b == null) {
                f.arguments = Bundle()
            } else {
                f.arguments = b
            }

            return f
        }
    }
}
