/*
 * Base AsyncTask that shows an optional progress bar or dialog while work runs and hides them when
 * it finishes. Subclasses set the indicators before starting, since onPreExecute reads them only
 * once, and exec() runs the task on a shared cached pool.
 */
package com.oblalio.android.base

import android.app.ProgressDialog
import android.os.AsyncTask
import android.view.View
import android.widget.ProgressBar

import com.oblalio.android.Utility

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class BaseAsyncTask<Params:Any, Progress:Any, Result:Any>: AsyncTask<Params, Progress, Result>() {

    companion object {
        val TAG: String = "BaseAsyncTask"
        /**
         * Shared by all subclasses; a cached pool lets tasks run in parallel instead of in
         * AsyncTask's default serial queue.
         */
        val executor: ExecutorService = Executors.newCachedThreadPool()
    }

    protected var mProgressBar : ProgressBar? = null
    protected var mURL : String? = null

    protected var mProgressDialog : ProgressDialog? = null

    /**
     * Set by subclasses when the background work fails, for later inspection.
     */
    protected var exception: Exception? = null

    override fun onPreExecute() {
        super.onPreExecute()

        // Show the progress indicators
        mProgressBar?.let{
            it.visibility = View.VISIBLE
        }

        mProgressDialog?.let {
            it.setMessage("Loading...")
            it.setCanceledOnTouchOutside(false)
            it.show()
        }
    }

    override fun onPostExecute(result: Result?) {
        super.onPostExecute(result)
        Utility.Log(TAG, "onPostExecute")
        mProgressBar?.let {
            it.visibility = View.GONE
        }
        mProgressDialog?.dismiss()
    }

    public fun setProgressBar(pb : ProgressBar?){
        mProgressBar = pb
    }

    public fun setProgressDialog(dialog: ProgressDialog){
        this.mProgressDialog = dialog
    }

    public fun setURL(url: String){
        mURL = url
        Utility.Log("URL =" + mURL)
    }

    fun exec(){
        executeOnExecutor(executor, null)
    }

}
