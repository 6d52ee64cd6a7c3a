/*
 * Shows one list of printer candidates and registers the chosen one with the backend as a receipt
 * or kitchen printer. The candidates come from USB, Bluetooth (paired devices plus an on-demand
 * scan), a LAN port scan and typed IP entries. All rows live in the shared items list, which the
 * inner Adapter reads directly, so every change to that list is followed by notifyDataSetChanged.
 * Tapping a row's receipt or kitchen button runs promptAdd, then preflightAndCreate, which pairs
 * unpaired Bluetooth peers or probes LAN targets. That leads to doCreate, which registers the
 * agent, creates the printer and asks the service to resync.
 */
package com.garmenix.printer.agent.ui

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityDiscoveryBinding
import com.garmenix.printer.agent.poller.DiscoveredItem
import com.garmenix.printer.agent.poller.LanDiscovery
import com.garmenix.printer.agent.printer.PrinterRegistration
import com.garmenix.printer.agent.printer.bt.BtCandidate
import com.garmenix.printer.agent.printer.bt.BtDeviceRanker
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.util.NetworkUtil
import kotlinx.coroutines.launch

/**
 * "Add printer" screen: lists USB, Bluetooth and LAN printers (the LAN is scanned on tap)
 * and lets staff register one as a receipt or kitchen printer.
 */
class DiscoveryActivity : AppCompatActivity() {

    private lateinit var b: ActivityDiscoveryBinding
    /**
     * Backing list for the RecyclerView. Rows are grouped only by their connection string ("usb",
     * "bluetooth", "lan"), which is how showBluetooth and runScan remove their own rows without
     * touching the others.
     */
    private val items = mutableListOf<DiscoveredItem>()
    private val adapter = Adapter()
    /**
     * Receives this activity at construction time. Its scanner supplies the bonded devices, it
     * also drives scanning and pairing, and it is stopped in onDestroy.
     */
    private val btFlow = BtPairFlow(this)
    /**
     * Maps an upper-cased MAC to the candidate behind each Bluetooth row, so preflightAndCreate
     * can tell whether the tapped device is bonded. It is rebuilt on every showBluetooth call, so
     * it holds only the set currently shown.
     */
    private val btByMac = mutableMapOf<String, BtCandidate>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDiscoveryBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.toolbar.setNavigationOnClickListener { finish() }

        b.rvDevices.layoutManager = LinearLayoutManager(this)
        b.rvDevices.adapter = adapter

        // Local USB printers appear immediately (no network probe needed); LAN scans on tap.
        addUsbDevices()
        // Only bonded devices are listed at start; nearby unpaired ones appear after the Bluetooth
        // scan button is tapped.
        addBluetoothDevices()

