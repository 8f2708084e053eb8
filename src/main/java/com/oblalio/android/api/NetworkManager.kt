/*
 * Wraps a shared OkHttpClient in blocking helpers that send a request and return the response body
 * as text, or null when there is none. The form and JSON variants build a RequestBody and funnel
 * into the private POST helper, while the URL-only and header variants build a request without a
 * body. Every call blocks on execute(), so these belong off the main thread, as ConnectionMgr runs
 * them.
 */
package com.oblalio.android.api

import androidx.core.util.Pair

import com.oblalio.android.Utility

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class NetworkManager{
    companion object {
        internal val TAG = "NetworkManager"
        /**
         * One client serves all calls, so they share its connection pool; replacing it affects
         * every later request.
         */
        internal var client: OkHttpClient = OkHttpClient()

        fun postToOkHttpClient(url: String): String? {
            Utility.Log(TAG, "postToOkHttpClient without params=$url")
            // No method is set, so OkHttp sends a GET.
            val request = Request.Builder()
                    .url(url)
                    .build()
            val response = client.newCall(request).execute()
            // string() reads the whole body into memory and can throw IOException, which
            // propagates to the caller.
            val serverResult: String? = response.body()?.string()
            Utility.Log(TAG, "postToOkHttpClient without params, result=$serverResult")
            return serverResult
        }

        fun postToOkHttpClientWithHeader(url: String, headers : List<Pair<String, String>>): String? {
            Utility.Log(TAG, "postToOkHttpClient without params=$url")
            val request = Request.Builder().let { builder ->
                builder.url(url)
                // An empty list yields a request identical to the URL-only variant.
                if(headers.size > 0){
                    for(pair in headers){
                        builder.addHeader(pair.first, pair.second)
                    }
                }
                builder
            }.build()
            val response = client.newCall(request).execute()
            val serverResult: String? = response.body()?.string()
            Utility.Log(TAG, "postToOkHttpClient without params, result=$serverResult")
            return serverResult
        }

        fun postToOkHttpClient(url: String, post_params : List<Pair<String, String>>?) : String? {

            val formBuider = FormBody.Builder()
            post_params ?.let {
                val count = post_params.size
                for (i in 0 until count) {
                    Utility.Log(TAG, "post_param=" + post_params[i].first + ",value=" + post_params[i].second)
                    // Entries with a null value are skipped, so the form holds only the non-null
                    // pairs; e.g. [(a,1),(b,null)] sends just a=1.
                    if(post_params[i].second != null) {
                        formBuider.add(post_params[i].first, post_params[i].second)
                    }
                }
            }

            val formData = formBuider.build()

            return postToOkHttpClient(url, formData)
        }

        /**
         * Sends the string as-is with a JSON content type; it is not validated.
         */
        fun postToOkHttpClient(url: String, json: String): String? {
            val JSON = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(JSON, json)
            Utility.Log(TAG, "post_param=$json")

            return postToOkHttpClient(url, body)
        }

        private fun postToOkHttpClient(url: String, body: RequestBody): String? {
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
            val response: Response? = client.newCall(request).execute()
            val serverResult: String? = response?.body()?.string()
            Utility.Log(TAG, "okHttpClient url=$url")
            Utility.Log(TAG, "okHttpClient result= $serverResult")
            return serverResult
        }
    }
}
