/*
 * Lets the merchant view and edit the agent's stored settings. onCreate fills the form once from
 * ConfigStore and the identity and wires the buttons. onResume rebuilds the read-only status lines
 * every time the screen shows. save writes the form back and asks the service to resync. Unpairing
 * stops the service, wipes identity and config, and restarts at SetupActivity in a fresh task.
 */
package com.garmenix.printer.agent.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.databinding.ActivitySettingsBinding
import com.garmenix.printer.agent.service.PrinterAgentService

/**
 * Shows this agent's identity and edits what ConfigStore and IdentityStore hold; opens the printer
 * wizard, the printers list and maintenance, and unpairs the device.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The form is filled only here, so values changed elsewhere while this screen stays in the
        // back stack are not reloaded into it.
        val app = GarmeNixApp.from(this)
        val cfg = app.config
        binding.etUrl.setText(cfg.laravelHost)
        binding.etAgentName.setText(app.identity.name)
        binding.etCentral.setText(cfg.centralUrl)
        binding.etPoll.setText(cfg.pollIntervalMs.toString())
        binding.etTimeout.setText(cfg.timeoutMs.toString())
        binding.etRetry.setText(cfg.retryCount.toString())
        binding.etRetryDelay.setText(cfg.retryDelayMs.toString())
        binding.swEnabled.isChecked = cfg.pollerEnabled
        binding.swPrinter.isChecked = cfg.printerEnabled

        binding.btnSave.setOnClickListener { save() }
        binding.btnWizard.setOnClickListener { PrinterWizardActivity.open(this, fromSettings = true) }
        binding.btnPrinters.setOnClickListener { startActivity(Intent(this, PrintersListActivity::class.java)) }
        binding.btnMaintenance.setOnClickListener { startActivity(Intent(this, MaintenanceActivity::class.java)) }
        binding.btnUnpair.setOnClickListener { confirmUnpair() }
    }

    /**
     * Status lines are rebuilt on every resume, because the service can start or stop while
     * another screen is on top.
     */
    override fun onResume() {
        super.onResume()
        val app = GarmeNixApp.from(this)
        val identity = app.identity
        // A blank host reads "Store: (not set)".
        binding.tvStoreHost.text = "Store: ${app.config.laravelHost.ifBlank { "(not set)" }}"
        binding.tvStoreStatus.text = "Service: " + getString(
            if (PrinterAgentService.isRunning) R.string.status_running else R.string.status_offline,
        )
        binding.tvUuid.text = "UUID: ${identity.uuid}"
        // A null tokenHint shows "(none)".
        binding.tvToken.text = "Token: ${identity.tokenHint() ?: "(none)"}"
        binding.tvApproved.text = "Approved: ${identity.approved}"
        // When the service is not running there is no poller, and the line reads "false".
        binding.tvConnected.text = "Poller connected: ${PrinterAgentService.getJobPoller()?.connected == true}"
    }

    /** Blank number fields keep their current value; an empty store URL is refused. */
    private fun save() {
        // Only the URL is checked for emptiness: "  " trims to empty and is refused before
        // anything is saved.
        val url = binding.etUrl.text.toString().trim()
        if (url.isEmpty()) {
            binding.etUrl.error = getString(R.string.error_url_required)
            return
        }
        val app = GarmeNixApp.from(this)
        val cfg = app.config
        cfg.laravelHost = url
        // A blank name keeps the current identity name.
        binding.etAgentName.text.toString().trim().takeIf { it.isNotEmpty() }?.let { app.identity.name = it }
        // The central URL is stored exactly as typed: untrimmed, and possibly empty.
        cfg.centralUrl = binding.etCentral.text.toString()
        // Text that is not a whole number, such as "" or "1.5", gives null and leaves that setting
        // unchanged. The same rule holds for the three lines below.
        binding.etPoll.text.toString().toLongOrNull()?.let { cfg.pollIntervalMs = it }
        binding.etTimeout.text.toString().toLongOrNull()?.let { cfg.timeoutMs = it }
        binding.etRetry.text.toString().toIntOrNull()?.let { cfg.retryCount = it }
        binding.etRetryDelay.text.toString().toLongOrNull()?.let { cfg.retryDelayMs = it }
        cfg.pollerEnabled = binding.swEnabled.isChecked
        cfg.printerEnabled = binding.swPrinter.isChecked
        // The resync is asked for only after every value above has been written.
        PrinterAgentService.requestResync()
        Toast.makeText(this, getString(R.string.action_save) + " ✓", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun confirmUnpair() {
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_unpair)
            .setMessage("ยกเลิกการจับคู่กับร้านนี้? ต้องจับคู่ใหม่เพื่อใช้งานอีกครั้ง")
            .setPositiveButton("ยืนยัน") { _, _ ->
                val app = GarmeNixApp.from(this)
                // The service is stopped before identity and config are wiped.
                PrinterAgentService.stop(this)
                app.identity.wipe()
                app.config.wipe()
                // CLEAR_TASK together with NEW_TASK makes SetupActivity the only activity of a new
                // task, so Back cannot return here. finishAffinity then ends this task as well.
                startActivity(
                    Intent(this, SetupActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                finishAffinity()
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }
}
