/*
 * Sends a finished ESC/POS byte array to an already-paired Bluetooth printer over one RFCOMM
 * connection per job. print checks the MAC, the permission, the adapter and the bond on the IO
 * dispatcher, then passes the bonded device to connectAndSend. connectAndSend cancels discovery,
 * gets a connected socket from openSocket, writes the payload whole or in paced chunks, and closes
 * the socket on every path. Precondition failures surface as PrintNotSentException, while failures
 * during the write are rethrown as IOException.
 */
package com.garmenix.printer.agent.printer.driver

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.garmenix.printer.agent.printer.PrintNotSentException
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Classic Bluetooth RFCOMM printer.
 *
 * Target: Bluetooth thermal printers that are already paired with this
 *   device and speak the standard Bluetooth SPP (Serial Port Profile).
 *
 * Flow: raw ESC/POS bytes are written over an existing bond. Pairing is not
 *   initiated here — if the MAC isn't paired, a `PrintNotSentException`
 *   with a clear message is thrown.
 *
 * SPP dance:
 *   1. `BluetoothAdapter.cancelDiscovery()` before connecting.
 *   2. Create an RFCOMM socket, trying several strategies (see [openSocket]).
 *   3. `connect()` blocks until the handshake completes.
 *   4. Write the byte array; `flush()`; close. One-shot connection.
 *
 * Permissions:
 *   - `BLUETOOTH_CONNECT` on API 31+.
 *   - `BLUETOOTH` on older API levels.
 *
 * Failure modes surfaced:
 *   - No BT adapter on the device.
 *   - Adapter present but turned off.
 *   - MAC not in `bondedDevices` → not paired.
 *   - Connect or write failure → IOException / PrintNotSentException with
 *     the underlying message.
 */
class BluetoothDriver(context: Context) {

    /**
     * Only the application context is kept, rather than the one passed in, and ensurePermission is
     * its only reader.
     */
    private val appContext = context.applicationContext

    suspend fun print(config: PrinterConfig, bytes: ByteArray) {
        // Every check and the blocking connect, write and sleep calls run on Dispatchers.IO, so
        // callers may invoke print from the main thread.
        withContext(Dispatchers.IO) {
            // A null or blank MAC fails before any permission or adapter access; for example, mac
            // = "  " is dropped by takeIf and the message names the agentId.
            val mac = config.mac?.takeIf { it.isNotBlank() }
                ?: throw PrintNotSentException("Bluetooth printer \"${config.agentId}\" has no MAC address")

            // Checked before the adapter is touched, so a missing grant becomes a
            // PrintNotSentException instead of a SecurityException from bondedDevices or connect.
            ensurePermission()

            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw PrintNotSentException("Bluetooth not supported on this device")
            if (!adapter.isEnabled) {
                throw PrintNotSentException("Bluetooth is turned off")
            }

            // Only accept devices that are already paired.
            val device = adapter.bondedDevices.firstOrNull {
                // A case-insensitive comparison lets the configured MAC match the adapter's
                // address whatever its letter case.
                it.address.equals(mac, ignoreCase = true)
            } ?: throw PrintNotSentException(
                "Bluetooth device $mac is not paired with this device",
            )

            // Blocking call, made on the IO dispatcher entered above.
            connectAndSend(device, bytes)
        }
    }

