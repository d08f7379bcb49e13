/*
 * Hosts the driver web app in a WebView and connects it to native Android features: location
 * tracking, push and analytics identity, saved login credentials, file uploads, downloads and
 * installing updates. Page events drive most of the work. onPageStarted and onPageFinished record
 * the current trusted URL, which the credential bridge reads from another thread. A finished home
 * page marks the session active and runs identity syncing and the permission flow, while the login
 * page undoes this. Connectivity callbacks and main-frame errors both lead to
 * verifyTak30Connection, which checks reachability off the main thread and then switches between
 * the offline, checking, loading and page views. Permission requests are made one at a time, and
 * each result calls applyPermissionFlow again; an update APK reported by DownloadManager is
 * installed at once or remembered until onResume finds install permission granted.
 */
package ir.calritra.android_driver

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.progressindicator.LinearProgressIndicator

import ir.dorravo.analytics.MetrixAnalytics
import ir.calritra.android_driver.net.ConnectionRecoveryPolicy
import ir.calritra.android_driver.net.LaravelSessionClient
import ir.calritra.android_driver.net.Tak30Reachability
import ir.calritra.android_driver.permissions.PermissionAction
import ir.calritra.android_driver.permissions.PermissionFlow
import ir.calritra.android_driver.security.AndroidKeystoreCredentialVault
import ir.calritra.android_driver.security.PendingPasswordLogin
import ir.calritra.android_driver.update.AppUpdateDownloadStore
import ir.calritra.android_driver.web.DriverCredentialBridge
import ir.calritra.android_driver.web.DriverUrlPolicy
import ir.calritra.android_driver.web.LoginAutofillScript

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    // Default entry URL
    private val baseUrl = "https://driver.ride-service.example"

    // Intent used to start the location service
    private var serviceIntent: Intent? = null
    /**
     * Holds two flags. driver_session_active is set on the home and login pages and gates the
     * location service; background_location_guidance_shown limits the settings dialog to one
     * showing.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var pendingPasswordLogin: PendingPasswordLogin
    private lateinit var credentialVault: AndroidKeystoreCredentialVault
    /**
     * Created in onCreate; resumePendingUpdateInstallIfAllowed checks isInitialized because
     * onResume only relies on it after onCreate has run.
     */
    private lateinit var appUpdateDownloadStore: AppUpdateDownloadStore

    // Read from the JavaScript bridge thread; written on the main thread.
    @Volatile
    private var currentTrustedPageUrl: String? = null

    // WebView and network related variables
    private lateinit var webView: WebView
    /**
     * Used by hasNetworkTransport and the default-network callback, and to unregister that
     * callback in onDestroy.
     */
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var offlineLayout: View
    private lateinit var loadingLayout: View
    private lateinit var retryButton: Button
    private lateinit var retryProgress: LinearProgressIndicator
    private lateinit var offlineTitle: TextView
    private lateinit var offlineMessage: TextView
    /**
     * Set by a main-frame load error and cleared at the next onPageStarted. While set,
     * onPageFinished neither hides the offline view nor runs the home-page session steps.
     */
    private var mainFrameFailed = false

    /**
     * Its isReachable call blocks, so verifyTak30Connection runs it on Dispatchers.IO.
     */
    private val reachability = Tak30Reachability()
    /**
     * Main.immediate lets the code after withContext touch views directly. SupervisorJob keeps one
     * failed check from cancelling the scope, and onDestroy cancels it.
     */
    private val connectionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the last reachability check so verifyTak30Connection can drop new triggers while one
     * is still active.
     */
    private var connectionCheckJob: Job? = null

    // Network callback for connectivity changes
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Permission request constants
    private val PERMISSION_REQUEST_FINE_LOCATION = 1001
    /**
     * onRequestPermissionsResult matches these codes to choose the follow-up, so they must stay
     * distinct.
     */
    private val PERMISSION_REQUEST_BACKGROUND_LOCATION = 1002
    private val PERMISSION_REQUEST_POST_NOTIFICATIONS = 1003
    private val PERMISSION_REQUEST_CAMERA = 1004

    // File chooser variables
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the FileProvider content URI string of the pending camera photo, not a file path.
     * onActivityResult uses it when the camera returns no data.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Shared by the direct camera launch and the chooser launch; onActivityResult tells them apart
     * by whether the result carries data.
     */
    private val REQUEST_SELECT_FILE = 100

    // DownloadManager completion receiver
    private val onDownloadComplete = object : BroadcastReceiver() {
        // Acts only on a completed download that appUpdateDownloadStore claims. It installs on
        // success and shows a toast for any other final status.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A missing intent ends here; a missing extra yields -1, which consumeIfMatches is
            // then asked about.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: return
            // Consuming the ID means a repeated broadcast for the same download does not install
            // twice.
            if (!appUpdateDownloadStore.consumeIfMatches(id)) return
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(id)
            // use closes the cursor even when the return on a null local URI leaves the lambda
            // early.
            dm.query(query).use { cursor ->
                if (cursor.moveToFirst()) {
                    val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val statusVal = cursor.getInt(statusIndex)
                    if (statusVal == DownloadManager.STATUS_SUCCESSFUL) {
                        val uriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                        // COLUMN_LOCAL_URI is a URI string; installApk later reads its path and
                        // checks where it lies.
                        val downloadedUri = cursor.getString(uriIndex)?.let { Uri.parse(it) } ?: return
                        installApk(downloadedUri)
                    } else {
                        Toast.makeText(this@MainActivity, "دریافت نسخه جدید کامل نشد.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Fetches the driver identity on a plain background thread, because the call is blocking
     * network work. It then moves to the UI thread to hand the identity to MetrixAnalytics and the
     * push coordinator. When no identity comes back, only a warning is logged.
     */
    private fun syncMetrixUserIdentity() {
        Thread {
            val identity = LaravelSessionClient().fetchMetrixIdentity()
            if (identity != null) {
                runOnUiThread {
                    MetrixAnalytics.User.setUserCustomId(identity)
                    // Send a one-time diagnostic event once the identity is known.
                    if (!metrixDiagnosticEventSent) {
                        MetrixAnalytics.newEventByName(
                            "tak30_driver_identity_ready",
                            mapOf("source" to "android_driver")
                        )
                        metrixDiagnosticEventSent = true
                        Log.i("Tak30Metrix", "Diagnostic event submitted to SDK")
                    }
                    // Pass the identity to the push coordinator
                    (application as DriverApplication).pushCoordinator
                        .setMetrixIdentity(identity)
                    Log.i("Tak30Metrix", "Authenticated driver identity registered")
                }
            } else {
                Log.w("Tak30Metrix", "Driver identity not available from authenticated endpoint")
            }
        }.start()
    }

    // Flag to ensure the diagnostic event is only sent once.
    private var metrixDiagnosticEventSent = false

    /**
     * The prefs, login, vault and store objects are created before the WebView clients are
     * attached, because those clients and the receiver read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        pendingPasswordLogin = PendingPasswordLogin()
        credentialVault = AndroidKeystoreCredentialVault(this)
        appUpdateDownloadStore = AppUpdateDownloadStore(this)

        // Initialize views
        webView = findViewById(R.id.webView)
        offlineLayout = findViewById(R.id.offlineLayout)
        loadingLayout = findViewById(R.id.loadingLayout)
        retryButton = findViewById(R.id.retryButton)
        retryProgress = findViewById(R.id.retryProgress)
        offlineTitle = findViewById(R.id.offlineTitle)
        offlineMessage = findViewById(R.id.offlineMessage)

        // Retrying starts the same reachability check that network callbacks use.
        retryButton.setOnClickListener {
            checkInternetConnection()
        }

        // Get ConnectivityManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Configure WebView settings
        webView.settings.apply {
            // The page depends on JavaScript both for itself and for the Tak30Credentials and
            // AndroidBackButton interfaces added below.
            javaScriptEnabled = true
            domStorageEnabled = true  // Enable local storage which might be needed
            allowFileAccess = false    // Disable file access for security
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true

            // Enable geolocation
            setGeolocationEnabled(true)
        }

        // Credential bridge; it is given the current trusted page URL.
        webView.addJavascriptInterface(
            DriverCredentialBridge(
                currentUrl = { currentTrustedPageUrl },
                pending = pendingPasswordLogin,
                vault = credentialVault
            ),
            "Tak30Credentials"
        )
        // Handle file downloads via DownloadManager.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent)
                setDescription("در حال دانلود فایل")
                // guessFileName is called twice with the same inputs, so the notification title
                // and the saved file name match.
                setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType)
                )
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
            }
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The ID returned here is not passed to appUpdateDownloadStore, so files downloaded
            // this way are only saved and never installed by onDownloadComplete.
            dm.enqueue(request)
            Toast.makeText(this, "دانلود شروع شد...", Toast.LENGTH_SHORT).show()
        }

        // Setup WebViewClient for navigation and error handling
        webView.webViewClient = object : WebViewClient() {
            // Each new navigation resets the failure flag and the trusted URL. The loading view is
            // shown unless the offline view is already up, which keeps the retry screen in place.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                mainFrameFailed = false
                // An untrusted page leaves the URL as null, and the bridge lambda reads this field
                // at call time rather than keeping a copy.
                currentTrustedPageUrl = url?.takeIf { DriverUrlPolicy.isTrusted(it) }
                if (offlineLayout.visibility != View.VISIBLE) {
                    showLoadingLayout()
                }
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Failed subresources such as images are ignored; only a failed page load marks
                // the failure and starts a reachability check.
                if (request?.isForMainFrame == true) {
                    mainFrameFailed = true
                    verifyTak30Connection()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning true cancels the navigation in the WebView, so untrusted links open
                // only in an outside app.
                if (!DriverUrlPolicy.isTrusted(url)) {
                    openExternalUrl(url)
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Set again here in case a redirect changed the URL after onPageStarted.
                currentTrustedPageUrl = url?.takeIf { DriverUrlPolicy.isTrusted(it) }
                // An untrusted page gets no layout change, no session steps and no autofill.
                if (!DriverUrlPolicy.isTrusted(url)) {
                    return
                }

                // After a main-frame error the offline or checking view from verifyTak30Connection
                // stays on screen.
                if (!mainFrameFailed) {
                    hideOfflineLayout()
                }
                if (DriverUrlPolicy.isHomePath(url) && !mainFrameFailed) {
                    // consumeForSuccessfulHome hands back the pending login at most once.
                    // Credentials are therefore stored only after a load that reached home without
                    // a main-frame error, and ?.let skips saving when nothing is pending.
                    pendingPasswordLogin.consumeForSuccessfulHome()?.let { credentialVault.save(it) }
                    // The location service only starts while this flag is true, so it must be set
                    // before applyPermissionFlow runs below.
                    prefs.edit().putBoolean("driver_session_active", true).apply()
                    syncNativePushRegistrations()
                    // Fetch the Metrix identity once a logged-in session exists.
                    syncMetrixUserIdentity()
                    applyPermissionFlow()
                }
                // The login page ends the session: the flag is cleared, the push identity is
                // removed and location tracking stops.
                if (DriverUrlPolicy.isLoginPath(url)) {
                    prefs.edit().putBoolean("driver_session_active", false).apply()
                    // Clear the Metrix identity on the login page.
                    (application as DriverApplication).pushCoordinator.setMetrixIdentity(null)
                    stopDriverLocationService()
                    // evaluateJavascript passes back a JSON-encoded result, so a boolean arrives
                    // as the string "true" or "false". Autofill sits inside the callback so it
                    // runs after any pending login has been cleared.
                    webView.evaluateJavascript(
                        "document.getElementById('driver-mobile') !== null"
                    ) { result ->
                        if (result == "true") pendingPasswordLogin.clear()
                        runCredentialAutofill()
                    }
                } else {
                    runCredentialAutofill()
                }
            }
        }

        // Add JavaScript interface for exit handling
        webView.addJavascriptInterface(object {
            // Methods of a JavaScript interface are called on a WebView background thread, so
            // finish is posted to the UI thread.
            @JavascriptInterface
            fun exitApp() {
                runOnUiThread {
                    finish()
                }
            }
        }, "AndroidBackButton")

        // Setup WebChromeClient to handle geolocation permissions and file uploads
        webView.webChromeClient = object : WebChromeClient() {
            // Location is granted only to origins that DriverUrlPolicy trusts. With retain set to
            // false, WebView does not remember the answer and asks again next time.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                val trustedOrigin = DriverUrlPolicy.isTrusted(origin)
                callback?.invoke(origin, trustedOrigin, false)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier upload callback is completed with null so it is not left waiting
                // before the new one takes its place.
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback

                val allowCapture = fileChooserParams?.isCaptureEnabled ?: false

                // A capture request without camera permission drops the callback, asks for the
                // permission and returns false; the user must then start the upload again.
                if (allowCapture && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    uploadMessage = null
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.CAMERA),
                        PERMISSION_REQUEST_CAMERA
                    )
                    Toast.makeText(
                        this@MainActivity,
                        "برای گرفتن عکس، اجازه دوربین را فعال کنید و دوباره تلاش کنید.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return false
                }

                val acceptTypes = fileChooserParams?.acceptTypes
                    ?.filter { it.isNotEmpty() }
                    ?.joinToString(",")
                    ?: "image/*"

                // The camera intent is only built when CAMERA is granted and some activity can
                // handle ACTION_IMAGE_CAPTURE.
                var cameraIntent: Intent? = null
                val cameraAccepted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                if (cameraAccepted) {
                    cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).takeIf {
                        it.resolveActivity(packageManager) != null
                    }

                    if (cameraIntent != null) {
                        try {
                            // If the file cannot be created, the intent is still used, but without
                            // EXTRA_OUTPUT, and no photo URI is recorded.
                            val photoFile = createImageFile()
                            val photoUri = FileProvider.getUriForFile(
                                this@MainActivity,
                                "${packageName}.fileprovider",
                                photoFile
                            )
                            // Stored as a string so onActivityResult can parse it back when the
                            // camera returns no data.
                            cameraPhotoPath = photoUri.toString()
                            // Both grants let the camera app write the photo into this app's
                            // FileProvider URI.
                            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        } catch (ex: IOException) {
                            Log.e("WebView", "Unable to create image file", ex)
                        }
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = if (acceptTypes.isNotEmpty()) acceptTypes else "image/*"
                    // Multiple selection is allowed only when the page asked for
                    // MODE_OPEN_MULTIPLE.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }

                // When the page requests capture and a camera intent exists, this branch returns
                // straight from the method and launches the camera alone, without a chooser.
                val finalIntent: Intent = if (allowCapture && cameraIntent != null) {
                    return try {
                        startActivityForResult(cameraIntent, REQUEST_SELECT_FILE)
                        true
                    } catch (e: ActivityNotFoundException) {
                        uploadMessage = null
                        false
                    }
                } else {
                    Intent(Intent.ACTION_CHOOSER).apply {
                        putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                        putExtra(Intent.EXTRA_TITLE, "انتخاب فایل")
                        // The camera, when available, is offered as an extra choice next to the
                        // content picker; otherwise the array is empty.
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntent?.let { arrayOf(it) } ?: emptyArray())
                    }
                }

                return try {
                    startActivityForResult(finalIntent, REQUEST_SELECT_FILE)
                    true
                } catch (e: ActivityNotFoundException) {
                    uploadMessage = null
                    Toast.makeText(this@MainActivity, "هیچ برنامه‌ای برای انتخاب فایل یافت نشد", Toast.LENGTH_SHORT).show()
                    false
                }
            }
        }

        // Resolve entry URL from intent (extras or deep link) with fallback to baseUrl
        val initialUrlExtra = intent?.getStringExtra("initialUrl")
        // The same resolution is repeated in onNewIntent and verifyTak30Connection so that they
        // all choose the same start page.
        val initialUrlFinal = NotificationNavigation.resolveFromIntent(baseUrl, initialUrlExtra, intent?.dataString)

        // Internet connection and WebView load check
        if (hasNetworkTransport()) {
            showLoadingLayout()
            webView.loadUrl(initialUrlFinal)
        } else {
            showOfflineLayout()
        }

        // Register network callback for connectivity changes
        registerNetworkCallback()

        // Permissions flow entrypoint
        applyPermissionFlow()

        // Register download completion receiver with platform-appropriate APIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later take an export flag when registering; older versions use the
            // two-argument form.
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    /**
     * Any failure to start an outside activity, not only a missing handler, ends in a toast.
     */
    private fun openExternalUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "امکان باز کردن این لینک وجود ندارد", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The vault's contents are injected only if the WebView's URL at this moment is trusted, which
     * is checked again because the page may have changed since the callback was queued.
     */
    private fun runCredentialAutofill() {
        if (!DriverUrlPolicy.isTrusted(webView.url)) return
        webView.evaluateJavascript(LoginAutofillScript.build(credentialVault.load()), null)
    }

    /**
     * Returns quietly if the application object is not a DriverApplication.
     */
    private fun syncNativePushRegistrations() {
        val application = application as? DriverApplication ?: return
        application.pushCoordinator.syncAll()
    }


    /**
     * createTempFile adds random characters after the timestamp prefix, so photos taken in the
     * same second get different names. If getExternalFilesDir gives null, Java's default temp
     * directory is used.
     */
    private fun createImageFile(): File {
        val timeStamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(java.util.Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Delivers the picked or captured URIs to WebView once and then clears both fields, so a later
     * result with no pending callback is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_SELECT_FILE && uploadMessage != null) {
            val results: Array<Uri>? = when {
                // A camera given EXTRA_OUTPUT may return no data intent, or one with neither data
                // nor clip data; the saved URI stands in for it then. A cancel or any other result
                // goes through parseResult, which may give null.
                resultCode == RESULT_OK && intent?.data == null && intent?.clipData == null && cameraPhotoPath != null ->
                    arrayOf(Uri.parse(cameraPhotoPath))
                else -> WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
            }
            // A null result tells WebView the selection was cancelled.
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
            cameraPhotoPath = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent matters because verifyTak30Connection later reads the intent to pick the page
        // to load after recovery.
        setIntent(intent)

        // If onCreate has not finished setting up these fields, the stored intent is still used on
        // the next connection check.
        if (!::webView.isInitialized || !::connectivityManager.isInitialized) return

        val resolvedUrl = NotificationNavigation.resolveFromIntent(
            baseUrl = baseUrl,
            initialUrlExtra = intent.getStringExtra("initialUrl"),
            dataString = intent.dataString
        )

        // Mirrors the start-up logic in onCreate: load when the network has internet, otherwise
        // show the offline view.
        if (hasNetworkTransport()) {
            showLoadingLayout()
            webView.loadUrl(resolvedUrl)
        } else {
            showOfflineLayout()
        }
    }

    override fun onResume() {
        super.onResume()
        // Picks up an update that installApk deferred while the user was in the unknown-sources
        // settings screen.
        resumePendingUpdateInstallIfAllowed()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is never called, so Back never closes the activity here. The page handles it or
        // goes back in history, and it can close the app through AndroidBackButton.exitApp.
        webView.evaluateJavascript(
            "if (typeof handleAndroidBackButton === 'function') { handleAndroidBackButton(); } else { window.history.back(); }",
            null
        )
    }

    // Centralized permission flow management
    private fun applyPermissionFlow(ignoreNotificationRequest: Boolean = false) {
        // The three checks are passed to PermissionFlow.next, and the actions it returns are
        // handled in a fixed order.
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Below Android 13 no notification permission exists, so it counts as granted.
        // ignoreNotificationRequest also counts it as granted, so a request that was already
        // answered is not made again in this pass.
        val notificationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED || ignoreNotificationRequest

        // Background location is a separate permission only from Android 10 on; older versions
        // count it as granted.
        val backgroundLocationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        val actions = PermissionFlow.next(
            sdkInt = Build.VERSION.SDK_INT,
            fineLocationGranted = fineLocationGranted,
            notificationsGranted = notificationGranted,
            backgroundLocationGranted = backgroundLocationGranted
        )

        // Each request returns at once because only one system dialog can be answered at a time;
        // its result calls this method again to go on.
        if (actions.contains(PermissionAction.REQUEST_FOREGROUND_LOCATION)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSION_REQUEST_FINE_LOCATION
            )
            return
        }

        // No return here, so the service can start and a notification request can follow in the
        // same pass.
        if (actions.contains(PermissionAction.START_LOCATION_SERVICE)) {
            ensureLocationServiceStarted()
        }

        if (actions.contains(PermissionAction.REQUEST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PERMISSION_REQUEST_POST_NOTIFICATIONS
            )
            return
        }

        if (actions.contains(PermissionAction.REQUEST_BACKGROUND_LOCATION)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                PERMISSION_REQUEST_BACKGROUND_LOCATION
            )
            return
        }

        // Reached only when no request was made above, so the dialog never competes with a system
        // dialog.
        if (actions.contains(PermissionAction.SHOW_BACKGROUND_LOCATION_SETTINGS_GUIDANCE)) {
            showBackgroundLocationGuidance()
        }
    }

    private fun showBackgroundLocationGuidance() {
        // The flag is written before the dialog opens, so the guidance appears once even if the
        // user dismisses it or picks Later.
        if (prefs.getBoolean("background_location_guidance_shown", false)) return
        prefs.edit().putBoolean("background_location_guidance_shown", true).apply()

        AlertDialog.Builder(this)
            .setTitle("اجازه موقعیت مکانی در پس‌زمینه")
            .setMessage("اجازه موقعیت مکانی در پس‌زمینه برای دریافت و انجام سفارش هنگام بسته بودن صفحه لازم است.")
            .setNegativeButton("بعداً", null)
            .setPositiveButton("تنظیمات") { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                )
            }
            .show()
    }

    /**
     * Both fine location and an active session are required; either one missing leaves the service
     * untouched.
     */
    private fun ensureLocationServiceStarted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED &&
            prefs.getBoolean("driver_session_active", false)
        ) {
            // Creating a channel with an ID that already exists does not add a second one, so
            // repeated calls are harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "location_channel",
                    "Location Service",
                    NotificationManager.IMPORTANCE_LOW
                )
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
            // The isRunning check keeps repeated permission-flow passes from sending more start
            // commands.
            if (!LocationService.isRunning) {
                serviceIntent = Intent(this, LocationService::class.java)
                ContextCompat.startForegroundService(this, serviceIntent!!)
            }
        }
    }

    /**
     * Called on reaching the login page, so tracking stops when the session ends.
     */
    private fun stopDriverLocationService() {
        if (LocationService.isRunning) {
            stopService(Intent(this, LocationService::class.java))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // An empty result answers a request made while another was showing; that one's answer
            // runs the flow, so running it here again would only ask again, without end.
            PERMISSION_REQUEST_FINE_LOCATION -> {
                if (grantResults.isNotEmpty()) applyPermissionFlow()
            }

            PERMISSION_REQUEST_BACKGROUND_LOCATION -> {
                if (grantResults.isNotEmpty()) applyPermissionFlow(ignoreNotificationRequest = true)
            }

            PERMISSION_REQUEST_POST_NOTIFICATIONS -> {
                // An empty or denied result only shows a toast; location tracking does not depend
                // on this permission.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        this,
                        "مجوز اعلان داده نشد؛ ردیابی موقعیت در صورت داشتن مجوز موقعیت ادامه دارد.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Runs whether or not the permission was granted, with notifications counted as
                // handled so the flow moves on to background location.
                applyPermissionFlow(ignoreNotificationRequest = true)
            }
            PERMISSION_REQUEST_CAMERA -> {
                // Camera results only show a toast; the upload callback was already dropped, so
                // the user must start the chooser again.
                val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                val message = if (isGranted) {
                    "اجازه دوربین فعال شد؛ دوباره انتخاب فایل را بزنید."
                } else {
                    "بدون اجازه دوربین همچنان می‌توانید فایل موجود را انتخاب کنید."
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Only installs a downloaded file whose canonical path lies inside this app's
    // external Downloads dir and whose name ends in ".apk".
    private fun installApk(fileUri: Uri) {
        // Only a URI with a path is accepted; the file is then checked for both location and
        // extension.
        val path = fileUri.path ?: return
        val apkFile = File(path)
        val downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
        // canonicalFile resolves ".." and links. For example, Download/../x.apk resolves outside
        // the directory and fails the check below, and a failure to resolve also ends the install.
        val canonicalApk = runCatching { apkFile.canonicalFile }.getOrNull() ?: return
        val canonicalDownloads = runCatching { downloadsDir.canonicalFile }.getOrNull() ?: return
        // Adding the separator keeps a sibling such as DownloadOther/app.apk from passing a plain
        // prefix match.
        if (!canonicalApk.path.startsWith(canonicalDownloads.path + File.separator)) return
        if (!canonicalApk.name.endsWith(".apk", ignoreCase = true)) return
        // Without install permission on Android 8+, remember the file so onResume
        // can install it after the user grants the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            packageManager.canRequestPackageInstalls()
        ) {
            launchApkInstaller(canonicalApk)
            return
        }
        // The canonical path is stored so onResume installs exactly the file that passed the
        // checks here.
        appUpdateDownloadStore.rememberPendingApkPath(canonicalApk.absolutePath)
        runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
        }.onFailure {
            Toast.makeText(
                this,
                "اجازه نصب نسخه جدید را از تنظیمات برنامه فعال کنید.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun resumePendingUpdateInstallIfAllowed() {
        if (!::appUpdateDownloadStore.isInitialized) return
        // Nothing happens without a remembered path, or while install permission is still missing;
        // the path is kept for the next resume.
        val pendingPath = appUpdateDownloadStore.pendingApkPath() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) return
        // Cleared before launching, so a failed or declined install is not started again on every
        // resume.
        appUpdateDownloadStore.clearPendingApkPath()
        val apkFile = File(pendingPath)
        // A file that was deleted meanwhile is skipped without a message.
        if (apkFile.exists()) launchApkInstaller(apkFile)
    }

    private fun launchApkInstaller(apkFile: File) {
        val contentUri = runCatching {
            // getUriForFile throws when the file is not under a path the app's FileProvider is
            // configured for; a toast is shown instead of launching.
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", apkFile)
        }.getOrElse {
            Toast.makeText(this, "فایل نسخه جدید قابل نصب نیست.", Toast.LENGTH_LONG).show()
            return
        }
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            // The read grant lets the package installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }.also {
            try {
                startActivity(it)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "نمی‌توان نصب را شروع کرد", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(onDownloadComplete)
        } catch (_: IllegalArgumentException) {
            // Receiver was never registered; safe to ignore
        }
        // networkCallback is null if registration never happened, so nothing is unregistered then.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        // Cancelling stops a reachability check that is still running before it can touch views of
        // a destroyed activity.
        connectionScope.cancel()
        super.onDestroy()
    }

    private fun hasNetworkTransport(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Watches the system default network. The callbacks arrive off the main thread, so each one
     * moves to the UI thread before reading or changing views.
     */
    private fun registerNetworkCallback() {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    val shouldLoad = ConnectionRecoveryPolicy.shouldLoad(
                        webViewUrl = webView.url,
                        offlinePageVisible = offlineLayout.visibility == View.VISIBLE
                    )
                    // ConnectionRecoveryPolicy decides from the WebView's URL and the offline view
                    // whether a returning network should trigger a check.
                    if (shouldLoad) verifyTak30Connection()
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    // Checked again because losing one network can leave another default network
                    // with internet.
                    if (!hasNetworkTransport()) {
                        showOfflineLayout()
                    }
                }
            }

            // Capability updates often follow onAvailable; the active-job guard in
            // verifyTak30Connection keeps the pair from starting two checks.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                runOnUiThread {
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        val shouldLoad = ConnectionRecoveryPolicy.shouldLoad(
                            webViewUrl = webView.url,
                            offlinePageVisible = offlineLayout.visibility == View.VISIBLE
                        )
                        if (shouldLoad) verifyTak30Connection()
                    } else {
                        showOfflineLayout()
                    }
                }
            }
        }

        connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
    }

    /**
     * serviceUnavailable picks the wording for a device that has a network but whose check found
     * the service unreachable. The retry controls are reset because showConnectionChecking
     * disables them.
     */
    private fun showOfflineLayout(serviceUnavailable: Boolean = false) {
        loadingLayout.visibility = View.GONE
        offlineLayout.visibility = View.VISIBLE
        webView.visibility = View.GONE
        retryProgress.visibility = View.GONE
        retryButton.isEnabled = true
        retryButton.setText(R.string.retry_button)
        offlineTitle.setText(
            if (serviceUnavailable) R.string.tak30_unavailable_title
            else R.string.offline_title
        )
        offlineMessage.setText(
            if (serviceUnavailable) R.string.tak30_unavailable_message
            else R.string.offline_message
        )
    }

    private fun hideOfflineLayout() {
        offlineLayout.visibility = View.GONE
        loadingLayout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Keeps the WebView visible under the loading view, so loading goes on while the indicator
     * shows.
     */
    private fun showLoadingLayout() {
        loadingLayout.visibility = View.VISIBLE
        offlineLayout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Reuses the offline view as a progress screen, with retry disabled until showOfflineLayout
     * enables it again.
     */
    private fun showConnectionChecking() {
        loadingLayout.visibility = View.GONE
        offlineLayout.visibility = View.VISIBLE
        webView.visibility = View.GONE
        offlineTitle.setText(R.string.checking_connection)
        offlineMessage.setText(R.string.iran_network_hint)
        retryProgress.visibility = View.VISIBLE
        retryButton.isEnabled = false
    }

    private fun checkInternetConnection() {
        verifyTak30Connection()
    }

    /**
     * Entry point for retry, network callbacks and main-frame errors. It shows offline without a
     * network, otherwise runs one reachability check and on success loads or reloads the page if
     * the policy allows.
     */
    private fun verifyTak30Connection() {
        if (!hasNetworkTransport()) {
            showOfflineLayout()
            return
        }
        // Returns without changing the UI, so a trigger that arrives during an active check is
        // dropped and not queued.
        if (connectionCheckJob?.isActive == true) return

        // Captured before any view changes, because hideOfflineLayout below hides the offline view
        // before the policy is asked.
        val recoveringFromOffline = offlineLayout.visibility == View.VISIBLE
        if (recoveringFromOffline) showConnectionChecking()

        connectionCheckJob = connectionScope.launch {
            val reachable = withContext(Dispatchers.IO) {
                reachability.isReachable()
            }
            // An unreachable service gets the unavailable wording, which differs from having no
            // network.
            if (!reachable) {
                showOfflineLayout(serviceUnavailable = true)
                return@launch
            }

            hideOfflineLayout()
            val shouldLoad = ConnectionRecoveryPolicy.shouldLoad(
                webViewUrl = webView.url,
                offlinePageVisible = recoveringFromOffline
            )
            if (!shouldLoad) return@launch

            // Read from the current intent, which onNewIntent keeps up to date.
            val finalUrl = NotificationNavigation.resolveFromIntent(
                baseUrl = baseUrl,
                initialUrlExtra = intent?.getStringExtra("initialUrl"),
                dataString = intent?.dataString
            )
            // A WebView that never loaded a page gets the resolved URL; one that already has a
            // page reloads it instead.
            if (webView.url.isNullOrBlank() || webView.url == "about:blank") {
                showLoadingLayout()
                webView.loadUrl(finalUrl)
            } else {
                showLoadingLayout()
                webView.reload()
            }
        }
    }

}
