/*
 * Fetches a URL on a background thread and parses the response body with Gson into the caller's
 * Type. GeneralAsyncTask chooses a NetworkManager call, stores any failure in the inherited
 * exception field, and passes the result, which is null on failure, to the callback on the main
 * thread.
 */
package com.oblalio.android.api

import androidx.core.util.Pair

import com.google.gson.Gson
import com.oblalio.android.base.BaseAsyncTask

import java.lang.reflect.Type

class ConnectionMgr {

    abstract class OnGettingDataDone<T>() {
        abstract fun onSuccess(result : T?)
    }

    class GeneralAsyncTask<T>(var url : String, var paramObj : ApiRequestObject.BaseParams?,
                                    var type: Type, var callback : OnGettingDataDone<in T>?) : BaseAsyncTask<Void, Void, T & Any>() {

        /**
         * Sent as request headers, but only when paramObj is null; set it before execute() so the
         * background step sees it.
         */
        public var header : List<Pair<String, String>>? = null

        override fun doInBackground(vararg para:Void?) : T? {
            var result : T?

            var jsonString: String? = null

            try {
                // With params, a form POST is sent; without them, a request with no body is sent,
                // with or without headers.
                if (paramObj == null) {
                    header?.let { header ->
                        jsonString = NetworkManager.postToOkHttpClientWithHeader(url, header)
                    } ?: run {
                        jsonString = NetworkManager.postToOkHttpClient(url)
                    }

                } else {
                    jsonString = NetworkManager.postToOkHttpClient(url, paramObj?.getParams())
                }
            }catch (e:Exception){
                exception = e
                return null
            }

            if(jsonString != null) {
                try {
                    val gson = Gson()
                    result = gson.fromJson(jsonString, type)
                    return result
                }catch (e: Exception){
                    // A plain string response is returned as-is when String was requested
                    try {
                        // If parsing fails and String was requested, the raw text is returned
                        // instead of null.
                        if (type == String::class.java && jsonString != null) {
                            return jsonString as T
                        }
                    }catch (e1: Exception){
                    }
                    exception = e
                }
            }
            return null
        }

        override fun onPostExecute(result: T?) {
            super.onPostExecute(result)

            // Called with null both on failure and on an empty body, so callers can't tell the two
            // apart from the argument alone.
            callback?.onSuccess(result)
        }

        fun execute(){
            executeOnExecutor(executor, null)
        }
    }
}
