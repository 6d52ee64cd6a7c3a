package com.garmenix.printer.agent.escpos

import kotlin.math.floor

// Plain number — NO thousands separators; integer if whole, else raw.
internal val shiftPlainNumberFormatter: (String?) -> String = { s ->
    s?.toDoubleOrNull()?.let { if (it == floor(it) && !it.isInfinite()) it.toLong().toString() else it.toString() } ?: "0"
}