    /**
     * Connect → write → close.
     */
    @Suppress("TooGenericExceptionCaught")
    internal fun connectAndSend(device: BluetoothDevice, bytes: ByteArray) {
        // Cancel any running discovery before connecting. On API 31+ that needs the scan
        // permission, which printing doesn't, so a refusal is ignored.
        runCatching { BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery() }

        // Declared outside try so finally can close whatever openSocket returned; it stays null if
        // openSocket throws, and openSocket closes its own failed sockets.
        var socket: BluetoothSocket? = null
        try {
            socket = openSocket(device)
            val out = socket.outputStream

            // Large payloads are written in small chunks with a short pause
            // between them, giving the printer time to drain its buffer.
            if (bytes.size <= CHUNK_THRESHOLD_BYTES) {
                // Payloads of up to 4096 bytes go out in a single write.
                out.write(bytes)
                out.flush()
            } else {
                var offset = 0
                while (offset < bytes.size) {
                    // Example: 5000 bytes exceeds the threshold and is sent as five 960-byte
                    // slices at offsets 0 to 3840, then a final 200-byte slice at 4800, with five
                    // 15 ms pauses in between.
                    val end = min(offset + CHUNK_SIZE_BYTES, bytes.size)
                    out.write(bytes, offset, end - offset)
                    out.flush()
                    offset = end
                    // No pause follows the last slice, because the drain delay below covers it.
                    if (offset < bytes.size) Thread.sleep(CHUNK_PAUSE_MS)
                }
            }

            // Give the printer time to consume the last bytes before the
            // socket is closed.
            Thread.sleep(WRITE_DRAIN_DELAY_MS)
        } catch (e: PrintNotSentException) {
            // Rethrown unchanged so that openSocket's all-strategies failure keeps its type and is
            // not wrapped by the generic branch below; this catch must stay first.
            throw e
        } catch (e: SecurityException) {
            // Converted to IOException, with the cause kept, so callers see one exception type for
            // failures during sending.
            throw IOException("Bluetooth permission denied: ${e.message}", e)
        } catch (e: Exception) {
            // Any other failure, including a write IOException or an interrupted sleep, is wrapped
            // with the original as the cause.
            throw IOException("Bluetooth print failed: ${e.message}", e)
        } finally {
            // A close failure is only logged, so it neither replaces an exception already
            // propagating nor fails a print that succeeded.
            runCatching { socket?.close() }
                .onFailure { Timber.w("[BluetoothDriver] socket close: ${it.message}") }
        }
    }

    /**
     * Try multiple SPP connection strategies in order: secure SPP, insecure
     * SPP, then a reflective RFCOMM channel-1 socket. Falls through to the
     * next strategy when the socket can't be created or connect() throws.
     */
    @Suppress("UNCHECKED_CAST", "ReflectionAccess")
    private fun openSocket(device: BluetoothDevice): BluetoothSocket {
        // Each strategy returns a socket (or null if it can't be created);
        // the first one that connects wins.
        val attempts: List<Pair<String, () -> BluetoothSocket?>> = listOf(
            "secure-spp" to { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            "insecure-spp" to { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            "reflect-ch1" to {
                // If the method is missing or the invoke fails, getOrNull yields null and the loop
                // skips this strategy.
                runCatching {
                    device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        .invoke(device, 1) as BluetoothSocket
                }.getOrNull()
            },
        )

        // Holds only the most recent connect failure; it stays null when no factory produced a
        // socket, so the message then ends in "null".
        var lastError: Exception? = null
        for ((label, factory) in attempts) {
            // A factory that throws and one that returns null are both skipped the same way.
            val socket = runCatching(factory).getOrNull() ?: continue
            try {
                socket.connect()
                Timber.i("[BluetoothDriver] connected via $label")
                return socket
            } catch (e: Exception) {
                lastError = e
                Timber.w("[BluetoothDriver] $label connect failed: ${e.message}")
                // The failed socket is closed before the next strategy, so at most one socket is
                // open at a time.
                runCatching { socket.close() }
            }
        }
        // Thrown as PrintNotSentException so the first catch in connectAndSend passes it through
        // unwrapped.
        throw PrintNotSentException(
            "Bluetooth connect failed (all SPP methods): ${lastError?.message}",
            lastError,
        )
    }

    internal fun ensurePermission() {
        // API 31 (S) and later use BLUETOOTH_CONNECT; earlier levels use the legacy BLUETOOTH
        // permission.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            @Suppress("DEPRECATION")
            Manifest.permission.BLUETOOTH
        }
        if (ContextCompat.checkSelfPermission(appContext, perm) != PackageManager.PERMISSION_GRANTED) {
            throw PrintNotSentException(
                "Bluetooth permission \"$perm\" not granted — grant it in app settings and retry",
            )
        }
    }

    companion object {
        /**
         * With these values, each send ends with a fixed 350 ms wait before close, and only
         * payloads above 4096 bytes are sliced and paced.
         */
        private const val CHUNK_PAUSE_MS = 15L
        private const val CHUNK_SIZE_BYTES = 960
        private const val CHUNK_THRESHOLD_BYTES = 4096
        private const val WRITE_DRAIN_DELAY_MS = 350L

        /** Standard SPP UUID. */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
