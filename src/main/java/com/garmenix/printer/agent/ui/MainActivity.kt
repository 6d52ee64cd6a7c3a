/*
 * Hosts the POS web app in a full-screen WebView, sends the user to setup when the configuration
 * is incomplete, and starts the printer agent service when printing is enabled. Navigation stays
 * on the configured POS origin: PDF links and WebView downloads go through handleDownload, which
 * sends blob URLs through page JavaScript and the bridge, other non-HTTP schemes to external apps,
 * and HTTP(S) to DownloadManager. After every page load, scripts are injected for timing logs, the
 * print shim and NativeRelayJs, and settleNativePrint later answers pending requests through the
 * same WebView. A drag down from the top edge and a triple tap in the top-left corner both open
 * the bottom-sheet menu.
 */
package com.garmenix.printer.agent.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityMainBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.update.UpdateChecker
import java.io.File
import org.json.JSONObject
import timber.log.Timber

/**
 * Full-screen, chrome-less WebView that renders the POS.
 *
 *   • No Toolbar / ActionBar; the screen is kept on and the activity runs
 *     in immersive sticky mode.
 *   • Two FABs replace menu items:
 *       - Settings (opens SettingsActivity)
 *       - Reload WebView
 *   • The bottom-sheet menu (sheet_main_menu.xml) is reachable two ways:
 *       1. Drag down from the top edge of the screen
 *       2. Three quick taps in the top-left corner of the WebView
 *   • A one-time hint points at the edge-swipe gesture.
 *   • Back button navigates WebView history first.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the configuration check, so it exists even when the activity
     * finishes early to go to setup; the isInitialized checks still guard the lifecycle methods
     * that read it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Time from elapsedRealtime at the last onPageStarted; 0 means no start was seen, and
     * onPageFinished then skips the load-time log.
     */
    private var pageLoadStartMs: Long = 0L
    /**
     * Taps counted inside the current window of the hidden corner gesture; reset to 0 after a
     * third tap or when a window expires.
     */
    private var settingsTapCount = 0
    /**
     * Wall-clock start of the current tap window; 0 makes the first tap always open a new window,
     * since now minus 0 exceeds 2,500 ms.
     */
    private var settingsTapStartedAt = 0L

    /**
     * One instance serves the main WebView and every popup WebView, because configurePosWebView
     * registers it on each.
     */
    private val garmeNixBridge = GarmeNixBridge(this)

    /**
     * Launchers must be registered before the activity is started, which a property initializer
     * ensures; the service has already been started whatever the user answers.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* result ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw under the system bars, matching the fullscreen and hide-navigation
        // flags applied in onResume.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val app = GarmeNixApp.from(this)
        // Without a configuration there is no POS host to load, so the setup screen replaces this
        // one and the return skips the WebView and listener setup.
        if (!app.config.isConfigured) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        // ── Bring up the printer agent foreground service ────────────
        // Only when printing is enabled in the config.
        if (app.config.printerEnabled) {
            PrinterAgentService.start(this)
            requestNotificationPermissionIfNeeded()
        }

        maybeShowEdgeSwipeHint()

        // ── WebView ──────────────────────────────────────────────────
        configurePosWebView(binding.webview)
        // The same laravelHost value is also the reference origin in isPosOrigin, so the start
        // page always passes the navigation filter.
        binding.webview.loadUrl(app.config.laravelHost)

        // Pull-to-refresh stays off; onPageFinished still clears its refreshing state after every
        // load.
        binding.swipeRefresh.isEnabled = false

        // Settings FAB opens the settings screen.
        binding.fabSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Reload FAB reloads the POS page.
        binding.fabReload.setOnClickListener { binding.webview.reload() }
        installHiddenSettingsGesture()

        // When the WebView has no history, the callback disables itself and dispatches back again
        // so the default handling, finishing the activity, runs instead of this callback.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurePosWebView(webView: WebView) {
        // The same settings are applied to popup WebViews, because onCreateWindow calls this
        // method on each popup.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            // Together with setSupportMultipleWindows, window.open calls are routed to
            // onCreateWindow and not loaded in place of the current page.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Self-identify to the backend by appending the agent
            // marker to the user agent (only once).
            val baseUa = userAgentString ?: ""
            // The contains check keeps the suffix from being added twice if the method runs again
            // on the same WebView; a base agent "UA" becomes "UA GarmeNixAndroid/" followed by
            // VERSION_NAME.
            if (!baseUa.contains("GarmeNixAndroid/")) {
                userAgentString = "$baseUa GarmeNixAndroid/${BuildConfig.VERSION_NAME}"
            }
        }
        // Exposed to page scripts as window.GarmeNixAndroid; downloadBlob's script calls its
        // saveBase64 and downloadFailed methods.
        webView.addJavascriptInterface(garmeNixBridge, "GarmeNixAndroid")

        // Downloads the WebView cannot render are passed to handleDownload with the server's user
        // agent, Content-Disposition and MIME type.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(webView, url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {
            // The PDF check comes first, so a PDF link is downloaded whatever its origin;
            // otherwise a foreign origin is blocked and only POS-origin URLs load here. For
            // example, a main-frame link to another host opens in an external app, while a
            // sub-frame load from it is just dropped.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                return if (shouldOpenExternally(url)) {
                    handleDownload(view, url, null, null, guessMimeType(url))
                    true
                } else if (!isPosOrigin(request.url)) {
                    // Pages of other origins never load here, where they could reach the bridge:
                    // a main-frame link opens in another app.
                    if (request.isForMainFrame) openExternalUrl(url)
                    true
                } else {
                    false
                }
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Marks the start of the load that onPageFinished measures.
                pageLoadStartMs = SystemClock.elapsedRealtime()
            }
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                binding.swipeRefresh.isRefreshing = false
                // Skips the log when no onPageStarted has been seen yet, since a zero start would
                // produce a meaningless duration.
                if (pageLoadStartMs > 0L) {
                    val totalMs = SystemClock.elapsedRealtime() - pageLoadStartMs
                    Timber.i("[PERF] page onFinished in ${totalMs}ms url=$url")
                }
                // Runs after every finished load, reloads included, so each new document gets the
                // shim and relay again; the shim's own flag makes a repeat run on the same
                // document do nothing.
                view.evaluateJavascript(PERF_TIMING_JS, null)
                view.evaluateJavascript(PRINT_POLYFILL_JS, null)
                view.evaluateJavascript(NativeRelayJs.INSTALL, null)
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                Timber.w("[WebView] load error code=${error.errorCode} \"${error.description}\" mainFrame=${request.isForMainFrame} url=${request.url}")
                // Only main-frame failures are shown to the user; failed sub-resources are logged
                // and nothing else.
                if (request.isForMainFrame) {
                    Toast.makeText(this@MainActivity, "POS WebView error: ${error.description}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                Timber.w("[WebView] HTTP ${errorResponse.statusCode} loading ${request.url}")
            }
            // A WebView whose renderer has died can't be reused, so it is destroyed and the
            // activity recreated to build a new one; returning true tells the system the app
            // handled the crash and should keep running.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                view.destroy()
                Toast.makeText(this@MainActivity, "WebView restarted after renderer crash", Toast.LENGTH_SHORT).show()
                recreate()
                return true
            }
        }
        webView.webChromeClient = popupAwareChromeClient()
    }

    /**
     * Used for both the main WebView and popups, which receive it through configurePosWebView.
     */
    private fun popupAwareChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // Only errors and warnings reach Timber; returning true handles every message
                // here, so none go to the default console log.
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
                    cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    Timber.w("[WebView/console] ${cm.message()} @ ${cm.sourceId()}:${cm.lineNumber()}")
                }
                return true
            }
            /**
             * Builds a new WebView with the same configuration, shows it in a full-screen dialog
             * and hands it to the opener through the transport message. Dismissing the dialog
             * destroys the popup, and window.close in the popup dismisses the dialog.
             */
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                val popup = WebView(this@MainActivity).apply {
                    setBackgroundColor(0xFFFFFFFF.toInt())
                }
                configurePosWebView(popup)
                val dialog = Dialog(this@MainActivity)
                dialog.setContentView(popup)
                dialog.setOnDismissListener { popup.destroy() }
                // This replaces the chrome client that configurePosWebView just set, so inside the
                // popup only window.close is handled and console forwarding does not apply.
                popup.webChromeClient = object : WebChromeClient() {
                    override fun onCloseWindow(window: WebView) { dialog.dismiss() }
                }
                dialog.show()
                // Called after show() so the dialog window exists and keeps the full-screen size.
                dialog.window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The opener's request completes only when the new WebView is stored in the
                // transport and the message is sent; returning true confirms that a window was
                // created.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }
    }

    /**
     * Checks only the part before the query, ignoring case: "/Report.PDF?id=3" matches, but
     * "/view?f=a.pdf" and "/a.pdf#page=2" do not.
     */
    private fun shouldOpenExternally(url: String): Boolean {
        val path = url.substringBefore('?').lowercase()
        return path.endsWith(".pdf")
    }

    /** True when [uri] is on the configured POS origin (scheme, host and port). */
    private fun isPosOrigin(uri: Uri): Boolean {
        // The configured host is read again on every call, so a changed configuration applies to
        // the next navigation.
        val pos = Uri.parse(GarmeNixApp.from(this).config.laravelHost)
        return uri.scheme.equals(pos.scheme, ignoreCase = true) &&
            uri.host.equals(pos.host, ignoreCase = true) && uri.port == pos.port
    }

    /**
     * Only PDFs get a specific type; every other URL falls back to the generic binary type.
     */
    private fun guessMimeType(url: String): String {
        val path = url.substringBefore('?').lowercase()
        return when {
            path.endsWith(".pdf") -> "application/pdf"
            else -> "application/octet-stream"
        }
    }

    /**
     * Routes a download by URL scheme: blob URLs are fetched inside the page, URLs that are
     * neither HTTP nor HTTPS go to an external app, and HTTP(S) URLs are queued in DownloadManager
     * under the WebView's user agent and cookies.
     */
    private fun handleDownload(
        webView: WebView,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        rawMimeType: String?,
    ) {
        // A blank MIME type from the server counts as missing, so the type is guessed from the
        // URL.
        val mimeType = rawMimeType?.takeIf { it.isNotBlank() } ?: guessMimeType(url)
        // If no usable name can be derived, the fixed name is used.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            .ifBlank { "garmenix-document.pdf" }

        // A blob URL only resolves inside the page that created it, so DownloadManager can't fetch
        // it.
        if (url.startsWith("blob:", ignoreCase = true)) {
            downloadBlob(webView, url, fileName, mimeType)
            return
        }

        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            openExternalUrl(url)
            return
        }

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setDescription("Downloading document")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setMimeType(mimeType)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
            .addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
        // The WebView's cookies for this URL go with the request, so downloads that need the POS
        // session are made as the same user.
        CookieManager.getInstance().getCookie(url)?.let { cookie ->
            request.addRequestHeader("Cookie", cookie)
        }

        // Any exception from enqueue becomes a long toast and is not propagated.
        runCatching {
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, "Download failed: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The page fetches the blob, reads it as a data URL and passes it, with the name and MIME
     * type, to the bridge's saveBase64; any error goes to downloadFailed. JSONObject.quote turns
     * each value into a quoted, escaped JavaScript string literal.
     */
    private fun downloadBlob(webView: WebView, url: String, fileName: String, mimeType: String) {
        val fetchAndSave = """
            (async function() {
              try {
                const response = await fetch(${JSONObject.quote(url)});
                const blob = await response.blob();
                const reader = new FileReader();
                reader.onloadend = function() {
                  window.GarmeNixAndroid.saveBase64(
                    reader.result,
                    ${JSONObject.quote(fileName)},
                    ${JSONObject.quote(mimeType)}
                  );
                };
                reader.readAsDataURL(blob);
              } catch (e) {
                window.GarmeNixAndroid.downloadFailed(String(e));
              }
            })();
        """.trimIndent()
        webView.evaluateJavascript(fetchAndSave, null)
        // The toast shows at once; the script runs on its own and reports back later through the
        // bridge.
        Toast.makeText(this, "Preparing document ...", Toast.LENGTH_SHORT).show()
    }

    private fun openExternalUrl(url: String) {
        // Any failure, such as no app handling the URL, ends in a toast.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The authority must match a FileProvider declared in the manifest with that name, or
     * getUriForFile throws; the read grant lets the chosen viewer open the content URI.
     */
    internal fun openDocumentFile(file: File, mimeType: String) {
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching {
            startActivity(Intent.createChooser(intent, "Open document"))
        }.onFailure {
            Toast.makeText(this, "No PDF viewer/print app installed", Toast.LENGTH_LONG).show()
        }
    }

    // ── Customer display host lifecycle ─────────────────────────────
    // Register this Activity as the customer display's host while it is
    // started, and unregister it when stopped. Failures are ignored.
    override fun onStart() {
        super.onStart()
        // The display host is registered after super.onStart and, in onStop, unregistered before
        // super.onStop, so it is registered only while the activity is started.
        try { GarmeNixApp.from(this).customerDisplay.onHostStart(this) } catch (_: Throwable) {}
    }

    override fun onStop() {
        try { GarmeNixApp.from(this).customerDisplay.onHostStop() } catch (_: Throwable) {}
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onPause, which pauses the WebView.
        if (::binding.isInitialized) binding.webview.onResume()
        // Background update check; does not block the resume path.
        UpdateChecker.checkInBackground(this)
        // Applied on every resume because the system bars can come back while the activity is in
        // the background.
        applyImmersiveSticky()
    }

    /**
     * With the sticky flag, a swipe shows the bars only briefly and they hide again without any
     * call from the app.
     */
    private fun applyImmersiveSticky() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
    }

    // ── Edge-swipe hint (one-time startup affordance) ────────────────
    // Shown once (persisted via SharedPrefs), then faded out after a
    // few seconds.
    private val uiPrefs by lazy {
        getSharedPreferences("garmenix_ui", MODE_PRIVATE)
    }

    /**
     * The shown flag is written inside the delayed runnable, along with the fade-out, and not when
     * the hint first appears.
     */
    private fun maybeShowEdgeSwipeHint() {
        if (uiPrefs.getBoolean(PREF_EDGE_HINT_SHOWN, false)) return
        if (!::binding.isInitialized) return
        val tv = binding.tvEdgeHint
        tv.visibility = View.VISIBLE
        tv.postDelayed({
            tv.animate()
                .alpha(0f)
                .setDuration(400)
                .withEndAction { tv.visibility = View.GONE }
                .start()
            uiPrefs.edit().putBoolean(PREF_EDGE_HINT_SHOWN, true).apply()
        }, 4_000L)
    }

    // ── Edge-swipe → menu bottom-sheet ───────────────────────────────
    // Intercept touches that start at the very top of the screen and
    // slide downward. If the slide passes a threshold, show the sheet
    // and consume the event so the WebView doesn't also scroll. Any
    // other touch passes through unchanged.
    private var edgeSwipeStartY = -1f
    private val edgeSwipeTopZoneDp = 24f
    private val edgeSwipeMinDistanceDp = 60f

    /**
     * Sees every touch before the WebView. With density 2, the top zone is 48 px and the threshold
     * is 120 px: a down at y=30 and a move to y=150 opens the menu, while a down at y=60 is never
     * tracked.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val density = resources.displayMetrics.density
        val topZonePx = edgeSwipeTopZoneDp * density
        val minDistancePx = edgeSwipeMinDistanceDp * density
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // -1 marks a gesture that did not start in the top zone, and later moves then
                // ignore it.
                edgeSwipeStartY = if (ev.y <= topZonePx) ev.y else -1f
            }
            MotionEvent.ACTION_MOVE -> {
                if (edgeSwipeStartY >= 0f && ev.y - edgeSwipeStartY >= minDistancePx) {
                    // Reset before the sheet opens, so further moves in the same gesture can't
                    // open a second sheet.
                    edgeSwipeStartY = -1f
                    showMenuBottomSheet()
                    return true   // consume — don't also scroll the page
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Ends tracking, so a later move without a fresh edge down can't trigger the menu.
                edgeSwipeStartY = -1f
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Builds the menu sheet afresh on every call, with row listeners and the printer rows shown or
     * hidden from the current configuration.
     */
    private fun showMenuBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(
            R.layout.sheet_main_menu, null,
        )
        dialog.setContentView(sheetView)

        sheetView.findViewById<TextView>(R.id.sheet_version).text =
            "v${BuildConfig.VERSION_NAME}"

        // Each navigation row starts its activity and closes the sheet.
        val launch: (Class<*>) -> Unit = { cls ->
            startActivity(Intent(this, cls))
            dialog.dismiss()
        }

        // Hide the printer entries when printing is disabled.
        val printerEnabled = GarmeNixApp.from(this).config.printerEnabled
        // The hidden rows keep their click listeners below; only their visibility changes.
        if (!printerEnabled) {
            listOf(
                R.id.item_discover,
                R.id.item_printers,
            ).forEach { rowId ->
                sheetView.findViewById<View>(rowId).visibility =
                    View.GONE
            }
        }

        sheetView.findViewById<View>(R.id.item_printers)
            .setOnClickListener { launch(PrintersListActivity::class.java) }
        sheetView.findViewById<View>(R.id.item_discover)
            .setOnClickListener { launch(DiscoveryActivity::class.java) }
        // Only this row is looked up with a safe call, so the layout may leave it out; the other
        // rows must exist or the call throws.
        sheetView.findViewById<View>(R.id.item_pair)
            ?.setOnClickListener { launch(SetupActivity::class.java) }
        sheetView.findViewById<View>(R.id.item_advanced)
            .setOnClickListener { launch(SettingsActivity::class.java) }
        sheetView.findViewById<View>(R.id.item_reload)
            .setOnClickListener {
                binding.webview.reload()
                dialog.dismiss()
            }
        sheetView.findViewById<View>(R.id.item_about)
            .setOnClickListener {
                dialog.dismiss()
                showAboutDialog()
            }

        // Looks up the dialog's sheet container after it is shown and posts, so the content has
        // been measured first. A peek height equal to the content height plus skipCollapsed makes
        // the sheet open fully expanded and close on drag down without a collapsed stop.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet,
            ) ?: return@setOnShowListener
            sheet.post {
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.isFitToContents = true
                behavior.skipCollapsed = true
                behavior.peekHeight = sheetView.height
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        dialog.show()
    }

    private fun showAboutDialog() {
        // Shows the same laravelHost value that the WebView loads and isPosOrigin checks.
        val host = GarmeNixApp.from(this).config.laravelHost
        val msg = getString(
            R.string.about_version,
            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
        ) + "\n\n" + getString(
            R.string.about_server,
            host,
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onPause() {
        // The WebView is paused before super.onPause, the reverse order of onResume.
        if (::binding.isInitialized) binding.webview.onPause()
        super.onPause()
    }

    /**
     * Settles a pending native print request in the WebView. Hops to the
     * UI thread and does nothing once the activity is destroyed.
     */
    internal fun settleNativePrint(requestId: String, resultJson: String) {
        // May be called from any thread; WebView calls must happen on the UI thread, and a
        // destroyed activity's WebView is no longer used.
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            if (!::binding.isInitialized) return@runOnUiThread
            binding.webview.evaluateJavascript(
                NativeRelayJs.settle(requestId, resultJson),
                null,
            )
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions grant
        // notifications without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Counts finger lifts inside a 96 dp square at the top-left of the WebView. Taps at 0, 1,000
     * and 2,000 ms open the menu; at 0, 1,000 and 3,000 ms the third tap falls outside the 2,500
     * ms window and starts a new count at 1.
     */
    private fun installHiddenSettingsGesture() {
        val zonePx = (96 * resources.displayMetrics.density).toInt()
        binding.webview.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP &&
                event.x <= zonePx && event.y <= zonePx
            ) {
                val now = System.currentTimeMillis()
                if (now - settingsTapStartedAt > 2_500) {
                    settingsTapStartedAt = now
                    settingsTapCount = 0
                }
                settingsTapCount++
                if (settingsTapCount in 1..2) {
                    Toast.makeText(this, "Backdoor tap $settingsTapCount/3", Toast.LENGTH_SHORT).show()
                }
                if (settingsTapCount >= 3) {
                    settingsTapCount = 0
                    settingsTapStartedAt = 0L
                    showMenuBottomSheet()
                }
            }
            // Returning false always lets the WebView handle the touch too, so taps in the corner
            // still reach the page.
            false
        }
    }

    companion object {
        /**
         * Key in the garmenix_ui preferences that records the edge-swipe hint as shown.
         */
        private const val PREF_EDGE_HINT_SHOWN = "edge_swipe_hint_shown"

        // Evaluated after the page finishes loading. Logs the Navigation
        // Timing phases as one "[PERF]" console line, each as ms since
        // navigation start.
        private const val PERF_TIMING_JS = """(function () {
  try {
    var t = performance.timing, n = t.navigationStart;
    console.log('[PERF] ttfb=' + (t.responseStart - n) +
      'ms download=' + (t.responseEnd - t.responseStart) +
      'ms domInteractive=' + (t.domInteractive - n) +
      'ms domContentLoaded=' + (t.domContentLoadedEventEnd - n) +
      'ms load=' + (t.loadEventEnd - n) + 'ms');
  } catch (e) {}
})();"""

        // Evaluated at every onPageFinished (installed once per page).
        // Replaces `window.print` with a console warning, and does the
        // same for `print` on iframes created later via
        // document.createElement('iframe') once they load.
        private const val PRINT_POLYFILL_JS = """(function () {
  if (window.__garmenixPrintShim) return;
  window.__garmenixPrintShim = true;
  var warn = function () {
    try {
      console.warn('[GarmeNix] window.print() is unsupported in the Android shell. ' +
        'Set printer print_mode to "poll" or "direct" — server auto-detects this ' +
        'agent via the GarmeNixAndroid UA suffix.');
    } catch (e) {}
  };
  try { window.print = warn; } catch (e) {}
  // Patch any iframe that loads later — common pattern for the
  // browser-print flow which renders the receipt inside a hidden
  // iframe then calls iframe.contentWindow.print().
  var origCreate = document.createElement;
  document.createElement = function (tag) {
    var el = origCreate.apply(this, arguments);
    if (String(tag).toLowerCase() === 'iframe') {
      el.addEventListener('load', function () {
        try { if (el.contentWindow) el.contentWindow.print = warn; } catch (e) {}
      });
    }
    return el;
  };
})();"""
    }
}
