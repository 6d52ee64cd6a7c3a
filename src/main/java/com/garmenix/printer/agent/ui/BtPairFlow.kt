/*
 * Walks the user through getting a Bluetooth printer ready to use: check permissions, scan, then
 * bond the chosen device. Permission checks come first, and each entry point passes its real work
 * to ensurePermissions as a callback. The scan keeps two lists, bonded and found, and current()
 * merges them for display. The scan clears and refills both lists. Pairing moves a device from
 * found into bonded through markBonded. All dialogs and pairing coroutines are tied to the
 * activity passed in.
 */
package com.garmenix.printer.agent.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.printer.bt.BtCandidate
import com.garmenix.printer.agent.printer.bt.BtDeviceRanker
import com.garmenix.printer.agent.printer.bt.BtPermissions
import com.garmenix.printer.agent.printer.bt.BtScanner
import kotlinx.coroutines.launch

/**
 * Pairs a Bluetooth printer: permission prompt → scan (bonded + discovered) →
 * auto-pair with the default PINs → on failure, ask for the printer's PIN and retry.
 */
class BtPairFlow(private val activity: AppCompatActivity) {

    /**
     * Lazy, so no BtScanner is built until a scan, stop or pair first touches it.
     */
    val scanner by lazy { BtScanner(activity) }

    /**
     * Devices the adapter already reports as bonded, plus any bonded later through markBonded.
     */
    private val bonded = mutableListOf<BtCandidate>()
    /**
     * Devices reported by the current discovery run, at most one entry per address.
     */
    internal val found = mutableListOf<BtCandidate>()

    fun current(): List<BtCandidate> = BtDeviceRanker.merge(bonded, found)

    private var onGranted: (() -> Unit)? = null
    /**
     * Registered when the object is constructed, because AndroidX only allows registering before
     * the activity is started; build this class during activity setup.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val then = onGranted
        // The callback is cleared before it runs, so a later permission result cannot replay an
        // old request. An empty result, such as a cancelled prompt, counts as denied.
        onGranted = null
        if (result.isNotEmpty() && result.values.all { it }) then?.invoke()
        else showDenied()
    }

    /** Runs [then] only after BT permissions are granted (prompting once). */
    fun ensurePermissions(then: () -> Unit) {
        val sdk = Build.VERSION.SDK_INT
        val missing = BtPermissions.missing(
            activity,
            BtPermissions.forScan(sdk),
        )
        // Everything is already granted, so [then] runs right away with no dialog.
        if (missing.isEmpty()) { then(); return }
        AlertDialog.Builder(activity)
            .setTitle("ขอสิทธิ์ใช้ Bluetooth")
            .setMessage(BtPermissions.rationale(sdk))
            .setPositiveButton("ดำเนินการต่อ") { _, _ ->
                onGranted = then
                // The callback is stored only when the user agrees. "Not now" drops [then] without
                // running it and without showing the denied help.
                permLauncher.launch(missing.toTypedArray())
            }
            .setNegativeButton("ไม่ใช่ตอนนี้", null)
            .show()
    }