        b.btnScan.setOnClickListener { runScan() }
        b.btnManualAdd.setOnClickListener { promptManualIp() }
        b.btnScanBt.setOnClickListener { scanBluetooth() }
        // The hint shows this device's IPv4 and each /24 prefix to be scanned; for example, a
        // prefix 192.168.1. becomes "192.168.1.1..254". With no IP or no prefix, a warning to
        // check WiFi is shown instead.
        val ip = NetworkUtil.localIpv4()
        val subnets = NetworkUtil.localSubnet24s()
        b.tvNetwork.text = if (ip != null && subnets.isNotEmpty())
            "เครื่องนี้: $ip\nจะค้นหาใน: ${subnets.joinToString { "${it}1..254" }} พอร์ต 9100"
        else "⚠ ไม่พบเครือข่าย LAN — ตรวจ WiFi"
        b.tvStatus.text = "แตะ \"ค้นหาในเครือข่าย\" เพื่อหาเครื่องพิมพ์"
    }

    /** Local USB printers, shown straight away. */
    private fun addUsbDevices() {
        val driver = UsbDriver(applicationContext)
        // A failing USB enumeration is treated as no devices rather than crashing the screen.
        val usb = runCatching { driver.listDevices() }.getOrDefault(emptyList())
        usb.forEach {
            // USB rows get true in the boolean slot and are labelled with the product name, or a
            // generic label, plus vid:pid.
            items += DiscoveredItem(
                "usb", null, null, it.vid, it.pid,
                null, it.manufacturer, it.product, it.serial,
                true, "${it.product ?: "USB printer"} ${it.vid}:${it.pid}",
            )
        }
        adapter.notifyDataSetChanged()
        if (usb.isNotEmpty())
            b.tvStatus.text = "พบอุปกรณ์ USB ${usb.size} เครื่อง — แตะค้นหาเพื่อหาใน LAN ด้วย"
    }

    /** Bonded (paired) Bluetooth printer candidates, ranked — shown without scanning. */
    private fun addBluetoothDevices() {
        showBluetooth(BtDeviceRanker.merge(btFlow.scanner.bonded()))
    }

    /** Scan for nearby Bluetooth devices; the list is re-shown as the scan streams in. */
    private fun scanBluetooth() {
        // The callback can fire repeatedly while the scan runs. Each call replaces all Bluetooth
        // rows with the latest full list, and the progress bar follows the scanning flag.
        btFlow.scan { list, scanning ->
            showBluetooth(list)
            b.progress.visibility = if (scanning) View.VISIBLE else View.GONE
            b.tvStatus.text = if (scanning)
                "กำลังค้นหา Bluetooth … เปิดเครื่องพิมพ์ไว้ใกล้ ๆ (พบ ${list.size})"
            else "พบอุปกรณ์ Bluetooth ${list.size} ตัว — แตะ +ใบเสร็จ/+ครัว ที่เครื่องพิมพ์ (ยังไม่จับคู่ แอปจับคู่ให้)"
        }
    }

    /** Render Bluetooth candidates (replacing any previous set) beneath USB/LAN. */
    private fun showBluetooth(list: List<BtCandidate>) {
        // Old Bluetooth rows and their map entries are dropped first, so repeated calls never
        // duplicate a device. New rows are appended at the end of the list, after whatever rows
        // exist at that moment.
        items.removeAll { it.connection == "bluetooth" }
        btByMac.clear()
        list.forEach { c ->
            val mac = c.address.uppercase()
            btByMac[mac] = c
            val tags = buildList {
                if (BtDeviceRanker.isLikelyPrinter(c)) add("น่าจะเป็นเครื่องพิมพ์")
                add(if (c.bonded) "จับคู่แล้ว" else "ยังไม่จับคู่")
            }.joinToString(" · ")
            // The address doubles as the display name when the device reports none. The meta line
            // combines the address with tags for likely-printer and paired state, joined by " · ".
            items += DiscoveredItem(
                "bluetooth", null, null, null, null, c.address,
                null, c.name ?: c.address, null,
                c.bonded, "${c.address} · $tags",
            )
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * The Bluetooth flow is stopped before the activity is torn down, so a scan or pairing is not
     * left reporting to a destroyed screen.
     */
    override fun onDestroy() { btFlow.stop(); super.onDestroy() }

    /**
     * Manual add for printers that didn't show up in the scan. The entry goes through the
     * same probe + register path as a scanned one: a wrong IP fails the probe and is never saved.
     */
    private fun promptManualIp() {
        val ipField = EditText(this).apply { hint = "192.168.1.100"; inputType = InputType.TYPE_CLASS_PHONE }
        val portField = EditText(this).apply { hint = "9100"; inputType = InputType.TYPE_CLASS_NUMBER; setText("9100") }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(this@DiscoveryActivity).apply {
                text = "IP และพอร์ตเครื่องพิมพ์:"; textSize = 12f
            })
            addView(ipField); addView(portField)
        }
        AlertDialog.Builder(this)
            .setTitle("เพิ่มด้วย IP")
            .setView(box)
            .setPositiveButton("ถัดไป") { _, _ ->
                val ip = ipField.text.toString().trim()
                // A blank or non-numeric port falls back to 9100, while a blank IP closes the
                // dialog without adding anything.
                val port = portField.text.toString().toIntOrNull() ?: 9100
                if (ip.isBlank()) return@setPositiveButton
                // Manual rows go to the top and are not probed here; reachability is checked only
                // when a role is chosen. A later LAN scan removes them along with the scanned LAN
                // rows.
                items.add(0, DiscoveredItem(
                    "lan", ip, port, null, null, null,
                    null, null, null,
                    null, "manual entry",
                ))
                adapter.notifyDataSetChanged()
                Toast.makeText(this, "เพิ่มแล้ว — เลือกประเภทด้านล่าง", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    private fun runScan() {
        // Disabling the button prevents overlapping scans. The coroutine re-enables it when it
        // finishes, even if the scan threw, because runCatching absorbs the failure.
        b.btnScan.isEnabled = false
        b.progress.visibility = View.VISIBLE
        val subnets = NetworkUtil.localSubnet24s()
        // With no prefix found, the joined text is blank, so ifBlank shows just "LAN".
        b.tvStatus.text = "กำลังค้นหา ${subnets.joinToString(", ") { "${it}1..254" }.ifBlank { "LAN" }} ..."
        // Clears the LAN rows, manual entries included; USB and Bluetooth rows stay. The LAN
        // results are added when the scan ends.
        items.removeAll { it.connection == "lan" }
        adapter.notifyDataSetChanged()

        lifecycleScope.launch {
            // Any scan exception is reported as zero devices found.
            val found = runCatching { LanDiscovery().scan() }.getOrDefault(emptyList())
            b.btnScan.isEnabled = true
            b.progress.visibility = View.GONE
            b.tvStatus.text = "พบ ${found.size} อุปกรณ์"
            items.addAll(found)
            adapter.notifyDataSetChanged()
            if (found.isNotEmpty()) {
                // Report what was found to the backend; failures are ignored.
                runCatching { GarmeNixApp.from(this@DiscoveryActivity).laravelClient.pushDiscovered(found) }
            }
        }
    }

    /** Ask for the printer name, then probe reachability, then register. */
    private fun promptAdd(item: DiscoveredItem, role: String) {
        // Any role other than "kitchen" gets the receipt default name and dialog title.
        val defaultName = if (role == "kitchen") "Kitchen Printer" else "Receipt Printer"
        val nameField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = defaultName
            // The product name is prefilled when present and non-blank. selectAll lets the first
            // keystroke replace it.
            setText(item.product?.takeIf { it.isNotBlank() } ?: defaultName)
            selectAll()
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(this@DiscoveryActivity).apply {
                text = when (item.connection) {
                    "usb" -> "อุปกรณ์: USB ${item.vid}:${item.pid}"
                    "bluetooth" -> "อุปกรณ์: Bluetooth ${item.product ?: ""} ${item.mac}"
                    else -> "อุปกรณ์: LAN ${item.ipAddress}:${item.port ?: 9100}"
                }
                textSize = 12f
            })
            addView(nameField)
        }
        AlertDialog.Builder(this)
            .setTitle(if (role == "kitchen") "เพิ่มเครื่องพิมพ์ครัว" else "เพิ่มเครื่องพิมพ์ใบเสร็จ")
            .setView(box)
            .setPositiveButton("เพิ่ม") { _, _ ->
                preflightAndCreate(item, role, nameField.text.toString().ifBlank { nameField.hint.toString() })
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * Two preflight gates before registering:
     *  - Bluetooth: an unpaired known peer is paired first; only then registered.
     *  - LAN: the target is probed for reachability at tap time — unreachable or no IP →
     *    blocked with a message and nothing gets registered.
     * Everything else goes straight to registration.
     */
    private fun preflightAndCreate(item: DiscoveredItem, role: String, name: String) {
        if (item.connection == "bluetooth") {
            // A row whose MAC is missing or not in btByMac, or whose candidate is already bonded,
            // skips pairing and is registered directly by the check below.
            val cand = btByMac[(item.mac ?: "").uppercase()]
            if (cand != null && !cand.bonded) {
                btFlow.pairIfNeeded(cand) {
                    // Reloading the bonded list replaces any scanned Bluetooth rows with paired
                    // devices only, so the newly paired printer now shows as paired.
                    addBluetoothDevices()           // the printer is now in the bonded section
                    doCreate(item, role, name)
                }
                return
            }
        }
        if (item.connection != "lan") { doCreate(item, role, name); return }
        // A LAN row with a null or blank IP is refused with a dialog before any probe runs.
        val ip = item.ipAddress?.takeIf { it.isNotBlank() } ?: run { showConnectBlocked("ไม่พบ IP ของเครื่องพิมพ์"); return }
        val port = item.port ?: 9100
        Toast.makeText(this, "กำลังทดสอบ $ip:$port ...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // A probe exception counts the same as an unreachable target (null), and either case
            // stops registration.
            val verified = runCatching { LanDiscovery().probeTarget(ip, port) }.getOrNull()
            if (verified == null) {
                showConnectBlocked(
                    "เชื่อมต่อ $ip:$port ไม่ได้\n\nยังไม่ควรเพิ่มเครื่องนี้ — ตรวจ IP เครื่องพิมพ์, พอร์ต 9100, " +
                        "การแยกวง WiFi/LAN หรือโหมดเครือข่ายของเครื่องพิมพ์"
                )
                return@launch
            }
            // Register what was VERIFIED at tap time, not the older scan-time snapshot.
            doCreate(verified, role, name)
        }
    }

    private fun showConnectBlocked(message: String) {
        AlertDialog.Builder(this)
            .setTitle("เชื่อมต่อเครื่องพิมพ์ไม่ได้")
            .setMessage(message)
            .setPositiveButton("ตกลง", null)
            .show()
    }

    /**
     * First ensures the agent itself is registered with its local IPv4, configured server port and
     * app version. It then derives the paper width from the item and name, and creates the printer
     * from a payload built from item, role, name and width.
     */
    private fun doCreate(item: DiscoveredItem, role: String, name: String) {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            val r = app.laravelClient.run {
                ensureRegistered(NetworkUtil.localIpv4(), app.config.serverPort, BuildConfig.VERSION_NAME)
                val width = PrinterRegistration.paperWidthFor(item, name)
                createPrinter(PrinterRegistration.payloadFor(item, role, name, width))
            }
            // On success the service is asked to resync. If requestResync returns false, the toast
            // says the service is not running yet.
            if (r.ok) {
                val resynced = PrinterAgentService.requestResync()
                Toast.makeText(
                    this@DiscoveryActivity,
                    if (resynced) "✓ เพิ่ม \"$name\" แล้ว — กำลังซิงก์" else "✓ เพิ่ม \"$name\" แล้ว — บริการยังไม่ทำงาน (เปิดก่อน)",
                    Toast.LENGTH_LONG,
                ).show()
            } else if (r.status == 422 && r.body?.contains("existing_printer") == true) {
                // A 422 whose body mentions existing_printer is treated as the printer already
                // existing, so a resync is requested instead of showing an error dialog.
                val resynced = PrinterAgentService.requestResync()
                Toast.makeText(
                    this@DiscoveryActivity,
                    if (resynced) "✓ เครื่องพิมพ์นี้เชื่อมต่อแล้ว — กำลังซิงก์รายการ" else "เครื่องพิมพ์นี้มีอยู่แล้ว — กรุณาเปิดบริการแล้วกดซิงก์",
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                // Surface the backend's actual reason instead of a generic "failed".
                AlertDialog.Builder(this@DiscoveryActivity)
                    .setTitle("เพิ่มไม่สำเร็จ (HTTP ${r.status})")
                    .setMessage(r.error ?: "เกิดข้อผิดพลาด")
                    .setPositiveButton("ตกลง", null)
                    .show()
            }
        }
    }

    /**
     * Binds rows straight from the activity's items list and keeps no copy, so any change shows
     * once the adapter is notified.
     */
    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_discovery, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val item = items[pos]
            // Any connection other than usb or bluetooth, including manual entries, is rendered as
            // LAN, with the port defaulting to 9100.
            h.target.text = when (item.connection) {
                "usb" -> "USB ${item.vid}:${item.pid}" + (item.product?.let { p -> " — $p" } ?: "")
                "bluetooth" -> "Bluetooth — ${item.product ?: item.mac}"
                else -> "LAN ${item.ipAddress}:${item.port ?: 9100}"
            }
            // A null testMessage clears the meta line, so a recycled view does not keep a previous
            // row's text.
            h.meta.text = item.testMessage ?: ""
            // Listeners are set on every bind, so a recycled holder always acts on the item now at
            // its position.
            h.btnReceipt.setOnClickListener { promptAdd(item, "receipt") }
            h.btnKitchen.setOnClickListener { promptAdd(item, "kitchen") }
        }
    }

    /**
     * Looks up the four child views of item_discovery once per holder, so binding does no repeated
     * findViewById.
     */
    private class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val target: TextView = v.findViewById(R.id.tv_target)
        val meta: TextView = v.findViewById(R.id.tv_meta)
        val btnReceipt: MaterialButton = v.findViewById(R.id.btn_add_receipt)
        val btnKitchen: MaterialButton = v.findViewById(R.id.btn_add_kitchen)
    }
}
