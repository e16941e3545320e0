/*
 * Robolectric tests for MainActivity's WebView shell. They check that it loads the portal with
 * JavaScript, DOM storage, geolocation and the AndroidLocation bridge; that it shows and clears
 * the error view; that it reloads on pull and handles back; that it sends non-portal links and
 * downloads to other apps; and that it answers the page's location requests. Each test builds the
 * activity through start(), then drives the shadow clients, the bridge or the permission result
 * directly. It then reads what the shadow recorded, such as the last loaded URL or the last
 * evaluated script.
 */
package co.ke.topimage.clockapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Tasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings

/** Starts MainActivity as the launcher does; Robolectric's shadows stand in for the WebView engine. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The exact URL, trailing slash included, that the activity must load and that retry must load
     * again.
     */
    private val portal = "https://portal.example/"
    /**
     * Holds the static mock set by playServicesAnswer. It stays null in tests that don't call it,
     * so those tests reach the real LocationServices.
     */
    private var playServices: MockedStatic<LocationServices>? = null

    @After
    fun closePlayServices() {
        // A static mock stays registered on its thread until it is closed, so leaving it open
        // would disturb the next test that mocks LocationServices.
        playServices?.close()
    }

    /**
     * setup() drives the activity through create, start and resume, so the WebView is configured
     * and the portal load is requested before a test touches it.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun webView(activity: MainActivity): WebView = view(activity, R.id.webView)

    /**
     * The !! makes a missing view fail the test at once, at the lookup, and not later as a null
     * error.
     */
    private fun <T : View> view(activity: MainActivity, id: Int): T = activity.findViewById<T>(id)!!

    /**
     * Only url and isForMainFrame are stubbed; the mock's other getters return Mockito defaults.
     */
    private fun request(url: String, mainFrame: Boolean = true): WebResourceRequest {
        val request = Mockito.mock(WebResourceRequest::class.java)
        Mockito.`when`(request.url).thenReturn(Uri.parse(url))
        // Passing mainFrame = false marks a subresource, such as an image, whose error must leave
        // the error screen hidden.
        Mockito.`when`(request.isForMainFrame).thenReturn(mainFrame)
        return request
    }

    /** Stands in for the Play services app: the fused client answers with [location]. */
    private fun playServicesAnswer(location: Location?) {
        val client = Mockito.mock(FusedLocationProviderClient::class.java)
        // Any request and any token get the same already-completed task, so the result needs no
        // other thread and is ready after the looper idles.
        Mockito.`when`(client.getCurrentLocation(
            Mockito.any(CurrentLocationRequest::class.java), Mockito.any(CancellationToken::class.java)
        )).thenReturn(Tasks.forResult(location))
        // Only getFusedLocationProviderClient with an Activity is stubbed, and it returns the
        // mocked client above.
        playServices = Mockito.mockStatic(LocationServices::class.java).also {
            it.`when`<FusedLocationProviderClient> {
                LocationServices.getFusedLocationProviderClient(Mockito.any(android.app.Activity::class.java))
            }.thenReturn(client)
        }
    }

    /** Answers the runtime location prompt that the activity has opened. */
    private fun answerLocationPrompt(activity: MainActivity, grant: Boolean) {
        // lastRequestedPermission is the prompt the activity opened; the assertion checks that its
        // first permission is fine location.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        // Granting in the shadow application as well means later permission checks inside the
        // activity agree with the result delivered below.
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result is delivered with the request's own code, so the activity's handler
        // recognises it as the answer to its prompt.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    /**
     * Calls the bridge object registered under "AndroidLocation", as page JavaScript would.
     */
    private fun requestLocation(activity: MainActivity, id: String) {
        (shadowOf(webView(activity)).getJavascriptInterface("AndroidLocation") as LocationBridge).requestLocation(id)
        // Drains the main looper so work the bridge posted has run before the test looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The activity answers the page by evaluating a script; the value is null until it has done
     * so.
     */
    private fun pageResult(activity: MainActivity) = shadowOf(webView(activity)).lastEvaluatedJavascript

    @Test
    fun startOpensThePortalWithJavaScriptStorageGeolocationAndTheBridge() {
        val webView = webView(start())
        val shadow = shadowOf(webView)
        assertEquals(portal, shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue((webView.settings as RoboWebSettings).geolocationEnabled)
        // The app's marker is appended to the default user agent with a leading space.
        assertTrue(webView.settings.userAgentString.endsWith(" TIAClockApp/1.0"))
        assertTrue(shadow.getJavascriptInterface("AndroidLocation") is LocationBridge)
    }

    @Test
    fun pageOutcomeShowsOrHidesTheErrorViewAndRetryLoadsThePortalAgain() {
        val activity = start()
        val webView = webView(activity)
        val client = shadowOf(webView).webViewClient
        val error = Mockito.mock(WebResourceError::class.java)
        val errorView = view<View>(activity, R.id.errorView)
        val swipe = view<SwipeRefreshLayout>(activity, R.id.swipeRefresh)

        // An error on a subresource leaves the error view hidden.
        client.onReceivedError(webView, request("https://portal.example/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, errorView.visibility)
        client.onReceivedError(webView, request(portal), error)
        assertEquals(View.VISIBLE, errorView.visibility)
        // While the error view shows, the pull-to-refresh layout with the page is hidden.
        assertEquals(View.GONE, swipe.visibility)

        // The failed load finishes too, and the retry screen stays until a load succeeds.
        swipe.isRefreshing = true
        // This finish follows the failed load, so it stops the spinner but keeps the error view.
        client.onPageFinished(webView, portal)
        assertFalse(swipe.isRefreshing)
        assertEquals(View.VISIBLE, errorView.visibility)
        // A second finish with no error in between counts as a successful load and brings the page
        // back.
        client.onPageFinished(webView, portal)
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(View.VISIBLE, swipe.visibility)

        client.onReceivedError(webView, request(portal), error)
        // Loading about:blank first means the final URL check proves that retry loaded the portal,
        // not that an earlier URL lingered.
        webView.loadUrl("about:blank")
        view<View>(activity, R.id.retryButton).performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(portal, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pullingThePageDownReloadsIt() {
        val activity = start()
        val swipe = view<SwipeRefreshLayout>(activity, R.id.swipeRefresh)
        // All events share one down time, so the layout reads them as a single gesture.
        val t = SystemClock.uptimeMillis()
        // The small first move takes the touch past the slop, so the long move to y 2000 at x 100
        // counts as a pull far enough to arm a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f,
                MotionEvent.ACTION_MOVE to 2000f, MotionEvent.ACTION_UP to 2000f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // The spinner's animation, which calls the listener at its end, runs only on a drawn
        // frame, so the listener that the pull has armed is called here.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The listener reloads the page exactly once.
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
    }

    @Test
    fun backGoesBackInThePageThenLeavesTheApp() {
        val activity = start()
        val shadow = shadowOf(webView(activity))
        // With history, back goes back inside the WebView and the activity stays open.
        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The count stays at 1: with no history, back does not call goBack and finishes the
        // activity.
        assertEquals(1, shadow.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherHostsAndDownloadsOpenOutsideWhilePortalLinksStay() {
        val activity = start()
        val webView = webView(activity)
        val client = shadowOf(webView).webViewClient
        val app = shadowOf(activity)

        // A link on the portal's host returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/shifts")))
        assertNull(app.nextStartedActivity)

        // A link on another host returns true and is handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/x")))
        var opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://maps.example/x", opened.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+254700000000")))
        assertEquals("tel:+254700000000", app.nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://shift/#Intent;scheme=roster;package=example.roster;end")))
        opened = app.nextStartedActivity
        assertEquals("roster://shift/", opened.dataString)
        assertEquals("example.roster", opened.`package`)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        // With no app for the link, the page stays and the app does not crash.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:hr@portal.example")))
        // Turns activity resolution checks back off, so later startActivity calls are recorded
        // again without a match.
        shadowOf(activity.application).checkActivities(false)

        // The download listener gets empty user agent, content disposition and length 0, and still
        // opens the URL with ACTION_VIEW.
        shadowOf(webView).downloadListener.onDownloadStart("https://portal.example/slip.pdf", "", "", "application/pdf", 0)
        opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://portal.example/slip.pdf", opened.dataString)
    }

    @Test
    fun locationRequestAsksForThePermissionThenSendsTheFix() {
        // These values format exactly, so the script shows -1.5, 36.75 and 12.0; the float
        // accuracy prints with one decimal.
        playServicesAnswer(Location("fused").apply { latitude = -1.5; longitude = 36.75; accuracy = 12f })
        val activity = start()
        requestLocation(activity, "r1")
        answerLocationPrompt(activity, grant = true)
        // Runs the listener on the completed location task, which then evaluates the result
        // script.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "window.__androidLocationResult && window.__androidLocationResult('r1', true, -1.5, 36.75, 12.0);",
            pageResult(activity)
        )
    }

    @Test
    fun refusedPermissionIsReportedWithTheIdEscaped() {
        val activity = start()
        // The apostrophe in the id must reach the page backslash-escaped inside its single-quoted
        // JavaScript string; in Kotlin, "\\'" is a backslash followed by a quote.
        requestLocation(activity, "it's")
        answerLocationPrompt(activity, grant = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "window.__androidLocationResult && window.__androidLocationResult('it\\'s', false, null, null, null, 'permission_denied');",
            pageResult(activity)
        )
    }

    @Test
    fun noFixIsReported() {
        playServicesAnswer(null)
        val activity = start()
        // Granting before the request means no prompt opens, and the request goes straight to the
        // client, whose null answer is reported as 'no_fix'.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        requestLocation(activity, "r2")
        // No extra idle is needed here: the task is already complete, and requestLocation has
        // already drained the looper.
        assertTrue(pageResult(activity).endsWith("('r2', false, null, null, null, 'no_fix');"))
    }

    @Test
    fun withoutPlayServicesTheRequestFails() {
        // Without playServicesAnswer, the real LocationServices is used, and the test expects that
        // client to fail and the failure to be reported as 'location_failed'.
        val activity = start()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        requestLocation(activity, "r3")
        // Play services answers on its own thread; wait a bounded time for the result.
        var tries = 0
        // The loop gives up after 100 tries of 50 ms, about 5 seconds; the assertion after it then
        // fails on a null result.
        while (pageResult(activity) == null && tries++ < 100) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(pageResult(activity).endsWith("('r3', false, null, null, null, 'location_failed');"))
    }

    @Test
    fun pageGeolocationPromptGetsTheRuntimePermissionAnswer() {
        val activity = start()
        val callback = Mockito.mock(GeolocationPermissions.Callback::class.java)
        shadowOf(webView(activity)).webChromeClient.onGeolocationPermissionsShowPrompt(portal, callback)
        // The page's prompt gets no answer until the runtime permission result arrives.
        Mockito.verifyNoInteractions(callback)
        answerLocationPrompt(activity, grant = true)
        // The arguments are the origin, allow = true and retain = false, so the WebView does not
        // remember the grant.
        Mockito.verify(callback).invoke(portal, true, false)
    }
}
