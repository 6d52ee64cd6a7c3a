package com.garmenix.printer.agent.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.databinding.ActivityPrintersBinding
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.service.PrinterAgentService
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the cached printers, with Test, Probe and Manage actions.
 */
class PrintersListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrintersBinding
    /**
     * Single backing list shared by refresh and Adapter; refresh replaces its contents wholesale
     * and then calls notifyDataSetChanged.
     */
    private val items = mutableListOf<PrinterCacheEntity>()
    /**
     * Created at construction as an inner class so it reads items directly; it is attached to the
     * RecyclerView in onCreate.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrintersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.rvPrinters.layoutManager = LinearLayoutManager(this)
        binding.rvPrinters.adapter = adapter

        // Advanced options live behind the overflow menu.
        binding.toolbar.inflateMenu(R.menu.printer_dashboard_menu)
        // Toolbar menu clicks go through onAdvancedMenu, which returns false for ids it does not
        // handle.
        binding.toolbar.setOnMenuItemClickListener { onAdvancedMenu(it.itemId) }
        binding.btnResync.setOnClickListener { doResync() }
        binding.btnDiscover.setOnClickListener {
            startActivity(Intent(this, DiscoveryActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means returning from Discovery, Setup or Settings shows
        // current cache rows without extra callbacks.
        refresh()
    }

    private fun doResync() {
        // requestResync returns whether the request was queued; false shows a not-running toast,
        // but the delayed refresh below still runs either way.
        val queued = PrinterAgentService.requestResync()
        Toast.makeText(this,
            if (queued) "กำลังซิงก์…" else "บริการยังไม่ทำงาน",
            Toast.LENGTH_SHORT).show()
        // Give the resync 1.5s, then reload.
        lifecycleScope.launch {
            // The delay runs in lifecycleScope, so it is cancelled with the activity and refresh
            // is not reached after destruction.
            delay(1500)
            refresh()
        }
    }

    /**
     * Returning true marks the item as consumed; the menu resync and btnResync both go through
     * doResync.
     */
    private fun onAdvancedMenu(id: Int): Boolean = when (id) {
        R.id.action_resync -> { doResync(); true }
        R.id.action_maintenance -> {
            startActivity(Intent(this, MaintenanceActivity::class.java)); true
        }
        R.id.action_logs -> {
            startActivity(Intent(this, LogActivity::class.java)); true
        }
        R.id.action_change_store -> {
            startActivity(Intent(this, SetupActivity::class.java)); true
        }
        R.id.action_unpair -> { confirmUnpair(); true }
        R.id.action_settings -> {
            startActivity(Intent(this, SettingsActivity::class.java)); true
        }
        else -> false
    }

    private fun confirmUnpair() {
        AlertDialog.Builder(this)
            .setTitle("ยกเลิกการเชื่อม")
            .setMessage(
                "ยกเลิกการจับคู่กับร้านนี้? " +
                "ต้องจับคู่ใหม่เพื่อใช้งานอีกครั้ง"
            )
            .setPositiveButton("ยืนยัน") { _, _ ->
                val app = GarmeNixApp.from(this)
                // The service is stopped first, then identity and config are wiped, before setup
                // is launched.
                PrinterAgentService.stop(this)
                app.identity.wipe()
                app.config.wipe()
                Toast.makeText(this, "ยกเลิกการเชื่อมแล้ว", Toast.LENGTH_SHORT).show()
                // Drop the operator back through setup so they can pair
                // a different store on this same device.
                startActivity(
                    Intent(this, SetupActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // CLEAR_TASK with NEW_TASK starts setup as the root of a new task, and
                // finishAffinity finishes this activity and those below it with the same affinity,
                // so Back cannot return here.
                finishAffinity()
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    private fun refresh() {
        val app = GarmeNixApp.from(this)
        // Header shows which store this terminal is paired to and whether
        // it's actually online.
        val storeName = app.identity.name.ifBlank { "ร้านของคุณ" }
        // Online needs both a token and approval; the when below checks the same flags in order,
        // e.g. a token without approval gives the pending text and the muted colour.
        val online = app.identity.hasToken && app.identity.approved
        val statusText = when {
            !app.identity.hasToken -> "ยังไม่ได้จับคู่"
            !app.identity.approved -> "รออนุมัติ"
            else -> "ออนไลน์"
        }
        binding.tvStoreHeader.text = "เชื่อมต่อกับ $storeName — $statusText"
        binding.tvStoreHeader.setBackgroundColor(
            ContextCompat.getColor(
                this,
                if (online) R.color.success_green else R.color.ink_muted,
            )
        )
        // lifecycleScope's default dispatcher is the main thread, so items, the adapter and the
        // summary are updated there once the rows return.
        lifecycleScope.launch {
            val rows = app.db.printerCacheDao().all()
            items.clear()
            items.addAll(rows)
            adapter.notifyDataSetChanged()
            // An empty cache shows a hint to add or sync printers; otherwise the count, e.g. 3
            // rows gives "3 เครื่องพิมพ์".
            binding.tvSummary.text = if (rows.isEmpty())
                "ยังไม่มีเครื่องพิมพ์ — แตะ \"เพิ่มเครื่องพิมพ์\" หรือซิงก์จาก GarmeNix"
            else
                "${rows.size} เครื่องพิมพ์"
        }
    }

    private fun testPrint(p: PrinterCacheEntity) {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            // Emit a tiny test job via the local /print endpoint.
            // Use HttpURLConnection — stdlib, no extra deps.
            val res = withContext(Dispatchers.IO) {
                // runCatching turns connection, write or response exceptions into a failed Result,
                // which the failure toast reports by its message.
                runCatching {
                    // Port and bearer key are read from app.config on each test print.
                    val url = URL("http://127.0.0.1:${app.config.serverPort}/print")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer ${app.config.serverApiKey}")
                        doOutput = true
                        connectTimeout = 3000
                        readTimeout = 5000
                    }
                    // The id embeds the current time in milliseconds, so separate test jobs get
                    // distinct ids; printer_id is the row's agentId and data is an empty object.
                    val body = """{"id":"test-${System.currentTimeMillis()}","type":"test","printer_id":"${p.agentId}","data":{}}"""
                    try {
                        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                        // Reading responseCode sends the request and waits for the status; finally
                        // disconnects whether the write or read succeeds or throws.
                        conn.responseCode
                    } finally {
                        conn.disconnect()
                    }
                }
            }
            // Any returned status lands here, 4xx and 5xx included; the toast shows the code and
            // points the operator to the log screen for the outcome.
            res.onSuccess { code ->
                Toast.makeText(this@PrintersListActivity,
                    "ส่งเข้าคิวแล้ว → HTTP $code (ดูผลใน บันทึก)",
                    Toast.LENGTH_LONG).show()
            }.onFailure {
                Toast.makeText(this@PrintersListActivity,
                    "ผิดพลาด: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Rename, change the type of, or delete a printer on the server. */
    private fun showManageMenu(p: PrinterCacheEntity) {
        // A null or blank uuid blocks all three management actions; updatePrinter and doDelete
        // also return early on a null uuid.
        if (p.uuid.isNullOrBlank()) {
            // Without a uuid the server can't address this printer.
            AlertDialog.Builder(this)
                .setTitle("จัดการไม่ได้")
                .setMessage("เครื่องพิมพ์นี้ยังไม่มีรหัสอ้างอิง (uuid) — กด \"ซิงก์\" ก่อนแล้วลองใหม่")
                .setPositiveButton("OK", null).show()
            return
        }
        val items = arrayOf<CharSequence>(
            "แก้ไขชื่อ",
            "เปลี่ยนประเภท (ใบเสร็จ/ครัว)",
            "ลบเครื่องพิมพ์",
        )
        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setItems(items) { _, which ->
                when (which) {
                    // which is the index into the items array above, so the order of the three
                    // labels must match these branches.
                    0 -> promptRename(p)
                    1 -> promptChangeType(p)
                    2 -> confirmDelete(p)
                }
            }
            .setNegativeButton("ปิด", null).show()
    }

    private fun promptRename(p: PrinterCacheEntity) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            // The cursor is placed at the end of the current name.
            setText(p.name); setSelection(text.length)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, not dp.
            setPadding(48, 16, 48, 0); addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("แก้ไขชื่อเครื่องพิมพ์")
            .setView(wrap)
            .setPositiveButton("บันทึก") { _, _ ->
                val newName = input.text.toString().trim()
                // The name is trimmed; a blank or unchanged name closes the dialog without any
                // server call.
                if (newName.isNotBlank() && newName != p.name) {
                    updatePrinter(p, mapOf("name" to newName), "เปลี่ยนชื่อแล้ว")
                }
            }
            .setNegativeButton("ยกเลิก", null).show()
    }

    private fun promptChangeType(p: PrinterCacheEntity) {
        // Only the receipt and kitchen roles are offered.
        val keys = arrayOf("receipt", "kitchen")
        val labels = arrayOf<CharSequence>(
            "ใบเสร็จ (Receipt)",
            "ครัว (Kitchen)",
        )
        // Any role other than kitchen preselects receipt; the radio callback updates selected, and
        // the save button reads it.
        var selected = if (p.role == "kitchen") 1 else 0
        AlertDialog.Builder(this)
            .setTitle("เปลี่ยนประเภทเครื่องพิมพ์")
            .setSingleChoiceItems(labels, selected) { _, which -> selected = which }
            .setPositiveButton("บันทึก") { _, _ ->
                val role = keys[selected]
                // Choosing the current role sends nothing; a stored role outside the two keys,
                // such as null, always differs and is sent. The payload key is "type", although
                // the cache field is role.
                if (role != p.role) {
                    updatePrinter(
                        p,
                        mapOf("type" to role),
                        if (role == "kitchen") "เปลี่ยนเป็นเครื่องครัวแล้ว" else "เปลี่ยนเป็นเครื่องใบเสร็จแล้ว",
                    )
                }
            }
            .setNegativeButton("ยกเลิก", null).show()
    }

    private fun confirmDelete(p: PrinterCacheEntity) {
        AlertDialog.Builder(this)
            .setTitle("ลบเครื่องพิมพ์")
            .setMessage("ลบ \"${p.name}\" ออกจากร้านนี้? งานพิมพ์จะไม่ส่งไปเครื่องนี้อีก")
            .setPositiveButton("ลบ") { _, _ -> doDelete(p) }
            .setNegativeButton("ยกเลิก", null).show()
    }

    private fun updatePrinter(p: PrinterCacheEntity, payload: Map<String, Any?>, okMsg: String) {
        val app = GarmeNixApp.from(this)
        // p.uuid is nullable, so it is checked again here even though showManageMenu already stops
        // on null or blank.
        val uuid = p.uuid ?: return
        lifecycleScope.launch {
            // res carries ok, status and error; a failure shows them in a dialog and skips the
            // resync.
            val res = app.laravelClient.updatePrinter(uuid, payload)
            if (!res.ok) {
                // Show the server's status and error text.
                AlertDialog.Builder(this@PrintersListActivity)
                    .setTitle("บันทึกไม่สำเร็จ (HTTP ${res.status})")
                    .setMessage(res.error ?: "เกิดข้อผิดพลาด")
                    .setPositiveButton("OK", null).show()
                return@launch
            }
            // Pull the change back with a resync right away.
            PrinterAgentService.requestResync()
            Toast.makeText(this@PrintersListActivity, "✓ $okMsg — กำลังซิงก์…", Toast.LENGTH_SHORT).show()
            delay(1500)
            refresh()
        }
    }

    private fun doDelete(p: PrinterCacheEntity) {
        val app = GarmeNixApp.from(this)
        val uuid = p.uuid ?: return
        lifecycleScope.launch {
            // deletePrinter reports only a Boolean, so any failure gets the same generic
            // connection message.
            val ok = app.laravelClient.deletePrinter(uuid)
            if (!ok) {
                Toast.makeText(this@PrintersListActivity, "ลบไม่สำเร็จ — ตรวจการเชื่อมต่อ", Toast.LENGTH_LONG).show()
            } else {
                // Resync so the removal reaches this device, then reload.
                PrinterAgentService.requestResync()
                Toast.makeText(this@PrintersListActivity, "✓ ลบแล้ว — กำลังซิงก์…", Toast.LENGTH_SHORT).show()
                delay(1500)
                refresh()
            }
        }
    }

    private fun probeOne(p: PrinterCacheEntity) {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            // Build a one-off PrinterManager from the cache to probe this printer.
            val pm = PrinterManager(
                db = app.db,
                usbDriver = UsbDriver(applicationContext),
            )
            // restoreFromCache runs before probe so this new manager holds the cached printers;
            // probe's text result is shown as the dialog message.
            pm.restoreFromCache()
            val msg = pm.probe(p.agentId)
            AlertDialog.Builder(this@PrintersListActivity)
                .setTitle("ตรวจการเชื่อมต่อ ${p.agentId}")
                .setMessage(msg)
                .setPositiveButton("ตกลง", null)
                .show()
        }
    }

    /**
     * Inner, so it reads the activity's items and can call testPrint, probeOne and showManageMenu.
     */
    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_printer, parent, false))
        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val p = items[pos]
            h.name.text = "${p.name}  ·  ${p.agentId}"
            // The target line depends on type, e.g. usb with vid 1234 and a null pid gives "USB
            // 1234:?"; unknown types fall back to LAN with port 9100 when none is stored, and the
            // role is appended.
            h.target.text = when (p.type) {
                "bluetooth"     -> "Bluetooth ${p.mac ?: ""}".trim()
                "usb"           -> "USB ${p.vid ?: "?"}:${p.pid ?: "?"}"
                "sunmi_builtin" -> "เครื่องในตัว"
                else            -> "LAN ${p.ip ?: "?"}:${p.port ?: 9100}"
            } + " · ${p.role}"

            // Show the paper width on the list.
            h.paperBadge.text = "${p.paperWidth}mm"
            // Status badge stays a neutral gray dot; no live state is shown.
            h.statusBadge.text = "●"
            h.statusBadge.setBackgroundColor(Color.parseColor("#6B7280"))

            // Listeners are set again on every bind, so a recycled holder acts on the row it
            // currently shows.
            h.btnTest.setOnClickListener { testPrint(p) }
            h.btnProbe.setOnClickListener { probeOne(p) }
            h.btnManage.setOnClickListener { showManageMenu(p) }
        }
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding only sets values.
     */
    private class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.tv_name)
        val target: TextView = v.findViewById(R.id.tv_target)
        val paperBadge: TextView = v.findViewById(R.id.tv_paper_badge)
        val statusBadge: TextView = v.findViewById(R.id.tv_status_badge)
        val btnTest: MaterialButton = v.findViewById(R.id.btn_test)
        val btnProbe: MaterialButton = v.findViewById(R.id.btn_probe)
        val btnManage: MaterialButton = v.findViewById(R.id.btn_manage)
    }
}
