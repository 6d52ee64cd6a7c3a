/*
 * Keeps the list of configured printers and sends print jobs to them over LAN, USB, Bluetooth or a
 * built-in printer router. setRemote and restoreFromCache fill the database cache and rebuild the
 * registry StateFlow, which every lookup reads. A per-printer PrinterState, keyed by agentId,
 * holds each printer's status and a circuit breaker. A print call finds the printer (asking
 * onNeedResync once if it is missing), checks the breaker and builds the bytes once, as an HTML
 * raster or else as native ESC/POS. It then sends them in a retry loop that records each success
 * or failure, and getStatus and heartbeatPayload report that state back out.
 */
package com.garmenix.printer.agent.printer

import android.content.Context
import com.garmenix.printer.agent.config.AgentGlobalConfig
import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.escpos.EscPos
import com.garmenix.printer.agent.escpos.HtmlRasterizer
import com.garmenix.printer.agent.escpos.HtmlReceiptBuilder
import com.garmenix.printer.agent.escpos.JobRenderer
import com.garmenix.printer.agent.escpos.RasterEncoder
import com.garmenix.printer.agent.poller.HeartbeatPrinter
import com.garmenix.printer.agent.poller.RemotePrinter
import com.garmenix.printer.agent.printer.driver.BluetoothDriver
import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter
import com.garmenix.printer.agent.printer.driver.LanDriver
import com.garmenix.printer.agent.printer.driver.UsbDriver
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

/**
 * Every driver except LAN is optional, and so is the Context. A null driver makes send throw
 * IllegalStateException for that printer type, and a null Context turns raster rendering off.
 */
