/*
 * Pairs the device with a store. connect checks the URL and the code, then writes the URL as
 * laravelHost so the claim is sent there. It claims the code in the activity's lifecycle scope.
 * Success moves on to ReadinessActivity; failure restores the old host and shows the error.
 */
package com.garmenix.printer.agent.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.databinding.ActivitySetupBinding
import kotlinx.coroutines.launch

/**
 * Pairs this device with the store: takes the store's URL and a pairing code, claims the code on
 * the backend, then leads to the readiness screen.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySetupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.title_setup)
        binding.etUrl.setText(GarmeNixApp.from(this).config.laravelHost)
        binding.btnConnectCode.setOnClickListener { connect() }
    }

    private fun connect() {
        // Trailing slashes are dropped, so a URL typed with a final "/" is stored without it.
        val url = binding.etUrl.text.toString().trim().trimEnd('/')
        val code = binding.etCode.text.toString().trim()
        // The URL is checked first, so when both fields are empty only the URL field shows an
        // error.
        if (url.isEmpty()) { binding.etUrl.error = getString(R.string.error_url_required); return }
        if (code.isEmpty()) { binding.etCode.error = getString(R.string.error_key_required); return }
        val app = GarmeNixApp.from(this)
        // The claim goes to the typed URL; on failure the previous host is put back, so a device
        // that did not pair still counts as unpaired.
        val previousHost = app.config.laravelHost
        app.config.laravelHost = url
        // The button stays disabled while the claim runs, so a second tap cannot start another
        // claim. Only a failure enables it again.
        binding.btnConnectCode.isEnabled = false
        binding.tvStatus.visibility = View.VISIBLE
        binding.tvStatus.text = "…"
        // lifecycleScope cancels the claim if the activity is destroyed first.
        lifecycleScope.launch {
            app.laravelClient.claim(code)
                .onSuccess {
                    startActivity(Intent(this@SetupActivity, ReadinessActivity::class.java))
                    finish()
                }
                .onFailure {
                    app.config.laravelHost = previousHost
                    binding.btnConnectCode.isEnabled = true
                    binding.tvStatus.text = it.message ?: it.javaClass.simpleName
                }
        }
    }
}
