package com.garmenix.printer.agent.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.config.AgentGlobalConfig
import com.garmenix.printer.agent.escpos.HtmlRasterizer
import com.garmenix.printer.agent.http.HttpServer
import com.garmenix.printer.agent.poller.DiagnosticsUploader
import com.garmenix.printer.agent.poller.Heartbeater
import com.garmenix.printer.agent.poller.JobPoller
import com.garmenix.printer.agent.poller.LanDiscovery
import com.garmenix.printer.agent.poller.LaravelClient
import com.garmenix.printer.agent.poller.RemotePrinter
import com.garmenix.printer.agent.printer.PaperWidthGuess
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.printer.driver.BluetoothDriver
import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.queue.InFlightJournal
import com.garmenix.printer.agent.queue.NativeRelay
import com.garmenix.printer.agent.queue.PrintQueue
import com.garmenix.printer.agent.ui.MainActivity
import com.garmenix.printer.agent.util.NetworkUtil

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import timber.log.Timber

class PrinterAgentService : Service() {

    private lateinit var client: LaravelClient
    private lateinit var printerManager: PrinterManager
    private lateinit var bluetoothDriver: BluetoothDriver
    private var builtinRouter: BuiltinPrinterRouter? = null

    @Volatile private var autoAddTried = false

    private lateinit var queue: PrintQueue
    private lateinit var discovery: LanDiscovery
    private lateinit var httpServer: HttpServer
    private lateinit var poller: JobPoller
    private lateinit var nativeRelay: NativeRelay
    private lateinit var heartbeater: Heartbeater

    // Logs and swallows uncaught coroutine failures so the agent stays up.
    private val crashGuard = CoroutineExceptionHandler { _, e ->
        Timber.e(e, "[Service] uncaught coroutine exception — swallowed to keep agent alive")
    }

    /**
     * SupervisorJob keeps one failed child (sync, HTTP, poller) from cancelling its siblings or
     * the scope, and crashGuard receives what would otherwise crash the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + crashGuard)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before any field below is assigned, so the companion getters can see a half-built
        // service; they guard each lateinit field with isInitialized for that reason.
        instance = this

        // Go foreground right away.
        try { startForegroundCompat(buildNotification(getString(R.string.notif_starting))) }
        catch (e: Exception) { Timber.e(e, "[Service] startForeground failed — service may be killed") }

        val app = GarmeNixApp.from(this)
        client  = app.laravelClient

        builtinRouter = BuiltinPrinterRouter(applicationContext)
        bluetoothDriver = BluetoothDriver(applicationContext)
        printerManager = PrinterManager(
            db               = app.db,
            usbDriver        = UsbDriver(applicationContext),
            builtinRouter    = builtinRouter,
            bluetoothDriver  = bluetoothDriver,
            context          = applicationContext,
        ).also { pm -> pm.onNeedResync = { syncPrinters() } }

        val journal = InFlightJournal(applicationContext)
        // Uploads diagnostics with the agent token or, failing that, the bootstrap key.
        val diag = DiagnosticsUploader(
            scope           = scope,
            uploadFn        = { payload -> client.uploadLogs(payload) },
            secretsProvider = { listOfNotNull(app.identity.token, app.config.bootstrapKey) },
        )
        queue = PrintQueue(
            db              = app.db,
            config          = app.config,
            printerManager  = printerManager,
            parentScope     = scope,
            journal         = journal,
            diagnostics     = diag,
        )
        discovery = LanDiscovery()
        httpServer = HttpServer(
            config        = app.config,
            identity      = app.identity,
            queue         = queue,
            printerManager = printerManager,
            db            = app.db,
            client        = client,
            scope         = scope,
            resyncPrinters = { syncPrinters() },
        )
        poller = JobPoller(client, queue, app.config, scope)
        nativeRelay = NativeRelay(
            queue            = queue,
            isDuplicate      = { id -> app.db.pendingJobDao().exists(id) },
            onPicked         = { id -> poller.trackRelayJob(id) },
            onDuplicate      = { id, reason -> poller.reportDuplicate(id, reason) },
            ownsPrinter      = { p ->
                printerManager.owns(p.printerId, p.printerUuid)
            },
        )
        heartbeater = Heartbeater(client, queue, printerManager, app.config, scope, { syncPrinters() },
            version = BuildConfig.VERSION_NAME)

        // Warm up the HTML rasterizer in the background once the service is alive.
        scope.launch {
            HtmlRasterizer.prewarm(applicationContext)
        }

        // Bring up HTTP + poller + registration.
        scope.launch {
            builtinRouter?.let { r ->
                Timber.i("[Service] Built-in printer vendor: ${r.getVendor()} (available=${r.isAvailable()})")
            }
            // The order matters: cached printers are restored, interrupted jobs are recovered,
            // then registration and sync run, and only then do the HTTP server, poller and
            // heartbeater start taking work.
            printerManager.restoreFromCache()
            // Recover in-flight jobs from any prior crash.
            queue.bootstrap { id -> poller.trackServerJob(id) }
                .forEach { job ->
                    poller.reportInterrupted(job.id, PrintQueue.INTERRUPTED_ERROR)
                }

            if (app.config.isConfigured) {
                client.ensureRegistered(
                    ip      = NetworkUtil.localIpv4(),
                    port    = app.config.serverPort,
                    version = BuildConfig.VERSION_NAME,
                )
            }
            // Runs even when the config check above fails; its own runCatching absorbs the
            // failure.
            syncPrinters()
            // Its own child, so a failed start (port taken) reaches crashGuard without keeping
            // the poller and heartbeater below from starting.
            scope.launch { httpServer.start() }
            poller.start()
            heartbeater.start()
            updateNotification(getString(R.string.notif_running))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Ask the OS to restart the service if it gets killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so requestResync returns false and the getters return null while teardown
        // runs.
        instance = null
        // Each stop is wrapped on its own so that one failure, or a lateinit field left unset by a
        // failed onCreate, does not skip the rest.
        runCatching { httpServer.stop() }
        runCatching { poller.stop() }
        runCatching { heartbeater.stop() }
        runCatching { builtinRouter?.release() }
        // Cancelled after the components stop, so their shutdown does not race a cancelled scope.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Register the built-in printer with the GarmeNix App when this host has one
     * and no matching printer row exists yet. A bonded bluetooth InnerPrinter is
     * registered as a `bluetooth` printer; otherwise the built-in driver is
     * registered as `sunmi_builtin`.
     *
     * Skips entirely on:
     *   - hosts without an available built-in printer driver
     *   - already-registered printers (matched by type, or by name or mac)
     *   - already-tried this session (avoid spamming App on transient failures)
     */
    private fun maybeAutoRegisterBuiltinPrinter(
        remotes: List<RemotePrinter>,
    ) {
        val router = builtinRouter ?: return
        if (!router.isAvailable()) return
        // If any remote is already typed sunmi_*, the user has registered.
        if (remotes.any { it.type.lowercase() in setOf("sunmi", "sunmi_builtin", "builtin") }) return
        // Only try once per session.
        if (autoAddTried) return
        // Set before the bluetooth lookup and the POST, so a failed or skipped attempt is not
        // retried until the service is recreated.
        autoAddTried = true

        // Look for a paired bluetooth InnerPrinter to get its MAC.
        val bondedInner = runCatching {
            // Any failure here, such as a SecurityException from a missing bluetooth permission,
            // yields null and falls through to the built-in connection payload.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            adapter?.bondedDevices?.firstOrNull {
                it.name?.contains("InnerPrinter", ignoreCase = true) == true
            }
        }.getOrNull()

