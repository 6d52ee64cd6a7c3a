/*
 * Gives an operator screen for inspecting and resetting the print agent's local state: queue,
 * dead-letter and idempotency counts, cached printers, and host, token-hint and polling settings.
 * Every action runs in lifecycleScope, reads or changes the app's database, identity or config,
 * shows a Toast or dialog, and then usually calls refresh() so the storage and diagnostics cards
 * show the new state. Test print goes through the agent's own local HTTP endpoint instead of
 * calling the printer directly. Destructive actions that clear financial dedup keys or the whole
 * identity must pass a confirmation dialog first.
 */
package com.garmenix.printer.agent.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityMaintenanceBinding
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.service.PrinterAgentService
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maintenance — print diagnostics, queue inspection, dedup purge, factory reset.
 */
class MaintenanceActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener is attached, so every handler below can use it.
     */
    private lateinit var binding: ActivityMaintenanceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMaintenanceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnClose.setOnClickListener { finish() }

        // Fills both cards once on open; the Refresh button repeats the same query.
        refresh()
        binding.btnRefresh.setOnClickListener { refresh() }
        binding.btnTestPrint.setOnClickListener { testPrint() }
        binding.btnProbe.setOnClickListener { probeAll() }
        binding.btnLogs.setOnClickListener { startActivity(Intent(this, LogActivity::class.java)) }
        binding.btnClearQueue.setOnClickListener { clearQueue() }
        // "transient" matches no named branch in clearDedup, so it reaches the else branch and
        // clears only transient keys.
        binding.btnClearDedup.setOnClickListener { clearDedup("transient") }
        // Clearing every key, financial ones included, runs only after the operator accepts the
        // confirm dialog.
        binding.btnClearDedupAll.setOnClickListener { confirm("Reset Dedup (incl. Financial)?",
            "ความเสี่ยง: ใบเสร็จเดิมอาจถูกพิมพ์ซ้ำ") { clearDedup("all") } }
        binding.btnClearDlq.setOnClickListener { clearDlq() }
        binding.btnResync.setOnClickListener {
            // Returns false when no service instance is running, and the Toast says so; the
            // delayed refresh below runs either way.
            val ok = PrinterAgentService.requestResync()
            Toast.makeText(this,
                if (ok) "Re-syncing from Acme Register App…" else "Service not running — start it first",
                Toast.LENGTH_SHORT,
            ).show()
            // Refresh diagnostics shortly after so operator sees the change.
            lifecycleScope.launch {
                // Waits 1.5 s to give the resync time to change the counts; the coroutine is
                // cancelled if the activity is destroyed first.
                delay(1500)
                refresh()
            }
        }
        binding.btnClearCache.setOnClickListener { clearCache() }
        binding.btnFactoryReset.setOnClickListener { confirm("Factory Reset?",
            "ลบ identity + cache + queue ทั้งหมด — ต้อง pair ใหม่") { factoryReset() } }
    }

    /**
     * Loads the four counts and the printer cache, then builds two text blocks; both cards are
     * overwritten on each call.
     */
    fun refresh() {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            val pending = app.db.pendingJobDao().count()
            val dlq = app.db.deadLetterDao().count()
            val dedup = app.db.idempotencyDao().count()
            val cache = app.db.printerCacheDao().all()
            binding.tvStorage.text = """
                Pending queue:   $pending
                Dead-letter:     $dlq
                Idempotency:     $dedup keys
                Printer cache:   ${cache.size}
            """.trimIndent()

            // Diagnostics card shows host + token hint.
            val identity = app.identity
            val cfg = app.config
            val sb = StringBuilder()
            sb.appendLine("Host:    ${cfg.laravelHost}")
            // tokenHint() can be null, for example before pairing, and then "(none)" is shown.
            sb.appendLine("Token:   ${identity.tokenHint() ?: "(none)"}")
            sb.appendLine("Approved: ${identity.approved}")
            sb.appendLine("Polling:  ${cfg.pollerEnabled} every ${cfg.pollIntervalMs}ms")
            sb.appendLine("Printers in cache:")
            if (cache.isEmpty()) {
                sb.appendLine("  (none — agent not synced yet)")
            } else {
                cache.forEach { p ->
                    val addr = p.ip ?: "vid=${p.vid}/pid=${p.pid}"
                    val port = p.port ?: ""
                    sb.appendLine("  • ${p.agentId} | ${p.name} | ${p.type} | $addr:$port")
                }
            }
            binding.tvDiagnostics.text = sb.toString()
        }
    }

    /**
     * Probes each cached printer one after another and shows all results in a single dialog.
     */
    private fun probeAll() {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            val cache = app.db.printerCacheDao().all()
            if (cache.isEmpty()) {
                Toast.makeText(this@MaintenanceActivity,
                    "No printers in cache", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Builds a fresh manager for this probe run; restoreFromCache() must come before
            // probe() so the manager knows the agent IDs being probed.
            val mgr = PrinterManager(app.db)
            mgr.restoreFromCache()
            val results = StringBuilder()
            cache.forEach { p ->
                val s = mgr.probe(p.agentId)
                // The 9100 fallback only affects the displayed text, not what probe() uses.
                results.appendLine("${p.agentId} (${p.ip ?: "—"}:${p.port ?: 9100}): $s")
            }
            // Uses the platform AlertDialog here, while confirm() uses the AppCompat one.
            android.app.AlertDialog.Builder(this@MaintenanceActivity)
                .setTitle("Probe results")
                .setMessage(results.toString())
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Sends a test job for the first cached printer only, through the agent's own /print endpoint
     * on loopback.
     */
    private fun testPrint() {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            val printers = app.db.printerCacheDao().all()
            if (printers.isEmpty()) {
                Toast.makeText(this@MaintenanceActivity,
                    "No printers cached — sync from Acme Register App first",
                    Toast.LENGTH_LONG).show()
                return@launch
            }
            val target = printers.first()
            try {
                val httpUrl = "http://127.0.0.1:${app.config.serverPort}/print"
                val token = app.config.serverApiKey
                // The current time in milliseconds goes into the id, so repeated tests do not
                // share a job id.
                val payload = """{"id":"test-${System.currentTimeMillis()}","type":"test","printer_id":"${target.agentId}","data":{}}"""

                // Any HTTP status code, error codes included, is shown as it is.
                val code = postLocal(httpUrl, token, payload)
                Toast.makeText(this@MaintenanceActivity,
                    "Test job queued for ${target.agentId}: HTTP $code",
                    Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Connection failures, such as no local server listening on serverPort, or
                // timeouts arrive here as exceptions instead of HTTP codes.
                Toast.makeText(this@MaintenanceActivity,
                    "Test print error: ${e.message}",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs on Dispatchers.IO and returns only the status code; the response body is never read.
     */
    private suspend fun postLocal(url: String, token: String?, body: String): Int {
        return withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.doOutput = true
            // Allows 3 s to connect and 5 s to read, so a stuck local server makes postLocal throw
            // instead of hanging the coroutine.
            conn.connectTimeout = 3000
            conn.readTimeout = 5000
            try {
                conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status line;
                // disconnect() in finally releases the connection even if writing or reading
                // throws.
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun clearQueue() {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            // A running service's lanes hold its pending jobs too, so its queue clears both.
            val n = PrinterAgentService.getPrintQueue()?.clearAll() ?: app.db.pendingJobDao().clearAll()
            Toast.makeText(this@MaintenanceActivity,
                "Cleared $n pending", Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    /**
     * Unknown scope strings fall through to clearTransient(), the same as "transient".
     */
    fun clearDedup(scope: String) {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            val n = when (scope) {
                "all" -> app.db.idempotencyDao().clearAll()
                "financial" -> app.db.idempotencyDao().clearFinancial()
                else -> app.db.idempotencyDao().clearTransient()
            }
            Toast.makeText(this@MaintenanceActivity,
                "Cleared $n keys ($scope)", Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    private fun clearDlq() {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            val n = app.db.deadLetterDao().clearAll()
            Toast.makeText(this@MaintenanceActivity,
                "Cleared $n DLQ entries", Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    private fun clearCache() {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            // Only the local table is emptied; the Toast tells the operator to restart the service
            // to refetch the printers.
            app.db.printerCacheDao().clearAll()
            Toast.makeText(this@MaintenanceActivity,
                "Printer cache cleared — restart service to refetch",
                Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    /**
     * The service is stopped before the database is cleared, so its in-memory lanes are not left
     * holding jobs that were removed from the tables.
     */
    fun factoryReset() {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            PrinterAgentService.stop(this@MaintenanceActivity)
            app.db.pendingJobDao().clearAll()
            app.db.deadLetterDao().clearAll()
            app.db.idempotencyDao().clearAll()
            app.db.printerCacheDao().clearAll()
            // Identity and config are wiped after the tables, removing pairing and host settings;
            // this is why Setup opens next.
            app.identity.wipe()
            app.config.wipe()
            Toast.makeText(this@MaintenanceActivity,
                "Factory reset complete — please restart app",
                Toast.LENGTH_LONG).show()
            // NEW_TASK with CLEAR_TASK starts Setup in a new task, and finishAffinity() closes
            // this task's activities, so Back cannot return to the reset screens.
            startActivity(Intent(this@MaintenanceActivity, SetupActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finishAffinity()
        }
    }

    /**
     * onYes runs only on the positive button; the negative button has no listener and just
     * dismisses the dialog.
     */
    private fun confirm(title: String, msg: String, onYes: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title).setMessage(msg)
            .setPositiveButton("ยืนยัน") { _, _ -> onYes() }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }
}
