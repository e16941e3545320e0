/*
 * Hosts a single WebView that loads one portal, exposes a location bridge to it, opens links to
 * any other host in outside apps, and switches between the page and an error view depending on
 * whether the main frame loaded. The activity also owns the fine-location permission flow.
 * requestLocationPermission stores one waiting callback, and the launcher result delivers it and
 * clears it. Both the bridge and the WebView's own geolocation prompts use this path. A settings
 * dialog built in code reads and saves reminder choices through ReminderManager, starting
 * notification and exact-alarm permission requests first where the OS version calls for them.
 */
package co.ke.topimage.clockapp

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import co.ke.topimage.clockapp.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Only one waiting caller is kept. A request made while another is pending overwrites it, and
     * the launcher result goes to the latest caller.
     */
    private var pendingPermissionCallback: ((Boolean) -> Unit)? = null
    private val baseUrl = "https://portal.example/"
    /**
     * Compared with the link host by exact equality, so subdomains count as outside hosts.
     */
    private val allowedHost = "portal.example"
    /** Set when the page itself fails to load, so the onPageFinished that follows keeps the error view. */
    private var mainFrameFailed = false

    /**
     * Registered during construction, since result launchers must be registered before the
     * activity starts.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingPermissionCallback?.invoke(granted)
        // Cleared so a later result cannot reach an earlier caller.
        pendingPermissionCallback = null
    }

    /**
     * The answer is ignored. Saving reminders does not wait for it or depend on it.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    fun requestLocationPermission(onResult: (Boolean) -> Unit) {
        val alreadyGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // When already granted, the callback runs right away on the caller's thread and no prompt
        // is shown.
        if (alreadyGranted) {
            onResult(true)
            return
        }
        pendingPermissionCallback = onResult
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWebView()
        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }
        binding.retryButton.setOnClickListener { loadApp() }
        binding.reminderSettingsButton.setOnClickListener { showReminderSettingsDialog() }

        // Back first walks the WebView's history. At its start, this callback disables itself and
        // re-dispatches, so the default back behaviour runs.
        onBackPressedDispatcher.addCallback(this) {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }

        // Every onCreate, including a recreation, loads the base URL again.
        loadApp()
    }

    private fun setupWebView() {
        binding.webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setGeolocationEnabled(true)
                cacheMode = WebSettings.LOAD_DEFAULT
                // Appends an app marker to the WebView's existing user agent rather than replacing
                // it.
                userAgentString = "$userAgentString TIAClockApp/1.0"
            }

            // Attached before any page loads, under the name the page calls as
            // window.AndroidLocation.
            addJavascriptInterface(LocationBridge(this@MainActivity, this), "AndroidLocation")

            setDownloadListener { url, _, _, _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String,
                    callback: GeolocationPermissions.Callback
                ) {
                    // The false third argument means WebView does not retain the decision, so it
                    // asks again on the next prompt.
                    requestLocationPermission { granted ->
                        callback.invoke(origin, granted, false)
                    }
                }
            }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // tel:, mailto: and intent: links have no host, so they fall into the branch
                    // below.
                    val host = request.url.host
                    // Links without a host (tel:, mailto:, intent:) also open in their app.
                    if (host != allowedHost) {
                        // The intent: URI is parsed, then its explicit component and selector are
                        // removed and the BROWSABLE category is added. This means only apps that
                        // accept browsable links can receive it.
                        val intent = if (request.url.scheme == "intent") {
                            Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME).apply {
                                addCategory(Intent.CATEGORY_BROWSABLE)
                                component = null
                                selector = null
                            }
                        } else Intent(Intent.ACTION_VIEW, request.url)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // No app handles the link; the page stays as it is.
                        }
                        // Returning true stops WebView from loading the link. Returning false lets
                        // same-host links load in place.
                        return true
                    }
                    return false
                }

                override fun onPageFinished(view: WebView, url: String) {
                    binding.swipeRefresh.isRefreshing = false
                    // A failed load still ends with onPageFinished. The flag makes that one call
                    // keep the error view, and then resets so the next load can hide it.
                    if (mainFrameFailed) {
                        mainFrameFailed = false
                        return
                    }
                    binding.errorView.visibility = View.GONE
                    binding.swipeRefresh.visibility = View.VISIBLE
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // Errors in subresources such as images or scripts leave the page showing.
                    if (request.isForMainFrame) {
                        mainFrameFailed = true
                        binding.swipeRefresh.isRefreshing = false
                        binding.errorView.visibility = View.VISIBLE
                        binding.swipeRefresh.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun loadApp() {
        // Retrying hides the error view before loading, so it stays hidden unless the new load
        // fails as well.
        binding.errorView.visibility = View.GONE
        binding.swipeRefresh.visibility = View.VISIBLE
        binding.webView.loadUrl(baseUrl)
    }

    private fun showReminderSettingsDialog() {
        // Converts 24 dp to pixels. At density 2.0 this gives 48 px, and the halves used below are
        // 24 px.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }

        val message = TextView(this).apply {
            text = getString(R.string.reminder_settings_message)
            setPadding(0, 0, 0, pad / 2)
        }
        container.addView(message)

        val enableSwitch = Switch(this).apply {
            text = getString(R.string.reminder_enable)
            isChecked = ReminderManager.isEnabled(this@MainActivity)
        }
        container.addView(enableSwitch)

        val shiftGroup = RadioGroup(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, pad / 2, 0, 0)
        }
        val shift85 = RadioButton(this).apply {
            // Each button gets a generated id so the RadioGroup can track which one is checked and
            // keep the choice exclusive.
            id = View.generateViewId()
            text = getString(R.string.reminder_shift_8am_5pm)
        }
        val shift96 = RadioButton(this).apply {
            id = View.generateViewId()
            text = getString(R.string.reminder_shift_9am_6pm)
        }
        shiftGroup.addView(shift85)
        shiftGroup.addView(shift96)
        container.addView(shiftGroup)

        val currentShift = ReminderManager.getShift(this)
        // Any stored value other than the exact 9 AM - 6 PM string selects the 8 AM - 5 PM button.
        if (currentShift == "9 AM - 6 PM") shift96.isChecked = true else shift85.isChecked = true

        // The shift choice is dimmed to 40% and disabled while reminders are switched off. It runs
        // once for the initial state and again on every toggle.
        fun updateShiftGroupEnabled() {
            shiftGroup.alpha = if (enableSwitch.isChecked) 1f else 0.4f
            shift85.isEnabled = enableSwitch.isChecked
            shift96.isEnabled = enableSwitch.isChecked
        }
        updateShiftGroupEnabled()
        enableSwitch.setOnCheckedChangeListener { _, _ -> updateShiftGroupEnabled() }

        AlertDialog.Builder(this)
            .setTitle(R.string.reminder_settings_title)
            .setView(container)
            .setPositiveButton(R.string.reminder_save) { _, _ ->
                val enable = enableSwitch.isChecked
                // These literals must match the string compared when the dialog opens, or a saved
                // shift will not be preselected next time.
                val shift = if (shift96.isChecked) "9 AM - 6 PM" else "8 AM - 5 PM"

                // Android 13+ needs the POST_NOTIFICATIONS runtime permission.
                if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Launching does not block, so the save below runs before the user answers.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                // Android 12+ needs the user to explicitly allow exact alarms for precise reminders.
                if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    if (!alarmManager.canScheduleExactAlarms()) {
                        // Opens the system screen for exact alarms. The save below does not wait
                        // for the user to return.
                        startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
                    }
                }

                // Runs on every save, whether or not the permissions above have been granted yet.
                ReminderManager.apply(this, enable, shift)
            }
            .setNegativeButton(R.string.reminder_cancel, null)
            .show()
    }
}
