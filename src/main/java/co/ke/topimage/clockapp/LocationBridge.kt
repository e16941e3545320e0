/*
 * Bridges a page's JavaScript call to a one-off high-accuracy location fix from the fused
 * provider, asking for fine location permission through the host activity if it is missing. Each
 * request runs on the UI thread and ends in exactly one script call back into the same WebView,
 * success or error, tagged with the caller's requestId.
 */
package co.ke.topimage.clockapp

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * JavaScript interface that lets the web app request the device's current location
 * directly from Android, then hands the result back to the WebView via an async callback.
 *
 * Usage from JS:
 *   window.AndroidLocation.requestLocation(requestId);
 *
 * Result is delivered as a call on `window.__androidLocationResult`, which the web
 * side defines and correlates by `requestId`.
 */
class LocationBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {
    /**
     * Created once per bridge and shared by every request it serves.
     */
    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(activity)

    /**
     * Methods exposed to JavaScript run off the main thread, so all the work below is posted to
     * the UI thread.
     */
    @JavascriptInterface
    fun requestLocation(requestId: String) {
        activity.runOnUiThread {
            val granted = ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                // If approved, this calls requestLocation again, which checks the permission again
                // and then goes on to the fix. If refused, it sends a permission_denied error.
                activity.requestLocationPermission { approved ->
                    if (approved) {
                        requestLocation(requestId)
                    } else {
                        sendError(requestId, "permission_denied")
                    }
                }
                return@runOnUiThread
            }

            // Nothing here cancels the token, so the 15-second duration below is what limits how
            // long a request can run.
            val tokenSource = CancellationTokenSource()
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(15_000L)
                .build()

            try {
                fusedClient.getCurrentLocation(request, tokenSource.token)
                    .addOnSuccessListener { location: Location? ->
                        if (location != null) {
                            sendSuccess(requestId, location.latitude, location.longitude, location.accuracy)
                        } else {
                            // A null location means no fix was obtained within the duration.
                            sendError(requestId, "no_fix")
                        }
                    }
                    .addOnFailureListener {
                        sendError(requestId, "location_failed")
                    }
            } catch (e: SecurityException) {
                sendError(requestId, "permission_denied")
            }
        }
    }

    /**
     * Numbers are joined in with Kotlin's default formatting. For example, id "a", 1.5, 2.25 and
     * 10.0 produce window.__androidLocationResult('a', true, 1.5, 2.25, 10.0) behind a guard that
     * skips the call if the page never defined the function.
     */
    private fun sendSuccess(requestId: String, lat: Double, lng: Double, accuracy: Float) {
        val js = "window.__androidLocationResult && window.__androidLocationResult('" +
            escape(requestId) + "', true, " + lat + ", " + lng + ", " + accuracy + ");"
        activity.runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    private fun sendError(requestId: String, reason: String) {
        // Errors use the same argument positions as success, with nulls for the three numbers and
        // the reason as a sixth string argument.
        val js = "window.__androidLocationResult && window.__androidLocationResult('" +
            escape(requestId) + "', false, null, null, null, '" + escape(reason) + "');"
        activity.runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped. For example, a'b becomes a\'b. In the
     * other order, the backslash added for the quote would be doubled too, giving a\\'b, which
     * closes the string early.
     */
    private fun escape(s: String): String = s.replace("\\", "\\\\").replace("'", "\\'")
}