    /** Bonded-immediately + live-streaming discovery. Calls [onUpdate] with
     *  (merged list, scanning?) as it changes. */
    fun scan(onUpdate: (List<BtCandidate>, Boolean) -> Unit) {
        ensurePermissions {
            // With no Bluetooth hardware, the user is only informed and the scan ends.
            if (!scanner.isSupported) {
                info("เครื่องนี้ไม่มี Bluetooth", "เลือกเครื่องพิมพ์แบบอื่น (USB / แลน / ในตัว)"); return@ensurePermissions
            }
            if (!scanner.isEnabled) {
                AlertDialog.Builder(activity)
                    .setTitle("Bluetooth ปิดอยู่")
                    .setMessage("เปิด Bluetooth ก่อน แล้วกดค้นหาอีกครั้ง")
                    .setPositiveButton("เปิด Bluetooth") { _, _ ->
                        runCatching { activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                    }
                    .setNegativeButton("ยกเลิก", null)
                    .show()
                // The user must return and scan again after enabling Bluetooth. Nothing resumes on
                // its own.
                return@ensurePermissions
            }
            // Discovery needs the Location service on (not just the permission); bonded devices still load.
            if (BtPermissions.locationServiceOff(activity)) {
                // This dialog does not return, so bonded devices still load and discovery is still
                // attempted.
                AlertDialog.Builder(activity)
                    .setTitle("เปิดตำแหน่ง (Location) ก่อน")
                    .setMessage(
                        "Android รุ่นนี้ค้นหาอุปกรณ์ Bluetooth ไม่ได้ถ้าปิด Location ของเครื่องอยู่ — เปิดแล้วกลับมากดค้นหาอีกครั้ง\n" +
                            "(เครื่องที่จับคู่ไว้แล้วยังแสดงในรายการตามปกติ)",
                    )
                    .setPositiveButton("เปิดหน้าตั้งค่าตำแหน่ง") { _, _ ->
                        runCatching { activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                    }
                    .setNegativeButton("ข้าม", null)
                    .show()
            }
            // Each scan starts fresh: bonded is reloaded from the adapter and results from the
            // last discovery are dropped.
            bonded.clear(); bonded += scanner.bonded(); found.clear()
            onUpdate(current(), true)
            // The first lambda gets one device at a time. The second signals that discovery
            // finished, which reports scanning as false.
            val started = scanner.startDiscovery(
                { c ->
                    // Replace any earlier entry with the same address (case-insensitive).
                    found.removeAll { it.address.equals(c.address, true) }
                    found += c
                    onUpdate(current(), true)
                },
                { onUpdate(current(), false) },
            )
            // If discovery never starts, send a single final update with scanning false so the
            // caller does not wait forever.
            if (!started) onUpdate(current(), false)
        }
    }

    fun stop() {
        scanner.stopDiscovery()
    }

    /** Ensure [c] is bonded, then run [then] (test / start). On failure asks
     *  for the printer's PIN and retries. */
    fun pairIfNeeded(c: BtCandidate, then: () -> Unit) {
        // A device that is already bonded skips both permissions and pairing.
        if (c.bonded) { then(); return }
        ensurePermissions {
            scanner.stopDiscovery()
            val pairingDialog = AlertDialog.Builder(activity)
                .setTitle("กำลังจับคู่ ${c.displayName}")
                .setMessage("ลองรหัส ${BtScanner.DEFAULT_PINS.joinToString(" / ")} ให้อัตโนมัติ\nถ้ามีหน้าต่างขอรหัสขึ้นมา ใส่ 0000 หรือ 1234 (ดูได้ที่ใบทดสอบของเครื่องพิมพ์)")
                .setCancelable(false).show()
            // The coroutine runs in the activity's lifecycle scope. The progress dialog is
            // dismissed before either outcome is handled.
            activity.lifecycleScope.launch {
                val r = scanner.pair(c.address)
                pairingDialog.dismiss()
                when (r) {
                    is BtScanner.PairResult.Paired -> { markBonded(c); then() }
                    is BtScanner.PairResult.Failed -> askPin(c, r.reason, then)
                }
            }
        }
    }

    /**
     * Each failure opens a new PIN dialog, which makes a retry loop. It ends only on success,
     * which runs [then], or on Cancel, which never runs [then].
     */
    private fun askPin(c: BtCandidate, reason: String, then: () -> Unit) {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "รหัสจับคู่ (PIN)"
        }
        val wrap = LinearLayout(activity).apply { setPadding(48, 8, 48, 0); addView(input) }
        AlertDialog.Builder(activity)
            .setTitle("จับคู่ไม่สำเร็จ")
            .setMessage("$reason\n\nใส่รหัสจับคู่ของเครื่องพิมพ์ (ดูจากใบทดสอบ: กดปุ่ม FEED ค้างตอนเปิดเครื่อง) แล้วกดลองอีกครั้ง — หรือเปิดเครื่องพิมพ์ใหม่ให้อยู่ใกล้ ๆ แล้วลองอีกครั้ง")
            .setView(wrap)
            .setPositiveButton("ลองอีกครั้ง") { _, _ ->
                val pin = input.text.toString().trim()
                activity.lifecycleScope.launch {
                    // A blank entry retries with all of DEFAULT_PINS. An entry of 1234 tries only
                    // listOf("1234").
                    val r = scanner.pair(c.address, if (pin.isEmpty()) BtScanner.DEFAULT_PINS else listOf(pin))
                    when (r) {
                        is BtScanner.PairResult.Paired -> { markBonded(c); then() }
                        is BtScanner.PairResult.Failed -> askPin(c, r.reason, then)
                    }
                }
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * Removes the address from both lists, ignoring case, and then adds one copy with bonded set
     * to true. After this, current() shows the device once, as bonded, without a rescan.
     */
    internal fun markBonded(c: BtCandidate) {
        found.removeAll { it.address.equals(c.address, true) }
        bonded.removeAll { it.address.equals(c.address, true) }
        bonded += c.copy(bonded = true)
    }

    /**
     * Shown when any requested permission is refused. It offers the app's system settings page so
     * the user can grant the permission there.
     */
    private fun showDenied() {
        val sdk = Build.VERSION.SDK_INT
        AlertDialog.Builder(activity)
            .setTitle("ยังไม่ได้รับสิทธิ์")
            .setMessage(BtPermissions.deniedHelp(sdk))
            .setPositiveButton("เปิดหน้าตั้งค่าแอป") { _, _ ->
                runCatching {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.packageName, null),
                        ),
                    )
                }
            }
            .setNegativeButton("ปิด", null)
            .show()
    }

    /**
     * A plain notice with a single OK button that closes it.
     */
    private fun info(title: String, msg: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setPositiveButton("ตกลง", null).show()
    }
}
