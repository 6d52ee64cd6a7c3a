/*
 * Picks the foreground service type for an API level and checks its permission prerequisite.
 */
package com.garmenix.printer.agent.service

import android.Manifest
import android.content.pm.ServiceInfo

/**
 * 前台服务类型与权限前置判定。
 */
object ForegroundType {

    /**
     * API34+ 以该前台服务类型启动前,须至少授予其中一项的运行期权限。
     */
    val PREREQUISITE_PERMISSIONS = listOf(
        Manifest.permission.CHANGE_NETWORK_STATE,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN,
    )

    /**
     * [granted] 判断是否已授予该权限。API<34 恒 true;
     * API34+ 至少一项已授予才返回 true。
     */
    fun prerequisiteMet(sdk: Int, granted: (String) -> Boolean): Boolean {
        if (sdk < 34) return true
        // On API 34 with only BLUETOOTH_CONNECT granted this returns true; with none granted, it
        // returns false.
        return PREREQUISITE_PERMISSIONS.any(granted)
    }

    /**
     * 按 API 级别给出前台服务 type:API29+ → CONNECTED_DEVICE,否则 0。
     */
    fun forSdk(sdk: Int): Int = when {
        // Example: API 28 yields 0.
        sdk >= 29 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        else -> 0
    }
}
