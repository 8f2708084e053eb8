/*
 * Shows a rewards membership screen that either asks the user to log in through an external
 * rewards app or shows the member's points, ID, name, expiry date and QR code. On creation it
 * looks for a token first in the shared companion object and then in stored preferences; with a
 * token it fetches member info, and without one it shows the login view. Login sends an encrypted
 * callback URL to the external app, which comes back to this activity through a "sreward" link.
 * That link's decrypted payload is parsed, stored and used to fetch member info. The result of the
 * member info request decides between the logged-in view and the login view.
 */
package com.oblalio.android.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import com.oblalio.android.Configure
import com.oblalio.android.Crypto
import com.oblalio.android.LocaleHelper
import com.oblalio.android.PreferenceUtils
import com.oblalio.android.R
import com.oblalio.android.Utility
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import com.oblalio.android.encodeAsBitmap
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale

class SPlusActivity : AppCompatActivity() {

    var rlContainer: RelativeLayout? = null
    var viewLogIn: View? = null
    var viewLoggedIn: View? = null
    var tvLogout: TextView? = null
    var pb: ProgressBar? = null

    /**
     * Kept so onDestroy can cancel a request that is still running; each new fetch replaces the
     * reference, so only the latest task is cancelled.
     */
    var getMemberInfoTask: ConnectionMgr.GeneralAsyncTask<ApiResponseObject.SPlusMemberInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_splus)
        connectViews()

        // splusObj lives in the companion object, so a token set by an earlier instance in the
        // same process is used before the stored preference; an empty stored token leads to the
        // login view.
        splusObj?.run {
            getMemberInfo(token)
        } ?: run {
            if(!TextUtils.isEmpty(PreferenceUtils.getSPlusToken(this))) {
                getMemberInfo(PreferenceUtils.getSPlusToken(this))
            } else {
                setupLoginView()
            }
        }
        // A callback link that starts this activity afresh arrives here, not in onNewIntent.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    fun connectViews() {
        pb = findViewById(R.id.pb)
        rlContainer = findViewById(R.id.rl_splus_container)
        viewLoggedIn = findViewById(R.id.view_splus_logged_in)
        viewLogIn = findViewById(R.id.view_splus_login)
        tvLogout = findViewById(R.id.tv_splus_logout)
        // Logout clears both the in-memory object and the stored token (set to empty), so the next
        // onCreate falls through to the login view.
        tvLogout?.setOnClickListener {
            splusObj = null
            setupLoginView()
            PreferenceUtils.setSPlusToken(this, "")

        }

        // dismiss
        findViewById<ConstraintLayout>(R.id.splus_layout).setOnClickListener {
            finish()
        }
    }

    fun showLoggedInView(info: ApiResponseObject.SPlusMemberInfo) {
        viewLogIn?.visibility = View.GONE
        viewLoggedIn?.visibility = View.VISIBLE
        tvLogout?.visibility = View.VISIBLE

        // Every lookup uses safe calls, so a layout without one of these views just skips that
        // field.
        viewLoggedIn?.findViewById<TextView>(R.id.tv_splus_point)?.run {
            text = getString(R.string.splus_point, info.pointInfo.totalValidPoint)
        }

        viewLoggedIn?.findViewById<TextView>(R.id.tv_splus_memberid)?.run {
            text = getString(R.string.splus_memberid, info.userQRCode)
        }

        viewLoggedIn?.findViewById<TextView>(R.id.tv_splus_name)?.run {
            text = info.displayName
        }


        // Expiry is shown only when at least one bucket exists, and it uses the first bucket's
        // date converted from "yyyyMMdd HH:mm:ss" to "dd MM yyyy".
        viewLoggedIn?.findViewById<TextView>(R.id.tv_splus_expiry_date)?.takeIf { info.pointInfo.buckets.isNotEmpty() }?.run {
            text = getString(R.string.expiry_date) + " " +
                    Utility.convertDateFormat1To2(info.pointInfo.buckets.first().expirationDate, "yyyyMMdd HH:mm:ss", "dd MM yyyy", Locale.ENGLISH)
        }

        // The QR image encodes the same userQRCode value that is shown as the member ID.
        viewLoggedIn?.findViewById<ImageView>(R.id.iv_splus_qrcode)?.setImageBitmap(encodeAsBitmap(info.userQRCode))

        viewLoggedIn?.findViewById<TextView>(R.id.tv_splus_open_reward)?.run {
            this.text = Html.fromHtml(getString(R.string.open_splus_reward))
            setOnClickListener {
                // If the rewards app can't be opened, the catch falls back to its web store page.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("sinorewards://")))
                } catch (e: Exception) {
                    e.printStackTrace()
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mis.sinorewards")))
                }
            }
        }
    }

    fun setupLoginView() {
        viewLogIn?.visibility = View.VISIBLE
        viewLoggedIn?.visibility = View.GONE
        tvLogout?.visibility = View.GONE

        // setOnClickListener replaces any earlier listener, so calling this again does not stack
        // handlers.
        findViewById<TextView>(R.id.tv_splus_login)?.run {
            setOnClickListener {
                callSPlusLogin()
            }
        }
    }


    /**
     * Builds a JSON payload whose callbackUrl uses this app's scheme with host "sreward", the host
     * that handleIntent acts on.
     */
    fun callSPlusLogin() {
        try {
            var jsonObj = JSONObject()
            jsonObj.put(
                "callbackUrl",
                "${resources.getString(R.string.scheme_name)}://sreward"
            )
            var jsonString = jsonObj.toString()
            jsonString = jsonString.replace("\\", "")
            var result = Crypto.encrypt(jsonString, Crypto.AESKEY)
            // URL-encoding keeps characters in the ciphertext that are reserved in URLs intact
            // inside the secret query parameter.
            result = URLEncoder.encode(result, "UTF-8")
            Utility.Error("Encrypt", "result=$result")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("sinorewards://getMemberInfo?secret=$result")))

        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mis.sinorewards")))
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mis.sinorewards")))
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Expects JSON with accessToken, memberId and point. optString returns "" for a missing key,
     * so a missing point makes toInt throw; the catch below handles that and nothing is saved.
     */
    fun setupLoggedInView(jsonString: String) {
        try {
            val jsonObj = JSONObject(jsonString)

            splusObj = SPlusObject(
                token = jsonObj.optString("accessToken"),
                memberId = jsonObj.optString("memberId"),
                point = jsonObj.optString("point").toInt()
            )

            // The token is stored before fetching so a later launch can restore the session from
            // preferences.
            splusObj?.run {
                PreferenceUtils.setSPlusToken(this@SPlusActivity, token)
                getMemberInfo(token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Acts only on data URIs whose host is "sreward" and ignores all others; it is called from
     * both onCreate and onNewIntent.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.data?.run {
            if(host != null) {
                when(host) {
                    "sreward" -> {
                        // A null or empty decrypt result fails the isEmpty check, so no login
                        // state is set.
                        var result = Crypto.decrypt(getQueryParameter("secret"), Crypto.AESKEY)
                        Utility.Error("result", "result received")
                        if(!TextUtils.isEmpty(result)) {
                            setupLoggedInView(result!!)
                        }
                    }
                }
            }
        }
    }

    private fun getMemberInfo(token: String) {
        // The request carries the token as a bearer Authorization header, and the task drives the
        // progress bar while it runs.
        getMemberInfoTask = ConnectionMgr.GeneralAsyncTask(Configure.getSPlusMemberInfoApi(), null, ApiResponseObject.SPlusMemberInfo::class.java,
            object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.SPlusMemberInfo>() {

                override fun onSuccess(result: ApiResponseObject.SPlusMemberInfo?) {
                    result?.run {
                        // A null response or one without a userId is treated as not logged in and
                        // shows the login view.
                        if(userId != null) {
                            showLoggedInView(result)
                        } else {
                            setupLoginView()
                        }
                    } ?: run {
                        setupLoginView()
                    }
                }

            })
        getMemberInfoTask?.header = arrayListOf(Pair("Authorization", "bearer $token"))
        getMemberInfoTask?.setProgressBar(pb)
        getMemberInfoTask?.execute()
    }

    override fun onDestroy() {
        getMemberInfoTask?.cancel(true)
        super.onDestroy()
    }

    data class SPlusObject(
        val token: String,
        val memberId: String,
        val point: Int
    )


    /**
     * Shared by every instance for the life of the process; only logout clears it.
     */
    companion object {
        var splusObj: SPlusObject? = null
    }

    /**
     * Wraps the base context through LocaleHelper so resources resolve in the locale it sets.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(base))
        Log.e("Base", "attachBaseContext")
    }
}
