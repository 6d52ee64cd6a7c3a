package com.garmenix.printer.agent.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.databinding.ActivityReadinessBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReadinessActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReadinessBinding
    /**
     * Set once preparation starts; with selectedPrinter it decides whether onResume polls again.
     */
    private var preparationStarted = false
    /**
     * Stays null until showReady runs, so the test button does nothing before a printer is found.
     */
    private var selectedPrinter: PrinterCacheEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReadinessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnPrimary.setOnClickListener { openPos() }
        binding.btnSecondary.setOnClickListener { openDiscovery() }
        binding.btnTest.setOnClickListener { selectedPrinter?.let(::testPrint) }
    }

    override fun onResume() {
        super.onResume()
        // Polls again when no printer has been selected yet, for example after returning from
        // discovery; once a printer is shown, resuming does not poll.
        if (!preparationStarted || selectedPrinter == null) prepareDevice()
    }

    private fun prepareDevice() {
        preparationStarted = true
        // The service is started before the resync request so the request has a running agent to
        // reach.
        PrinterAgentService.start(this)
        PrinterAgentService.requestResync()
        lifecycleScope.launch {
            binding.tvConfig.text = "… กำลังดาวน์โหลดการตั้งค่า"
            binding.tvPrinter.text = "○ รอค้นหาเครื่องพิมพ์"
            var printers = emptyList<PrinterCacheEntity>()
            // Poll the printer cache once a second, asking for a resync every third attempt
            for (attempt in 1..15) {
                // At most 15 attempts, each after a one-second delay, so the wait is about 15
                // seconds; a resync is requested after attempts 3, 6, 9, 12 and 15 while the cache
                // stays empty.
                delay(1_000)
                printers = GarmeNixApp.from(this@ReadinessActivity).db.printerCacheDao().all()
                if (printers.isNotEmpty()) break
                if (attempt % 3 == 0) PrinterAgentService.requestResync()
            }
            // The config line is marked done whether or not printers arrived; only the printer
            // line and the buttons depend on the result.
            binding.tvConfig.text = "✓ ดาวน์โหลดการตั้งค่าแล้ว"
            binding.tvConfig.setTextColor(getColor(R.color.success_green))
            // Only the first cached printer is shown and used for the test print.
            if (printers.isNotEmpty()) showReady(printers.first()) else showNeedsPrinter()
        }
    }

    private fun showReady(printer: PrinterCacheEntity) {
        selectedPrinter = printer
        binding.progress.progress = 4
        binding.tvStep.text = "ขั้นตอน 4 จาก 4"
        binding.tvTitle.text = "เครื่องนี้พร้อมใช้งาน"
        binding.tvSubtitle.text = "เชื่อมต่อร้านและเครื่องพิมพ์เรียบร้อยแล้ว"
        binding.tvPrinter.text = "✓ พบเครื่องพิมพ์ ${printer.name}"
        binding.tvPrinter.setTextColor(getColor(R.color.success_green))
        binding.layoutPrinter.visibility = View.VISIBLE
        binding.tvPrinterName.text = printer.name
        binding.tvPrinterDetail.text = printerDescription(printer)
        binding.btnPrimary.isEnabled = true
        binding.btnPrimary.text = "เสร็จสิ้นและเริ่มขาย"
        // The listeners are set again because showNeedsPrinter may have swapped the two buttons'
        // actions during an earlier pass.
        binding.btnPrimary.setOnClickListener { openPos() }
        binding.btnSecondary.visibility = View.VISIBLE
        binding.btnSecondary.text = "เพิ่มเครื่องพิมพ์อีกเครื่อง"
        binding.btnSecondary.setOnClickListener { openDiscovery() }
    }

    /**
     * selectedPrinter is left as it was, so the test button keeps whatever target it had.
     */
    private fun showNeedsPrinter() {
        binding.progress.progress = 3
        binding.tvTitle.text = "ยังไม่พบเครื่องพิมพ์"
        binding.tvSubtitle.text = "เชื่อมต่อร้านแล้ว เหลือเพียงเพิ่มเครื่องพิมพ์"
        binding.tvPrinter.text = "! ไม่พบเครื่องพิมพ์ในตัว, USB หรือที่ตั้งค่าไว้"
        binding.tvPrinter.setTextColor(getColor(R.color.warning_amber))
        binding.btnPrimary.isEnabled = true
        binding.btnPrimary.text = "ค้นหาเครื่องพิมพ์"
        binding.btnPrimary.setOnClickListener { openDiscovery() }
        binding.btnSecondary.visibility = View.VISIBLE
        binding.btnSecondary.text = "ข้ามและตั้งค่าทีหลัง"
        binding.btnSecondary.setOnClickListener { openPos() }
    }

    private fun openDiscovery() { startActivity(Intent(this, DiscoveryActivity::class.java)) }

    private fun testPrint(printer: PrinterCacheEntity) {
        binding.btnTest.isEnabled = false
        binding.btnTest.text = "กำลังพิมพ์…"
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val app = GarmeNixApp.from(this@ReadinessActivity)
                    val connection = URL("http://127.0.0.1:${app.config.serverPort}/print").openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"; connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Authorization", "Bearer ${app.config.serverApiKey}"); connection.doOutput = true
                    connection.connectTimeout = 4_000; connection.readTimeout = 8_000
                    // The id carries the current milliseconds so that each test job gets its own
                    // id; printer_id is the cached agentId.
                    val body = """{"id":"setup-test-${System.currentTimeMillis()}","type":"test","printer_id":"${printer.agentId}","data":{}}"""
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    // Reading the response code sends the request and waits for the status, within
                    // the 4 s connect and 8 s read timeouts.
                    connection.responseCode
                }
            }
            // Re-enabled on success and on failure, so the user can always try again.
            binding.btnTest.isEnabled = true
            result.onSuccess { code ->
                val ok = code in 200..299
                binding.btnTest.text = if (ok) "✓ ส่งงานพิมพ์ทดสอบแล้ว" else "ลองพิมพ์อีกครั้ง"
                Toast.makeText(this@ReadinessActivity, if (ok) "ส่งงานพิมพ์ทดสอบแล้ว" else "เครื่องพิมพ์ตอบกลับ HTTP $code", Toast.LENGTH_LONG).show()
            }.onFailure { e ->
                binding.btnTest.text = "ลองพิมพ์อีกครั้ง"
                Toast.makeText(this@ReadinessActivity, "พิมพ์ไม่สำเร็จ: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Any type other than the three named ones is shown as LAN; a null ip prints empty and a null
     * port shows 9100, e.g. "LAN :9100".
     */
    private fun printerDescription(p: PrinterCacheEntity): String = when (p.type) {
        "bluetooth" -> "Bluetooth · กระดาษ ${p.paperWidth} มม."
        "sunmi_builtin" -> "เครื่องพิมพ์ในตัว · กระดาษ ${p.paperWidth} มม."
        "usb" -> "USB · กระดาษ ${p.paperWidth} มม."
        else -> "LAN ${p.ip.orEmpty()}:${p.port ?: 9100} · กระดาษ ${p.paperWidth} มม."
    }

    /**
     * CLEAR_TOP together with finishAffinity removes this setup screen and the activities below it
     * from the task.
     */
    private fun openPos() { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finishAffinity() }
}