        if (bondedInner != null) {
            // If an existing remote already looks like the inner printer (by name or mac), skip.
            val alreadyHasInner = remotes.any { remote ->
                remote.name.contains("InnerPrinter", ignoreCase = true) ||
                    remote.mac?.equals(bondedInner.address, ignoreCase = true) == true
            }
            // The name/mac check runs only when a bonded InnerPrinter was found; without one, any
            // non-sunmi remote list still leads to a POST.
            if (alreadyHasInner) return
        }

        val payload = if (bondedInner != null) {
            mapOf(
                "name" to "เครื่องพิมพ์ในตัว",
                "type" to "receipt",
                "connection" to "bluetooth",
                "mac" to bondedInner.address,
                "encoding" to "utf-8",
                "paper_width" to PaperWidthGuess.builtinPaperWidth(),
                "print_mode" to "poll",
            )
        } else {
            // No bonded bluetooth device but the built-in driver is available —
            // register via the builtin connection type.
            mapOf(
                "name" to "เครื่องพิมพ์ในตัว (${router.getVendor()})",
                "type" to "receipt",
                "connection" to "sunmi_builtin",
                "paper_width" to PaperWidthGuess.builtinPaperWidth(),
                "print_mode" to "poll",
            )
        }
        val label = if (bondedInner != null) {
            "Bluetooth InnerPrinter (${bondedInner.address})"
        } else {
            "AIDL (${router.getVendor()})"
        }