class PrinterManager(
    private val db: AppDatabase,
    private val lanDriver: LanDriver = LanDriver(),
    private val usbDriver: UsbDriver? = null,
    private val builtinRouter: BuiltinPrinterRouter? = null,
    private val bluetoothDriver: BluetoothDriver? = null,
    private val context: Context? = null,
) {

    companion object {
        /**
         * While this is false, print passes omitCutFeed=false, so jobs carry their own feed and
         * cut bytes and send never calls cutViaVendorApi.
         */
        private const val USE_VENDOR_CUT_API = false
        /**
         * Three consecutive failures while closed open the breaker. It then rejects jobs for 60 s
         * before letting one half-open try through.
         */
        private const val BREAKER_FAIL_THRESHOLD = 3
        private const val BREAKER_COOLDOWN_MS = 60_000L
        /**
         * Lines fed before the cut, as chosen by tailFeedLines: 8 for most printers, 5 when the
         * vendor API cuts, and 4 for the built-in type.
         */
        private const val TAIL_FEED_LINES = 8
        private const val TAIL_FEED_LINES_API_CUT = 5
        private const val TAIL_FEED_LINES_BUILTIN = 4

        /**
         * Default span, counted from the first attempt, during which a PrintNotSentException is
         * still retried after maxAttempts is used up.
         */
        const val NOT_SENT_RETRY_WINDOW_MS = 120_000L
        /**
         * How many times a whole job is printed again after a PrintTruncatedException.
         */
        const val MAX_TRUNCATED_RESENDS = 1
        private const val TRUNCATED_RESEND_DELAY_MS = 1_000L

        /**
         * Job types that may be drawn as a bitmap. shift_report and test are handled as reports
         * outside this set.
         */
        private val RASTER_TYPES = setOf("receipt", "order", "kitchen", "qr")
    }

    /**
     * Invoked by resolveOrResync when an id is missing from the registry. Exceptions it throws are
     * logged and ignored.
     */
    var onNeedResync: (suspend () -> Unit)? = null

    /**
     * Runtime status per agentId. rebuild adds and removes keys to follow the registry, and
     * entries for printers that stay keep their breaker state.
     */
    private val state = ConcurrentHashMap<String, PrinterState>()
    private val _registry = MutableStateFlow<List<PrinterConfig>>(emptyList())
    val registry: StateFlow<List<PrinterConfig>> = _registry

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    suspend fun setRemote(printers: List<RemotePrinter>) {
        // An empty list keeps the cached printers instead of wiping them.
        if (printers.isEmpty()) {
            Timber.w(
                "[PrinterManager] setRemote ได้ลิสต์ว่าง — คง cache เดิมไว้ (กันล้าง printer หาย); " +
                    "registry=${_registry.value.size}"
            )
            return
        }
        val rows = printers.map { it.toCacheRow() }
        // The cache is replaced as a whole, so printers absent from the new list are dropped
        // before rebuild republishes the registry.
        db.printerCacheDao().clearAll()
        db.printerCacheDao().upsert(rows)
        rebuild()
    }

    /**
     * Republishes the registry from the rows already in the database, without any remote call.
     */
    suspend fun restoreFromCache() {
        rebuild()
    }

    /**
     * Looks in the registry first, runs the resync hook once on a miss, then looks again. An id
     * still missing ends in IllegalArgumentException.
     */
    private suspend fun resolveOrResync(printerId: String): PrinterConfig {
        _registry.value.find { it.agentId == printerId }?.let { return it }
        Timber.w("[PrinterManager] \"$printerId\" ไม่อยู่ใน registry — บังคับ resync แล้วลองใหม่")
        runCatching { onNeedResync?.invoke() }
            .onFailure { Timber.w("[PrinterManager] resync ล้มเหลว: ${it.message}") }
        return _registry.value.find { it.agentId == printerId }
            ?: throw IllegalArgumentException("Printer \"$printerId\" not found")
    }

    /**
     * A null uuid on either side counts as a match, so a job whose id matches is rejected only
     * when both uuids are non-null and differ.
     */
    fun owns(printerId: String, printerUuid: String?): Boolean {
        val cfgs = _registry.value
        // With no registry yet every job is accepted.
        if (cfgs.isEmpty()) return true
        return cfgs.any { c ->
            c.agentId == printerId &&
                (printerUuid == null || c.uuid == null || c.uuid == printerUuid)
        }
    }

    /**
     * Follows registry order. A printer with no state entry is reported with status unknown.
     */
    fun getStatus(): List<PrinterState> = _registry.value.map {
        state[it.agentId] ?: PrinterState(it.agentId, it.uuid, status = "unknown")
    }

    fun heartbeatPayload(): List<HeartbeatPrinter> = getStatus().map {
        HeartbeatPrinter(it.uuid, it.agentId, it.status, it.lastSeen, it.breaker, it.lastError)
    }

    /**
     * Clears the error and closes the breaker but leaves consecutiveFails and breakerOpenedAt.
     * With fails already at 3 or more, the next failure from closed opens it again at once.
     * Returns false for an id with no state.
     */
    fun resetBreaker(agentId: String): Boolean {
        val s = state[agentId] ?: return false
        state[agentId] = s.copy(lastError = null, breaker = "closed")
        return true
    }

    /**
     * Builds one key per physical device, so configs that point at the same device share it. Two
     * LAN entries with the same ip and no port both give lan:<ip>:9100, a USB entry without vid
     * and pid gives usb::, all built-in entries share one fixed key, and an id missing from the
     * registry gives id:<printerId>.
     */
    fun laneKeyFor(printerId: String): String {
        val p = _registry.value.find { it.agentId == printerId } ?: return "id:$printerId"
        return when (p.type) {
            PrinterType.LAN -> "lan:${p.ip ?: p.agentId}:${p.port ?: 9100}"
            PrinterType.USB -> "usb:${p.vid ?: ""}:${p.pid ?: ""}"
            PrinterType.BLUETOOTH -> "bt:${p.mac ?: p.agentId}"
            PrinterType.SUNMI_BUILTIN -> "sunmi:builtin"
            else -> "id:$printerId"
        }
    }

    /**
     * onSending runs before every attempt, and onNotSent runs after every PrintNotSentException,
     * including ones that are then retried. Other failures, apart from one truncation resend, are
     * rethrown at once because the printer may already have printed.
     */
    suspend fun print(
        printerId: String,
        type: String,
        data: JsonObject,
        maxAttempts: Int = 1,
        retryBaseDelayMs: Long = 0,
        onSending: (suspend () -> Unit)? = null,
        onNotSent: (suspend () -> Unit)? = null,
        notSentRetryWindowMs: Long = NOT_SENT_RETRY_WINDOW_MS,
        onRasterFallback: ((String) -> Unit)? = null,
    ) {
        val config = resolveOrResync(printerId)
        checkBreaker(config)
        val omitCutFeed = USE_VENDOR_CUT_API
        // The bytes are built once and reused by every attempt. A null from the raster path, when
        // raster does not apply or fails, selects native ESC/POS.
        val raster = tryBuildRasterBytes(config, type, data, omitCutFeed, onRasterFallback)
        val bytes = raster ?: buildBytes(config, type, data, omitCutFeed)
        // cutDesc only feeds the log line. For example, a LAN printer with cutType partial logs
        // partial/feed8.
        val cutDesc = when {
            omitCutFeed -> "api/feed${tailFeedLines(config, true)}"
            config.cutType.equals("none", true) -> "none/feed${tailFeedLines(config, false)}"
            else -> "${config.cutType}/feed${tailFeedLines(config, false)}"
        }
        // Values below 1 are raised to 1, so the first attempt always runs.
        val attempts = maxAttempts.coerceAtLeast(1)
        var truncatedResends = 0
        val startedAt = System.currentTimeMillis()
        var attempt = 0
        while (true) {
            attempt++
            Timber.i("[Printer] → ${config.agentId} type=$type | ${bytes.size} bytes | cut=$cutDesc | ${config.ip}:${config.port} | attempt $attempt/$attempts")
            val attemptStart = System.currentTimeMillis()
            try {
                onSending?.invoke()
                send(config, type, bytes, omitCutFeed)
                recordSuccess(config)
                val ms = System.currentTimeMillis() - attemptStart
                Timber.i("[Printer] ✓ ${config.agentId} OK send=${ms}ms")
                return
            } catch (e: Exception) {
                // Every failed attempt, truncated and retried ones included, counts toward the
                // breaker. The loop does not call checkBreaker again, so retries in this call go
                // on after it opens.
                recordFailure(config, e.message ?: e.javaClass.simpleName)
                if (e is PrintNotSentException) onNotSent?.invoke()
                val elapsed = System.currentTimeMillis() - attemptStart
                // A truncated job is resent in full after 1 s, at most MAX_TRUNCATED_RESENDS
                // times. A later truncation falls through to the checks below, and these resends
                // still advance attempt.
                if (e is PrintTruncatedException && truncatedResends < MAX_TRUNCATED_RESENDS) {
                    truncatedResends++
                    Timber.w(
                        "[Printer] ✗ ${config.agentId} ใบขาดกลางทาง (${e.message}, ${elapsed}ms) — " +
                            "พิมพ์ทั้งใบซ้ำอัตโนมัติ $truncatedResends/$MAX_TRUNCATED_RESENDS",
                    )
                    delay(TRUNCATED_RESEND_DELAY_MS)
                    continue
                }
                // Only jobs that surely never reached the printer are retried.
                val totalElapsed = System.currentTimeMillis() - startedAt
                // Either condition keeps a not-sent job retrying. With maxAttempts 1 and the
                // default window, an unreachable printer is retried until about 120 s have passed
                // since startedAt, which was taken before the first attempt.
                val withinWindow = e is PrintNotSentException &&
                    (attempt < attempts || totalElapsed < notSentRetryWindowMs)
                if (withinWindow) {
                    // Exponential backoff from a base of at least 1 s. With retryBaseDelayMs 0,
                    // attempts 1, 2 and 3 wait 1, 2 and 4 s; from attempt 6 the factor stays at
                    // 32, giving 32 s, which is capped to 30 s.
                    val delayMs = (maxOf(retryBaseDelayMs, 1_000L) * (1L shl (attempt - 1).coerceAtMost(5)))
                        .coerceAtMost(30_000L)
                    Timber.w(
                        "[Printer] ✗ ${config.agentId} ยังไม่ถึงเครื่อง (${e.message}, ${elapsed}ms, " +
                            "รวม ${totalElapsed / 1000}s) — ลองใหม่ใน ${delayMs}ms",
                    )
                    delay(delayMs)
                    continue
                }
                if (e is PrintNotSentException) {
                    Timber.w("[Printer] ✗ ${config.agentId} FAILED (ไม่ถึงเครื่อง ${elapsed}ms): ${e.message}")
                } else {
                    Timber.w("[Printer] ✗ ${config.agentId} FAILED (${elapsed}ms) — อาจพิมพ์ออกไปแล้ว ไม่ส่งซ้ำ: ${e.message}")
                }
                // Rethrows the original exception, so callers see PrintNotSentException,
                // PrintTruncatedException or the driver error unchanged.
                throw e
            }
        }
    }

    /**
     * Prints a config that need not be in the registry. There is no breaker check, no state update
     * and no retry, and raster fallback reports to no callback.
     */
    suspend fun printDirect(
        cfg: PrinterConfig,
        type: String = "test",
        data: JsonObject = JsonObject(emptyMap()),
    ) {
        val omitCutFeed = false
        val bytes = tryBuildRasterBytes(cfg, type, data, omitCutFeed, null)
            ?: buildBytes(cfg, type, data, omitCutFeed)
        Timber.i("[Printer] direct → ${cfg.type} ${cfg.mac ?: cfg.ip ?: cfg.vid ?: "builtin"} type=$type ${bytes.size} bytes")
        send(cfg, type, bytes, omitCutFeed)
    }

    /**
     * Only an open breaker is acted on. Within 60 s of opening it throws CircuitOpenException, so
     * a breaker opened 15 s ago reports 45s remaining. After that it moves to half-open and lets
     * this job through; one failure then reopens it and a success closes it.
     */
    private fun checkBreaker(cfg: PrinterConfig) {
        val s = state[cfg.agentId] ?: PrinterState(cfg.agentId, cfg.uuid)
        if (s.breaker != "open") return
        val age = System.currentTimeMillis() - s.breakerOpenedAt
        if (age < BREAKER_COOLDOWN_MS) {
            val remaining = (BREAKER_COOLDOWN_MS - age) / 1000
            throw CircuitOpenException(
                cfg.agentId,
                "Circuit open for \"${cfg.agentId}\" (cooldown ${remaining}s remaining)",
            )
        }
        state[cfg.agentId] = s.copy(breaker = "half-open")
    }

    /**
     * Routes the bytes by printer type. When omitCutFeed is true, the cut is issued afterwards
     * through cutViaVendorApi, once the driver call has returned.
     */
    private suspend fun send(cfg: PrinterConfig, type: String, bytes: ByteArray, omitCutFeed: Boolean) {
        when (cfg.type) {
            PrinterType.LAN -> lanDriver.print(cfg, bytes)
            PrinterType.USB -> (usbDriver
                ?: throw IllegalStateException("USB driver not initialized — service holds the Context"))
                .print(cfg, bytes)
            PrinterType.BLUETOOTH -> (bluetoothDriver
                ?: throw IllegalStateException("Bluetooth driver not initialized"))
                .print(cfg, bytes)
            PrinterType.SUNMI_BUILTIN -> {
                val r = builtinRouter ?: throw IllegalStateException("Built-in printer router not initialized")
                // For drawer jobs on the built-in router, the vendor openDrawer call is tried
                // first, and the ESC/POS bytes are sent only if it throws. Other built-in jobs go
                // straight to print.
                if (type == "drawer") {
                    try {
                        r.openDrawer()
                        Timber.i(
                            "[Printer] ${cfg.agentId} เปิดลิ้นชักผ่าน API ของผู้ผลิต",
                        )
                    } catch (e: Exception) {
                        Timber.w(
                            "[Printer] ${cfg.agentId} openDrawer API ไม่สำเร็จ " +
                                "(${e.message}) — ถอยไปใช้ ESC/POS",
                        )
                        r.print(cfg, bytes)
                    }
                } else {
                    r.print(cfg, bytes)
                }
            }
            PrinterType.UNKNOWN -> throw IllegalStateException("Unknown printer type")
        }
        if (!omitCutFeed) return
        cutViaVendorApi(cfg)
    }

    /**
     * A vendor-API cut gives 5 lines. A built-in printer with cutType none in any case gives 0 and
     * otherwise 4, and every other printer gives 8.
     */
    private fun tailFeedLines(cfg: PrinterConfig, omitCutFeed: Boolean): Int = when {
        omitCutFeed -> TAIL_FEED_LINES_API_CUT
        cfg.type == PrinterType.SUNMI_BUILTIN && cfg.cutType.equals("none", true) -> 0
        cfg.type == PrinterType.SUNMI_BUILTIN -> TAIL_FEED_LINES_BUILTIN
        else -> TAIL_FEED_LINES
    }

    /**
     * Any cutType other than partial, none included, yields a full cut here.
     */
    private fun cutOnlyBytes(cfg: PrinterConfig): ByteArray =
        EscPos(cfg.encoding)
            .feed(3)
            .cut(cfg.cutType.equals("partial", true))
            .build()

    /**
     * Without a built-in router nothing happens. Otherwise cutPaper is tried, then a feed-and-cut
     * byte sequence through the same router, and neither failure reaches the caller.
     */
    private suspend fun cutViaVendorApi(cfg: PrinterConfig) {
        val r = builtinRouter ?: return
        try {
            r.cutPaper()
            return
        } catch (e: Exception) {
            Timber.w(
                "[Printer] ${cfg.agentId} cutPaper API ไม่สำเร็จ " +
                    "(${e.message}) — ถอยไปใช้ ESC/POS",
            )
        }
        runCatching {
            val payload = cutOnlyBytes(cfg)
            r.print(cfg, payload)
        }.onFailure {
            Timber.w(
                "[Printer] ${cfg.agentId} ส่งไบต์ตัดกระดาษไม่สำเร็จ: ${it.message}",
            )
        }
    }

    /**
     * Returns a readable line rather than throwing. It queries through the LAN driver using ip,
     * with port 9100 by default, whatever the configured type. The status is shown in hex, so a
     * raw value of 18 prints as status=0x12.
     */
    suspend fun probe(printerId: String): String {
        val cfg = _registry.value.firstOrNull { it.agentId == printerId }
            ?: return "not in cache"
        val ip = cfg.ip ?: return "no IP configured"
        val port = cfg.port ?: 9100
        val ps = lanDriver.probe(ip, port)
            ?: return "no response from $ip:$port (firewall? wrong IP? offline?)"
        return "OK · status=0x${ps.printer.raw.toString(16)}" +
            (if (ps.warnings.isNotEmpty()) " · warnings: ${ps.warnings.joinToString()}" else "") +
            (if (ps.critical.isNotEmpty()) " · CRITICAL: ${ps.critical.joinToString()}" else "")
    }

    /**
     * Returns null, which means native output, unless renderMode is raster in any case and the
     * type is shift_report, test, or one of RASTER_TYPES with a non-empty commands array.
     */
    private fun buildRasterHtml(cfg: PrinterConfig, type: String, data: JsonObject): HtmlReceiptBuilder.Result? {
        if (!cfg.renderMode.equals("raster", true)) return null
        val isReport = type == "shift_report" || type == "test"
        if (!isReport && type !in RASTER_TYPES) return null
        val commands = data["commands"] as? JsonArray
        if (!isReport && (commands == null || commands.isEmpty())) return null
        // A paper_width in the job wins; otherwise the config's paperWidth is added so the builder
        // knows the width.
        val payloadData: JsonObject = if (data["paper_width"] != null) data
            else JsonObject(data + mapOf("paper_width" to JsonPrimitive(cfg.paperWidth)))
        val built: HtmlReceiptBuilder.Result = when (type) {
            "shift_report" -> HtmlReceiptBuilder.buildShiftReportHtml(payloadData)
            "test" -> HtmlReceiptBuilder.buildTestHtml(
                (payloadData["paper_width"] as? JsonPrimitive)?.contentOrNull,
            )
            else -> {
            val mc = data["multi_currency"] as? JsonArray
            // The !! holds because the checks above already returned for non-report types without
            // commands.
            val augmented = injectMultiCurrency(commands!!, mc)
            HtmlReceiptBuilder(payloadData).build(augmented)
            }
        }
        // Any op the builder cannot draw sends the whole job to native printing rather than
        // printing a partial image.
        if (built.unsupported.isNotEmpty()) {
            Timber.w("[Raster] ${cfg.agentId} unsupported ops=${built.unsupported} — fallback native (ปลอดภัยไว้ก่อน)")
            return null
        }
        return built
    }

    /**
     * Any failure after the HTML is built, whether in render, encode or assembly, is logged and
     * reported through onRasterFallback, whose own exceptions are swallowed. It is then turned
     * into null, so print falls back to buildBytes.
     */
    private suspend fun tryBuildRasterBytes(
        cfg: PrinterConfig,
        type: String,
        data: JsonObject,
        omitCutFeed: Boolean,
        onRasterFallback: ((String) -> Unit)?,
    ): ByteArray? {
        val built = buildRasterHtml(cfg, type, data) ?: return null
        // Rendering needs an Android Context, so without one raster is skipped.
        val appCtx = context ?: run {
            Timber.w("[Raster] ${cfg.agentId} render_mode=raster แต่ไม่มี Context (สร้างนอก Service?) — fallback native")
            return null
        }
        return try {
            val renderStart = System.currentTimeMillis()
            // One retry when the first render fails.
            val bmp = try {
                HtmlRasterizer.render(appCtx, built.html, built.widthPx)
            } catch (e: Exception) {
                Timber.w(
                    "[Raster] ${cfg.agentId} รอบแรกไม่สำเร็จ (${e.message}, " +
                        "${System.currentTimeMillis() - renderStart}ms) — ลองใหม่ 1 รอบ",
                )
                HtmlRasterizer.render(appCtx, built.html, built.widthPx)
            }
            val rendered = System.currentTimeMillis()
            val w = bmp.width
            val h = bmp.height
            // The bitmap is encoded to the dot width for the paper and recycled in finally even if
            // encoding throws. Its width and height are read beforehand for the log.
            val target = RasterEncoder.dotsForPaper(cfg.paperWidth)
            val raster = try { RasterEncoder.encode(bmp, target) } finally { bmp.recycle() }
            Timber.i(
                "[Raster] ${cfg.agentId} render=${rendered - renderStart}ms " +
                    "encode=${System.currentTimeMillis() - rendered}ms " +
                    "${w}x${h}px (หัวพิมพ์ $target) ${raster.size} bytes",
            )
            val pos = EscPos(cfg.encoding)
            pos.setSuppressCut(omitCutFeed)
            // ESC @ is written raw ahead of the image to reset the printer's state.
            pos.raw(byteArrayOf(0x1B, 0x40))
            pos.raw(raster)
            // The drawer pulses if the HTML asked for it, or for a receipt on a printer set to
            // open its drawer.
            if (built.drawerRequested || (type == "receipt" && cfg.openDrawer)) pos.drawer()
            val tailFeed = tailFeedLines(cfg, omitCutFeed)
            if (tailFeed > 0) pos.feed(tailFeed)
            // Cut bytes are added only when the cut is not left to the vendor API. cutType partial
            // gives a partial cut, none gives no cut and anything else gives a full cut.
            if (!omitCutFeed) {
                when {
                    cfg.cutType.equals("partial", true) -> pos.cut(true)
                    cfg.cutType.equals("none", true) -> Unit
                    else -> pos.cut(false)
                }
            }
            Timber.i("[Raster] ${cfg.agentId} type=$type OK (${built.widthPx}px wide)")
            pos.build()
        } catch (e: Exception) {
            Timber.w(e, "[Raster] ${cfg.agentId} render พัง (${e.message}) — fallback native")
            runCatching { onRasterFallback?.invoke(e.message ?: e.javaClass.simpleName) }
            null
        }
    }

    /**
     * With a non-empty mc, the ops header, items, footer, cut become header, items,
     * multi_currency, footer, cut. Only the op marker is inserted, not the mc entries. An existing
     * multi_currency op, or a missing or empty mc, leaves commands unchanged.
     */
    private fun injectMultiCurrency(commands: JsonArray, mc: JsonArray?): JsonArray {
        if (mc == null || mc.isEmpty()) return commands
        if (commands.any { opOf(it) == "multi_currency" }) return commands
        // Insert the block before the footer/qr/cut section, or append it.
        val block = JsonObject(mapOf("op" to JsonPrimitive("multi_currency")))
        val anchor = commands.indexOfFirst { opOf(it) in setOf("footer", "qr", "cut") }
        return if (anchor == -1) JsonArray(commands + block)
        else JsonArray(commands.take(anchor) + block + commands.drop(anchor))
    }

    /**
     * Gives null for non-object elements and for an op that is missing, non-primitive or JSON
     * null.
     */
    private fun opOf(el: JsonElement): String? =
        ((el as? JsonObject)?.get("op") as? JsonPrimitive)?.contentOrNull

    private fun buildBytes(
        cfg: PrinterConfig,
        type: String,
        data: JsonObject,
        omitCutFeed: Boolean = false,
    ): ByteArray {
        val pos = EscPos(cfg.encoding).init()
        pos.setSuppressCut(omitCutFeed)
        // The per-printer table wins over the global default. A negative value sends no ESC t and
        // keeps the printer's own table, and a codePage error is ignored.
        val cp = cfg.characterCodeTable ?: AgentGlobalConfig.defaultThaiCodepage
        if (cp >= 0) runCatching { pos.codePage(cp) }
        Timber.i("[Codepage] ${cfg.agentId} type=$type → ${if (cp >= 0) "ESC t $cp" else "skip (factory default)"} (perPrinter=${cfg.characterCodeTable}, globalDefault=${AgentGlobalConfig.defaultThaiCodepage})")
        JobRenderer(pos).render(type, data, cfg)
        // Drawer jobs return right after JobRenderer with one line feed, skipping the drawer
        // pulse, tail feed and cut below.
        if (type == "drawer") {
            return pos.feed(1).build()
        }
        // A receipt pulses the drawer before the tail feed, so the drawer opens before the cut.
        if (type == "receipt" && cfg.openDrawer) pos.drawer()
        val tailFeed = tailFeedLines(cfg, omitCutFeed)
        if (tailFeed > 0) pos.feed(tailFeed)
        if (!omitCutFeed) {
            when {
                cfg.cutType.equals("partial", true) -> pos.cut(true)
                cfg.cutType.equals("none", true) -> Unit
                else -> pos.cut(false)
            }
        }
        return pos.build()
    }

    /**
     * Any success fully resets the breaker, the failure counter and the opening time, and stamps
     * lastSeen.
     */
    private fun recordSuccess(cfg: PrinterConfig) {
        val s = state[cfg.agentId] ?: PrinterState(cfg.agentId, cfg.uuid)
        state[cfg.agentId] = s.copy(
            status = "online",
            lastSeen = nowIso(),
            lastError = null,
            breaker = "closed",
            consecutiveFails = 0,
            breakerOpenedAt = 0L,
        )
    }

    /**
     * A closed breaker with 2 prior fails reaches 3 and opens with openedAt set to now. A
     * half-open failure opens it at once whatever the count, and an open breaker stays open with
     * its original time. The error text is cut to 240 characters.
     */
    private fun recordFailure(cfg: PrinterConfig, error: String) {
        val s = state[cfg.agentId] ?: PrinterState(cfg.agentId, cfg.uuid)
        val fails = s.consecutiveFails + 1
        var breaker = s.breaker
        var openedAt = s.breakerOpenedAt
        when {
            s.breaker == "half-open" -> { breaker = "open"; openedAt = System.currentTimeMillis() }
            s.breaker == "closed" && fails >= BREAKER_FAIL_THRESHOLD -> {
                breaker = "open"; openedAt = System.currentTimeMillis()
            }
        }
        state[cfg.agentId] = s.copy(
            status = "offline",
            lastError = error.take(240),
            breaker = breaker,
            consecutiveFails = fails,
            breakerOpenedAt = openedAt,
        )
    }

    /**
     * The registry is replaced from the database rows. State is added for new ids and removed for
     * ids that are gone, while existing entries keep their breaker and counters.
     */
    private suspend fun rebuild() {
        val cached = db.printerCacheDao().all()
        _registry.value = cached.map { it.toConfig() }
        for (c in _registry.value) state.putIfAbsent(c.agentId, PrinterState(c.agentId, c.uuid))
        for (k in state.keys.toList()) if (_registry.value.none { it.agentId == k }) state.remove(k)
    }

    /**
     * role falls back to type when absent, and the template is stored as its JSON text.
     */
    private fun RemotePrinter.toCacheRow(): PrinterCacheEntity = PrinterCacheEntity(
        agentId = id, uuid = uuid, name = name, type = type, role = role ?: type,
        ip = ip, port = port, vid = vid, pid = pid, mac = mac, encoding = encoding,
        characterCodeTable = characterCodeTable,
        widthCols = width, paperWidth = paper, cutType = cutType, openDrawer = openDrawer,
        copies = copies, templateJson = template?.toString(), renderMode = renderMode,
        cachedAt = System.currentTimeMillis(),
    )

    /**
     * type is matched case-insensitively against aliases, so Network and lan both give LAN. Any
     * other string gives UNKNOWN, which send rejects.
     */
    private fun PrinterCacheEntity.toConfig(): PrinterConfig = PrinterConfig(
        agentId = agentId, uuid = uuid, name = name,
        type = when (type.lowercase()) {
            "network", "lan" -> PrinterType.LAN
            "usb" -> PrinterType.USB
            "bluetooth", "bt" -> PrinterType.BLUETOOTH
            "sunmi_builtin", "sunmi", "builtin" -> PrinterType.SUNMI_BUILTIN
            else -> PrinterType.UNKNOWN
        },
        ip = ip, port = port, vid = vid, pid = pid, mac = mac, encoding = encoding,
        characterCodeTable = characterCodeTable,
        widthCols = widthCols, paperWidth = paperWidth, cutType = cutType, openDrawer = openDrawer,
        copies = copies, templateCommandsJson = templateJson, renderMode = renderMode,
    )

    /**
     * ISO-8601 in UTC with a Z suffix, as Instant.toString gives.
     */
    private fun nowIso(): String = Instant.now().toString()
}
