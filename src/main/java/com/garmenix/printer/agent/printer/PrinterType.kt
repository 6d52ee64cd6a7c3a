package com.garmenix.printer.agent.printer

/** Kind of printer connection. */
enum class PrinterType { LAN, USB, BLUETOOTH, SUNMI_BUILTIN, UNKNOWN }
