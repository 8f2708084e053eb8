/*
 * Checks under Robolectric how ConnectionMgr.GeneralAsyncTask hands answers from the address
 * TestMall.start() returns to its callback. JSON is parsed into the asked type, error bodies are
 * still parsed, headers and form params are sent, a failed connection or an unparsable body gives
 * null, a plain body comes back as text when String is asked, and a cancelled task never calls
 * back. Every test but the last goes through run, which executes one task and blocks in
 * TestMall.waitFor until onSuccess has fired. setUp resets TestMall and sets the device id before
 * each test, so each one begins from the same state.
 */
package com.oblalio.android

import androidx.core.util.Pair
import com.oblalio.android.api.ApiRequestObject
import com.oblalio.android.api.ApiResponseObject
import com.oblalio.android.api.ConnectionMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Type
import java.net.ServerSocket

/**
 * The rules of ConnectionMgr.GeneralAsyncTask and NetworkManager that every screen rests on. A plain
 * Application: these rules need none of the app's start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiRulesTest {
    /**
     * Read once per test instance; the car plate params and setUDID both need this context.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var domain: String

    @Before
    fun setUp() {
        domain = TestMall.start()
        TestMall.reset()
        // The same id the tests put in their URLs, as in getParkingVacancyApi("en",
        // "rules-device"), so what one call stores for the device another call can read back.
        PreferenceUtils.setUDID(app, "rules-device")
    }

    /**
     * Builds a call under the app's configured domain, e.g. "no/such/call" becomes that domain
     * followed by "api/en/no/such/call".
     */
    private fun api(path: String) = Configure.getDomain() + "api/en/" + path

    /** Runs one task the app's way and returns what its callback got. */
    private fun <T> run(url: String, params: ApiRequestObject.BaseParams?, type: Type,
                        header: List<Pair<String, String>>? = null): T? {
        // done turns true only inside onSuccess, so waitFor returns only after the callback has
        // run; got keeps whatever the callback received, including null, which is how the failure
        // test sees a null result.
        var done = false
        var got: T? = null
        val task = ConnectionMgr.GeneralAsyncTask<T>(url, params, type, object : ConnectionMgr.OnGettingDataDone<T>() {
            override fun onSuccess(result: T?) { got = result; done = true }
        })
        // Set before execute so the task has it when it sends; the default null sends no extra
        // headers.
        task.header = header
        task.execute()
        TestMall.waitFor { done }
        return got
    }

    @Test
    fun getParsesTheJsonBodyIntoTheRequestedType() {
        val r = run<ApiResponseObject.CarparkVacancyResponse>(Configure.getParkingVacancyApi("en", "rules-device"), null,
            ApiResponseObject.CarparkVacancyResponse::class.java)!!
        assertTrue(r.isStatusOK)
        assertEquals(listOf("CTW1", "CTW2"), r.data.vacancyList.map { it.siteId })
    }

    @Test
    fun anErrorAnswerArrivesAsAFailedStatusWithItsMessage() {
        // a 200 answer naming an unknown id, and a 404 answer: both bodies reach the callback
        val unknown = run<ApiResponseObject.PromotionDetailResponse>(Configure.getPromoDetailApi("en", "rules-device", "999"), null,
            ApiResponseObject.PromotionDetailResponse::class.java)!!
        assertFalse(unknown.isStatusOK)
        assertEquals("This promotion has ended.", unknown.errorMsg)
        // A path the server does not know: its error body must still parse into BaseResponseObj
        // with a non-empty message.
        val notFound = run<ApiResponseObject.BaseResponseObj>(api("no/such/call"), null, ApiResponseObject.BaseResponseObj::class.java)!!
        assertFalse(notFound.isStatusOK)
        assertTrue(notFound.errorMsg.isNotEmpty())
    }

    @Test
    fun getWithHeaderSendsTheHeaders() {
        val url = Configure.getSPlusMemberInfoApi()
        val member = run<ApiResponseObject.SPlusMemberInfo>(url, null, ApiResponseObject.SPlusMemberInfo::class.java,
            listOf(Pair("Authorization", "bearer splus-token-1")))!!
        assertEquals("M0001", member.userId)
        // without the header the partner refuses, and the refusal still parses: no member
        val refused = run<ApiResponseObject.SPlusMemberInfo>(url, null, ApiResponseObject.SPlusMemberInfo::class.java)!!
        assertNull(refused.userId)
    }

    @Test
    fun paramsArePostedAsAFormAndNullValuesLeftOut() {
        val set = run<ApiResponseObject.ParkingSetCarPlateResponse>(Configure.setCarPlateApi("en"),
            ApiRequestObject.CarPlateParams(app, "ab 12"), ApiResponseObject.ParkingSetCarPlateResponse::class.java)!!
        assertTrue(set.isStatusOK)
        val read = run<ApiResponseObject.ParkingGetCarPlateResponse>(Configure.getCarPlateApi("en", "rules-device"), null,
            ApiResponseObject.ParkingGetCarPlateResponse::class.java)!!
        // The plate posted as "ab 12" is read back as "AB 12".
        assertEquals("AB 12", read.data.carPlate)

        // a null plate is not sent at all, so the server sees no plate
        val noPlate = run<ApiResponseObject.ParkingSetCarPlateResponse>(Configure.setCarPlateApi("en"),
            ApiRequestObject.CarPlateParams(app, null), ApiResponseObject.ParkingSetCarPlateResponse::class.java)!!
        assertFalse(noPlate.isStatusOK)
    }

    @Test
    fun aFailureOrAnUnparsableBodyGivesNull() {
        // ServerSocket(0) binds a free port and use closes it again, so the request goes to a port
        // where nothing should be listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(run<ApiResponseObject.BaseResponseObj>("http://127.0.0.1:$closedPort/api/en/landing/info", null,
            ApiResponseObject.BaseResponseObj::class.java))
        // an HTML page is no JSON for a response class
        assertNull(run<ApiResponseObject.BaseResponseObj>(domain + "webview/en/aboutUs", null, ApiResponseObject.BaseResponseObj::class.java))
    }

    @Test
    fun aPlainBodyComesBackAsItIsWhenStringIsAsked() {
        val page = run<String>(domain + "webview/en/aboutUs", null, String::class.java)!!
        assertTrue(page.startsWith("<html>"))
        assertTrue(page.contains("About Oblalio Walk"))
    }

    @Test
    fun aCancelledTaskNeverCallsBack() {
        // This test runs its task directly instead of through run, because run would wait for a
        // callback that must never come.
        var called = false
        val task = ConnectionMgr.GeneralAsyncTask(api("landing/info?uuid=rules-device"), null,
            ApiResponseObject.LandingInfoData::class.java, object : ConnectionMgr.OnGettingDataDone<ApiResponseObject.LandingInfoData>() {
                override fun onSuccess(result: ApiResponseObject.LandingInfoData?) { called = true }
            })
        task.execute()
        // Cancelled straight after execute; the wait below ends on the task's status, not on a
        // callback, and called must still be false once it has finished.
        task.cancel(true)
        TestMall.waitFor { task.status == android.os.AsyncTask.Status.FINISHED }
        assertFalse(called)
    }
}