        // The registration POST runs on its own so it doesn't block the sync flow.
        Timber.i("[Service] auto-register: หัวพิมพ์ในตัว → $label")
        scope.launch {
            runCatching {
                val result = client.createPrinter(payload)
                if (result.ok) {
                    Timber.i("[Service] auto-register built-in printer ✓ — resync")
                    // Re-sync so the new row flows into the resolver immediately.
                    requestResync()
                } else if (result.status == 422 && result.body?.contains("existing_printer") == true) {
                    Timber.i("[Service] built-in printer already registered — resync existing config")
                    requestResync()
                } else {
                    Timber.w("[Service] auto-register built-in failed: ${result.error}")
                }
            }.onFailure { Timber.w("[Service] auto-register built-in error: ${it.message}") }
        }
    }

    /** Pull assigned printers from the GarmeNix App and load them into the resolver. */
    suspend fun syncPrinters() {
        runCatching {
            val ip = NetworkUtil.localIpv4()
            val port = GarmeNixApp.from(this).config.serverPort
            client.ensureRegistered(ip = ip, port = port, version = BuildConfig.VERSION_NAME)
            // A null response leaves the remote printers and global config exactly as they were.
            val resp = client.fetchMyPrinters() ?: return@runCatching
            printerManager.setRemote(resp.printers)
            // Apply the default Thai codepage pushed by the server.
            AgentGlobalConfig.updateFromRemote(resp.config?.defaultThaiCodepage)
            AgentGlobalConfig.updateBaseUrl(GarmeNixApp.from(this).config.laravelHost)
            Timber.i("[Service] synced ${resp.printers.size} printer(s) from GarmeNix App " +
                "(rev=${resp.revision}, defaultThaiCodepage=${AgentGlobalConfig.defaultThaiCodepage})")

            // One-shot built-in printer auto-registration. If this host is a built-in
            // machine and no printer row points at it yet, add one pointing
            // at the InnerPrinter (either AIDL or bluetooth MAC).
            maybeAutoRegisterBuiltinPrinter(resp.printers)
        }.onFailure { Timber.w("[Service] sync printers: ${it.message}") }
    }

    @Suppress("DEPRECATION")
    private fun startForegroundCompat(n: Notification) {
        val sdk = Build.VERSION.SDK_INT
        // Warn (rather than crash) when the connected-device FGS prerequisite
        // isn't granted; startForeground is still attempted.
        val prerequisiteGranted = ForegroundType.prerequisiteMet(sdk) { permission ->
            ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
        // The warning fires when prerequisiteMet reports false; startForeground is attempted
        // either way.
        if (!prerequisiteGranted) {
            Timber.w(
                "[Service] ไม่มีสิทธิ์เงื่อนไขของ FGS connectedDevice เลย (ROM ตัดสิทธิ์?) " +
                "— startForeground อาจถูกปฏิเสธ",
            )
        }
        // Pick exactly one startForeground call: typed when a type applies.
        val type = ForegroundType.forSdk(sdk)
        // A type of 0 selects the untyped overload, so exactly one startForeground call is made.
        if (type != 0) {
            startForeground(NOTIF_ID, n, type)
        } else {
            startForeground(NOTIF_ID, n)
        }
        Timber.i("[Service] foreground type=$type (sdk=$sdk)")
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIF_ID replaces the foreground notification in place instead of posting a
        // second one.
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        ensureChannel()
        // Request code 0 with the same intent yields the same PendingIntent on every rebuild;
        // FLAG_IMMUTABLE is mandatory from API 31.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.agent_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_printer)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(open)
            .build()
    }

    private fun ensureChannel() {
        // Channels exist only from API 26; below that, NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID, getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.notif_channel_desc) }
            nm.createNotificationChannel(ch)
        }
    }

    companion object {
        private const val CHANNEL_ID = "printer_agent_fg"
        private const val NOTIF_ID   = 1001

        @Volatile private var instance: PrinterAgentService? = null

        /**
         * True from the start of onCreate until the start of onDestroy, even before the components
         * are built.
         */
        internal val isRunning: Boolean get() = instance != null

        fun start(context: Context) {
            val i = Intent(context, PrinterAgentService::class.java)
            // From API 26, startForegroundService obliges the service to call startForeground
            // within a short window, which is why onCreate does it before any other setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i)
            } else {
                context.startService(i)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PrinterAgentService::class.java))
        }

        /**
         * Force an immediate re-sync of printers + agent config from the
         * GarmeNix App. Returns false when the service isn't running.
         */
        fun requestResync(): Boolean {
            val svc = instance ?: return false
            svc.scope.launch { svc.syncPrinters() }
            return true
        }

        fun getPrintQueue(): PrintQueue? {
            val svc = instance ?: return null
            // The instance may be visible before this field is assigned in onCreate, so null is
            // returned rather than throwing.
            return if (svc::queue.isInitialized) svc.queue else null
        }

        fun getJobPoller(): JobPoller? {
            val svc = instance ?: return null
            return if (svc::poller.isInitialized) svc.poller else null
        }

        /** Native relay of the running service — null while the service is down. */
        fun getNativeRelay(): NativeRelay? {
            val svc = instance ?: return null
            return if (svc::nativeRelay.isInitialized) svc.nativeRelay else null
        }

        /**
         * Test seam: the foreground service type of the running service.
         * `null` while no service instance exists; -1 below API 29.
         */
        @VisibleForTesting
        internal fun foregroundTypeForTest(): Int? {
            val svc = instance ?: return null
            // foregroundServiceType is only available from API 29.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                svc.foregroundServiceType
            } else {
                -1
            }
        }
    }
}
