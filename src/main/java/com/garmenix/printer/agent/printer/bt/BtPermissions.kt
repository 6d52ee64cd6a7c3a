package com.garmenix.printer.agent.printer.bt

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Single source of truth for the Bluetooth runtime permissions the print Agent
 * needs, so the scan UI, detection, and printing can never disagree about what
 * counts as "granted".
 *
 * Android 12+ (API 31+) replaced the legacy location-based Bluetooth gate with
 * two dedicated runtime permissions:
 *   - [SCAN]    — required to discover (scan for) nearby devices
 *   - [CONNECT] — required to connect to and talk to a device + read bonded list
 *
 * On Android <12 Bluetooth rode on the normal (install-time) BLUETOOTH /
 * BLUETOOTH_ADMIN permissions, but *scanning* still required ACCESS_FINE_LOCATION
 * at runtime. So below 12 we request FINE location for the scan path.
 */
object BtPermissions {
    /**
     * These literals match the framework permission names, so they can be checked and requested on
     * any SDK level.
     */
    const val SCAN = "android.permission.BLUETOOTH_SCAN"
    const val CONNECT = "android.permission.BLUETOOTH_CONNECT"
    const val FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"

    /** Runtime permission names required to *scan* for printers on this SDK. */
    fun forScan(sdk: Int): List<String> = when {
        // CONNECT is requested with SCAN because the scan flow also reads the bonded list, which
        // CONNECT gates.
        sdk >= Build.VERSION_CODES.S -> listOf(SCAN, CONNECT)
        sdk >= Build.VERSION_CODES.M -> listOf(FINE_LOCATION)
        else -> emptyList() // pre-M: BT needs only install-time permissions
    }

    /** Runtime permission names required to *connect* to a printer on this SDK. */
    fun forConnect(sdk: Int): List<String> = when {
        // Below API 31 connecting relies only on install-time permissions, so nothing is requested
        // at runtime.
        sdk >= Build.VERSION_CODES.S -> listOf(CONNECT)
        else -> emptyList()
    }

    /** Every entry of [perms] not currently granted to the app. */
    fun missing(ctx: Context, perms: List<String>): List<String> =
        perms.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }

    /** WHY-sentence shown in the rationale dialog before requesting runtime perms. */
    fun rationale(sdk: Int): String = if (sdk >= Build.VERSION_CODES.S) {
        "แอปจะขอสิทธิ์ \"อุปกรณ์ที่อยู่ใกล้เคียง\" เพื่อค้นหาและเชื่อมต่อเครื่องพิมพ์ Bluetooth ของร้าน\n\n" +
            "ใช้กับเครื่องพิมพ์เท่านั้น ไม่ได้ใช้ระบุตำแหน่งของคุณ — กด \"อนุญาต\" ในหน้าต่างถัดไป"
    } else {
        "Android รุ่นนี้กำหนดให้การค้นหาอุปกรณ์ Bluetooth ต้องเปิดสิทธิ์ \"ตำแหน่ง\"\n\n" +
            "แอปใช้เพื่อหาเครื่องพิมพ์เท่านั้น ไม่เก็บและไม่ส่งตำแหน่งของคุณไปที่ไหน — กด \"อนุญาต\" ในหน้าต่างถัดไป " +
            "และเปิด \"ตำแหน่ง (Location)\" ของเครื่องไว้ระหว่างค้นหา"
    }

    /** Shown when the user denied, pointing them at a manual recovery path. */
    fun deniedHelp(sdk: Int): String = if (sdk >= Build.VERSION_CODES.S) {
        "ยังไม่ได้รับสิทธิ์ \"อุปกรณ์ที่อยู่ใกล้เคียง\" — ค้นหาเครื่องพิมพ์ Bluetooth ไม่ได้\n" +
            "กด \"เปิดหน้าตั้งค่าแอป\" → สิทธิ์ → อุปกรณ์ที่อยู่ใกล้เคียง → อนุญาต แล้วกลับมากดค้นหาใหม่"
    } else {
        "ยังไม่ได้รับสิทธิ์ \"ตำแหน่ง\" — Android รุ่นนี้ค้นหา Bluetooth ไม่ได้ถ้าไม่มีสิทธิ์นี้\n" +
            "กด \"เปิดหน้าตั้งค่าแอป\" → สิทธิ์ → ตำแหน่ง → อนุญาต แล้วกลับมากดค้นหาใหม่"
    }

    /**
     * True when the device's Location (GPS) Service is switched OFF. On Android <12
     * BT scanning also needs the location *service* on. Only relevant where the
     * location gate applies (API 23..30); always false pre-M and on API 31+
     * (no location requirement). A missing location manager yields false.
     */
    fun locationServiceOff(ctx: Context, sdk: Int = Build.VERSION.SDK_INT): Boolean {
        // Outside API 23..30 scanning has no location requirement, so the service state never
        // matters.
        if (sdk >= Build.VERSION_CODES.S || sdk < Build.VERSION_CODES.M) return false
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE)
            as? LocationManager ?: return false
        // isLocationEnabled exists only from API 28; older versions fall back to checking the
        // individual providers.
        return if (sdk >= Build.VERSION_CODES.P) {
            !lm.isLocationEnabled
        } else {
            // A provider query that throws counts as that provider being off, so a failure leans
            // towards reporting the service as off.
            @Suppress("DEPRECATION")
            val gps = runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }
                .getOrDefault(false)
            @Suppress("DEPRECATION")
            val net = runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
                .getOrDefault(false)
            // Either GPS or network location being on is enough to count the service as on.
            !gps && !net
        }
    }
}
