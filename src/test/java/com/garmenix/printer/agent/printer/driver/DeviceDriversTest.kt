/*
 * Drives each printer transport end to end through PrinterManager. Bluetooth and USB output are
 * captured by shadows that copy every byte into a static companion buffer, and the built-in head
 * is exercised through SunmiPrinterStandIn and IminPrinterStandIn installed into the app. Each
 * test puts a single printer P1 into the database with withPrinter and then restores the manager
 * from the cache. In the Bluetooth and USB tests the first print must throw PrintNotSentException;
 * the test then supplies the missing pairing or permission, and the same manager prints. The
 * captured bytes are decoded as TIS-620 so the Thai store name can be found in them.
 */
package com.garmenix.printer.agent.printer.driver

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.printer.PrintNotSentException
import com.garmenix.printer.agent.printer.PrinterConfig
import com.garmenix.printer.agent.printer.PrinterType
import com.garmenix.printer.agent.printer.PrinterManager
import device.IminPrinterStandIn
import device.SunmiPrinterStandIn
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowUsbDeviceConnection
import woyou.aidlservice.jiuiv5.ICallback

/** Robolectric's socket pipes its output to a 1 KB buffer nothing reads; this one records it. */
@Implements(BluetoothSocket::class)
class RecordingBluetoothSocket : ShadowBluetoothSocket() {
    /**
     * The stream is installed when the shadow is constructed, so every socket created under this
     * shadow writes into the shared buffer.
     */
    init {
        setOutputStream(object : PipedOutputStream() {
            // Both write overloads lock the same buffer that the tests lock when they reset it,
            // because the driver may write from another thread.
            override fun write(b: Int) = synchronized(sent) { sent.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(sent) { sent.write(b, off, len) }
        })
    }

    /**
     * The buffer is static and shared by every socket, so it keeps bytes from earlier tests until
     * a test resets it.
     */
    companion object { val sent = ByteArrayOutputStream() }
}

/** Robolectric's connection writes bulk transfers to a 1 KB pipe nothing reads; this one records them. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Returning the full length makes every bulk write look complete to the driver.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        synchronized(sent) { sent.write(buffer, offset, length) }
        return length
    }

    companion object { val sent = ByteArrayOutputStream() }
}

/** Plays API 31+: cancelling Bluetooth discovery needs the scan permission. */
@Implements(BluetoothAdapter::class)
class ScanPermissionBluetoothAdapter : ShadowBluetoothAdapter() {
    /**
     * Throws unless BLUETOOTH_SCAN is granted, so the Bluetooth test fails if printing calls
     * cancelDiscovery without handling the exception.
     */
    @Implementation
    override fun cancelDiscovery(): Boolean {
        val app = RuntimeEnvironment.getApplication()
        if (app.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Need android.permission.BLUETOOTH_SCAN")
        }
        return super.cancelDiscovery()
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceDriversTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The database comes from the application object and is shared across tests, which is why
     * setUp empties it.
     */
    private val db = GarmeNixApp.from(app).db

    @Before fun setUp() {
        // Room refuses clearAllTables on the main thread, so the call runs on Dispatchers.IO.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    /** The manager with one printer P1 of [type] in its cache. */
    private fun PrinterManager.withPrinter(type: String, vid: String? = null, pid: String? = null, mac: String? = null) = apply {
        runBlocking {
            // Only the type, vid, pid and mac vary between tests; the remaining positional fields
            // fix, among others, the encoding TIS-620 and a paper width of 80.
            db.printerCacheDao().upsert(listOf(PrinterCacheEntity(
                "P1", null, "Printer", type, "receipt", null, null, vid, pid, mac, "TIS-620", 21,
                46, "80", "partial", false, 1, null, "text", 0L,
            )))
            // This call comes after the upsert, so the printers the manager loads include P1.
            restoreFromCache()
        }
    }

    private fun receipt(store: String) =
        JsonObject(mapOf("store" to JsonObject(mapOf("name" to JsonPrimitive(store)))))

    /**
     * Decodes with TIS-620, the encoding stored for P1, so the Thai store names can be matched in
     * the raw bytes.
     */
    private fun ByteArray.text() = String(this, TIS620)

    // Only the connect permission is granted, as printing needs no scan.
    @Config(shadows = [RecordingBluetoothSocket::class, ScanPermissionBluetoothAdapter::class])
    @Test fun bluetoothReceiptGoesToThePairedPrinterOnly() = runBlocking {
        // Reset first, so that bytes from an earlier test cannot satisfy the final check.
        synchronized(RecordingBluetoothSocket.sent) { RecordingBluetoothSocket.sent.reset() }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val pm = PrinterManager(db, bluetoothDriver = BluetoothDriver(app)).withPrinter("bluetooth", mac = "00:11:22:33:44:55")
        // The first print happens before any device is bonded. With a retry window of 0 the
        // failure is thrown at once, and its message must say the printer is not paired.
        val e = assertThrows(PrintNotSentException::class.java) {
            runBlocking { pm.print("P1", "receipt", receipt("ร้านบลู"), notSentRetryWindowMs = 0) }
        }
        assertTrue(e.message!!, e.message!!.contains("not paired"))

        // Bonding P1's MAC address is what lets the second print reach the socket; after it, the
        // printer status reads online.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        pm.print("P1", "receipt", receipt("ร้านบลูทูธ"))
        assertTrue(RecordingBluetoothSocket.sent.toByteArray().text().contains("ร้านบลูทูธ"))
        assertEquals("online", pm.getStatus().single().status)
    }

    @Config(shadows = [RecordingUsbConnection::class])
    @Test fun usbListsPrintersAndPrintsOnceAllowed() = runBlocking {
        synchronized(RecordingUsbConnection.sent) { RecordingUsbConnection.sent.reset() }
        val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
        // Only the printer-class device may appear in listDevices. The HID keyboard is left out
        // even though it has been granted permission, while the printer has not.
        val printer = usbDevice(1, 0x04b8, 0x0202, "TM-T20", UsbConstants.USB_CLASS_PRINTER)
        usb.addOrUpdateUsbDevice(printer, false)
        usb.addOrUpdateUsbDevice(usbDevice(2, 0x046d, 0xc31c, "Keyboard", UsbConstants.USB_CLASS_HID), true)

        val listed = UsbDriver(app).listDevices().single()
        // The ids come back as four-digit lower-case hex strings, the same form that withPrinter
        // stores for P1.
        assertEquals("04b8" to "0202", listed.vid to listed.pid)
        assertEquals("TM-T20", listed.product)

        val pm = PrinterManager(db, usbDriver = UsbDriver(app)).withPrinter("usb", vid = "04b8", pid = "0202")
        val e = assertThrows(PrintNotSentException::class.java) {
            runBlocking { pm.print("P1", "receipt", receipt("ร้านยูเอสบี"), notSentRetryWindowMs = 0) }
        }
        // Without USB permission the print fails with a message naming permission, and no byte
        // reaches the bulk endpoint.
        assertTrue(e.message!!, e.message!!.contains("permission"))
        assertEquals(0, RecordingUsbConnection.sent.size())

        // Adding the same device again with permission granted lets the same manager print.
        usb.addOrUpdateUsbDevice(printer, true)
        pm.print("P1", "receipt", receipt("ร้านยูเอสบี"))
        assertTrue(RecordingUsbConnection.sent.toByteArray().text().contains("ร้านยูเอสบี"))
    }

    @Test fun builtinReceiptPrintsThroughSunmiServiceAndDrawerUsesVendorApi() = runBlocking {
        // The service is installed before the router is built.
        val sunmi = SunmiPrinterStandIn().apply { install(app) }
        val pm = PrinterManager(db, builtinRouter = BuiltinPrinterRouter(app)).withPrinter("sunmi_builtin")
        pm.print("P1", "receipt", receipt("ร้านในตัว"))
        assertTrue(sunmi.received().text().contains("ร้านในตัว"))
        val printed = sunmi.received().size

        // The drawer job goes through the vendor call, counted by drawerKicks, and adds no bytes
        // to what the service has received.
        pm.print("P1", "drawer", JsonObject(emptyMap()))
        assertEquals(1, sunmi.drawerKicks.get())
        assertEquals(printed, sunmi.received().size)
    }

    @Test fun builtinPrintFailsWhenAnEarlierChunkFailedAndTheLastIsNeverAnswered() = runBlocking {
        // The first of two chunks is refused; the service takes the last and never calls back.
        object : SunmiPrinterStandIn() {
            /**
             * Only a 4096-byte chunk is answered, and its answer is an exception; every other
             * chunk gets no callback. The 5000 bytes arrive as a 4096-byte chunk and then a
             * 904-byte chunk that is never answered.
             */
            override fun sendRAWData(data: ByteArray?, callback: ICallback?) {
                if (data!!.size == 4096) callback?.onRaiseException(3, "paper jam")
            }
        }.install(app)
        val cfg = PrinterConfig("P1", null, "Printer", PrinterType.SUNMI_BUILTIN, null, null, null, null,
            encoding = "TIS-620", widthCols = 48, paperWidth = "80", cutType = null, copies = 1, templateCommandsJson = null)
        // The error from the earlier chunk must still surface as an IOException that carries its
        // text, even though the last chunk never gets a reply.
        val e = assertThrows(IOException::class.java) { runBlocking { SunmiDriver(app).print(cfg, ByteArray(5000)) } }
        assertTrue(e.message!!, e.message!!.contains("paper jam"))
    }

    @Test fun routerChoosesVendorByServiceThenManufacturer() {
        // With nothing installed the vendor is NONE. IminPrinterStandIn alone gives IMIN, adding
        // SunmiPrinterStandIn gives SUNMI_NEW, and setting the manufacturer afterwards yields IMIN
        // with both installed. Each check builds a new router.
        assertEquals(BuiltinPrinterRouter.Vendor.NONE, BuiltinPrinterRouter(app).getVendor())
        IminPrinterStandIn().install(app)
        assertEquals(BuiltinPrinterRouter.Vendor.IMIN, BuiltinPrinterRouter(app).getVendor())
        SunmiPrinterStandIn().install(app)
        assertEquals(BuiltinPrinterRouter.Vendor.SUNMI_NEW, BuiltinPrinterRouter(app).getVendor())
        ShadowBuild.setManufacturer("iMin")
        assertEquals(BuiltinPrinterRouter.Vendor.IMIN, BuiltinPrinterRouter(app).getVendor())
    }

    private fun usbDevice(n: Int, vid: Int, pid: Int, product: String, cls: Int): UsbDevice {
        // One bulk endpoint on a single interface of class cls; n goes into the bus path and the
        // serial so that two devices differ.
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val iface = UsbInterface(0, 0, product, cls, 0, 0).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(iface)) }
        return UsbDevice.Builder("/dev/bus/usb/001/00$n", vid, pid, 0, 0, 0, "Maker", product, "1.0",
            arrayOf(config), "SN$n", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "SN$n" })
    }

    private companion object {
        /**
         * Charset.forName throws if the JVM has no TIS-620 charset.
         */
        val TIS620: Charset = Charset.forName("TIS-620")
    }
}
