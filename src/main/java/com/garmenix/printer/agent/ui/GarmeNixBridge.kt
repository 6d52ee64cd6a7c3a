/*
 * Connects the POS web page to the native agent. printAsync parses the job JSON, starts listening
 * for its done event and submits the job through the service's NativeRelay. It answers at once
 * with a JSON string; a queued job's real outcome arrives later through settleNativePrint under
 * the page's requestId. saveBase64 writes a data URL into the downloads folder and opens it, and
 * any failure goes through downloadFailed, which the page can also call itself. Every answer
 * carries an "ok" flag.
 */
package com.garmenix.printer.agent.ui

import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.queue.EnqueueResult
import com.garmenix.printer.agent.queue.JobDoneEvent
import com.garmenix.printer.agent.queue.awaitDone
import com.garmenix.printer.agent.queue.jobDoneFirst
import com.garmenix.printer.agent.service.PrinterAgentService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import timber.log.Timber

/**
 * The object the POS page sees as `window.GarmeNixAndroid`: native printing for `ZunNative.print`
 * (see [NativeRelayJs]) and saving of blob downloads.
 */
class GarmeNixBridge(private val activity: MainActivity) {

    /**
     * Unknown keys in the page's JSON are skipped, so extra fields do not turn a payload into
     * bad_payload.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Hands the job to the agent's [com.garmenix.printer.agent.queue.NativeRelay]. Answers
     * `{ok:true,status:"accepted"}` once it is queued, and later settles [requestId] with the job's
     * outcome; any other answer resolves the page's Promise at once.
     */
    @JavascriptInterface
    fun printAsync(payloadJson: String, requestId: String): String {
        // Without a running agent service there is no relay, and the page gets not_sent straight
        // away.
        val relay = PrinterAgentService.getNativeRelay() ?: return notSent("agent_not_running")
        val payload = runCatching {
            // A JSON array or primitive fails this cast. The exception is caught below and
            // answered as bad_payload with its message.
            val obj = json.parseToJsonElement(payloadJson) as JsonObject
            // An explicit "id": null counts as present, because the map holds JsonNull there. Only
            // a missing key gets a random UUID.
            val withId = if (obj["id"] != null) obj
                else JsonObject(obj + ("id" to JsonPrimitive(UUID.randomUUID().toString())))
            json.decodeFromJsonElement(NextJobPayload.serializer(), withId)
        }.getOrElse { return notSent("bad_payload: ${it.message}") }
        // Listening starts before the job is queued, so a job that prints at once is not missed.
        val done = activity.lifecycleScope.async(start = CoroutineStart.UNDISPATCHED) {
            relay.jobDoneFirst(payload.id)
        }
        // JavaScript-interface calls arrive on a WebView background thread, so runBlocking holds
        // that thread, and the page's call, until submit returns. A thrown exception cancels the
        // listener started above and becomes not_sent.
        val result = runCatching { runBlocking { relay.submit(payload) } }
            .getOrElse { done.cancel(); return notSent(it.message ?: it.javaClass.simpleName) }
        return when (result) {
            EnqueueResult.Queued -> {
                // The answer below returns at once. This coroutine waits on the listener and
                // settles requestId when the job finishes, and it ends with the activity's
                // lifecycle scope.
                activity.lifecycleScope.launch {
                    activity.settleNativePrint(requestId, outcome(awaitDone(done)))
                }
                JSONObject().put("ok", true).put("status", "accepted").put("job_id", payload.id).toString()
            }
            is EnqueueResult.Duplicate -> {
                // A duplicate gives no done event to wait for, so the listener is cancelled. The
                // answer still says ok:true and carries the reason.
                done.cancel()
                JSONObject().put("ok", true).put("status", "duplicate").put("reason", result.reason)
                    .put("job_id", payload.id).toString()
            }
            // A null result means ownsPrinter refused the job and nothing was queued.
            null -> { done.cancel(); notSent("printer_not_owned") }
        }
    }

    /** Saves a blob download (a data: URL) into the app's downloads folder and opens it. */
    @JavascriptInterface
    fun saveBase64(dataUrl: String, fileName: String, mimeType: String) {
        runCatching {
            // Only the text after the first comma is decoded. A string with no comma is decoded
            // whole.
            val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
            // When there is no external storage, the file goes to the internal filesDir.
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: activity.filesDir
            // File(fileName).name drops any directory part, so "a/b/r.pdf" is written as "r.pdf"
            // inside dir. A file of the same name is overwritten.
            val file = File(dir, File(fileName).name).apply { writeBytes(bytes) }
            activity.runOnUiThread { activity.openDocumentFile(file, mimeType) }
        }.onFailure { downloadFailed(it.message ?: it.javaClass.simpleName) }
    }

    @JavascriptInterface
    fun downloadFailed(message: String) {
        Timber.w("[Bridge] download failed: $message")
        activity.runOnUiThread {
            Toast.makeText(activity, "Download failed: $message", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Jobs never handed on are answered in this form, for example {"ok":false,"error":"not_sent:
     * agent_not_running"}.
     */
    private fun notSent(reason: String): String =
        JSONObject().put("ok", false).put("error", "not_sent: $reason").toString()

    /** The job's real outcome; a job that never reached the printer reads as not_sent. */
    private fun outcome(e: JobDoneEvent): String = if (e.success) {
        JSONObject().put("ok", true).put("status", "printed").put("job_id", e.jobId).toString()
    } else {
        // A failure with no message reads "failed". Only events marked notSent get the "not_sent:
        // " prefix, giving for example "not_sent: failed".
        val error = e.error ?: "failed"
        JSONObject().put("ok", false).put("job_id", e.jobId)
            .put("error", if (e.notSent) "not_sent: $error" else error).toString()
    }
}
