package com.garmenix.printer.agent.config

/**
 * AgentGlobalConfig — ค่าที่ปรับได้ตอน runtime (เช่นจาก remote config).
 */
object AgentGlobalConfig {
    /**
     * codepage ไทยเริ่มต้น — รับค่าจาก remote เฉพาะช่วง 0..255
     */
    @Volatile var defaultThaiCodepage: Int = 21
        private set

    /**
     * Null or values outside 0..255 are ignored and the previous value (initially 21) is kept.
     */
    fun updateFromRemote(defaultThaiCodepage: Int?) {
        if (defaultThaiCodepage != null && defaultThaiCodepage in 0..255) {
            this.defaultThaiCodepage = defaultThaiCodepage
        }
    }

    /** URL ของ Laravel backend */
    @Volatile var laravelBaseUrl: String = ""

    fun updateBaseUrl(url: String?) {
        if (!url.isNullOrBlank()) {
            laravelBaseUrl = url.trimEnd('/')
        }
    }
}
