package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.util.LogBuffer
import kotlin.text.Regex

/**
 * Builds the diagnostics text.
 *
 * It redacts secret-looking material (caller-supplied secrets, bearer tokens,
 * key=value secrets, long opaque runs) and keeps only the newest lines that fit
 * the 32000-char / 200-line caps.
 */
object DiagnosticsFormat {

    const val MAX_LINES = 200
    const val MAX_CHARS = 32000

    // Bearer tokens in logged request headers.
    private val BEARER = Regex("(?i)bearer\\s+[A-Za-z0-9._~+/=\\-]+")
    // key = value pairs whose key looks secret (api_token, bootstrap_key, token, password...).
    private val KEY_VALUE = Regex(
        "(?i)\\b(api_token|token|bootstrap_key|bootstrapkey|password|secret|key)([\"']?\\s*[:=]\\s*[\"']?)[^\\s\"',&]+",
    )
    // Long alphanumeric runs (32+ chars) that could be an unlabeled secret.
    private val OPAQUE = Regex("\\b[A-Za-z0-9]{32,}\\b")

    /** Redact [secrets] (exact strings) plus common credential patterns. */
    fun redact(text: String, secrets: List<String>): String {
        var out = text
        // Exact secrets are replaced before the pattern passes, which could otherwise rewrite part
        // of a secret so it no longer matches.
        for (secret in secrets) {
            if (secret.length >= 8) { // avoid masking incidental tiny tokens ("key", "true")
                out = out.replace(secret, "***")
            }
        }
        out = BEARER.replace(out, "Bearer ***")
        // Keeps the key and separator and masks only the value: token=abc123 becomes token=***.
        out = KEY_VALUE.replace(out) { m -> "${m.groupValues[1]}${m.groupValues[2]}***" }
        out = OPAQUE.replace(out, "***")
        return out
    }

    /**
     * Compose the final diagnostics string: the redacted [header] first, then
     * the most recent log [lines] that fit within the caps, each redacted.
     */
    fun build(header: String, lines: List<LogBuffer.Line>, secrets: List<String>): String {
        // Trimming to MAX_LINES before redaction skips work on lines that would be dropped anyway.
        val rendered = lines.takeLast(MAX_LINES).map { line ->
            redact("${line.ts} ${line.level}/${line.tag}: ${line.message}", secrets)
        }
        val sb = StringBuilder()
        sb.append(redact(header, secrets).take(500)) // header is capped at 500 chars
        sb.append('\n')
        // The header takes at most 501 chars, so at least 31499 remain for lines.
        val budget = MAX_CHARS - sb.length
        // Keep the newest lines that fit the remaining budget (walk from the end).
        val kept = ArrayDeque<String>()
        var used = 0
        for (i in rendered.indices.reversed()) {
            val l = rendered[i]
            // Each kept line costs its length plus one for the joining newline.
            if (used + l.length + 1 > budget) {
                // Always keep at least the single newest line, truncated if huge.
                if (kept.isEmpty() && budget > 1) kept.addFirst(l.takeLast(budget - 1))
                break
            }
            kept.addFirst(l)
            used += l.length + 1
        }
        sb.append(kept.joinToString("\n"))
        return sb.toString()
    }
}
