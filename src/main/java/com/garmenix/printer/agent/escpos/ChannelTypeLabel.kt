package com.garmenix.printer.agent.escpos

/** Channel type → Thai label for the shift report. */
internal val CHANNEL_TYPE_LABEL: (String?) -> String = { t ->
    when (t) {
        "dine_in" -> "ทานที่ร้าน"
        "takeaway" -> "กลับบ้าน"
        "delivery" -> "เดลิเวอรี"
        "online" -> "ออนไลน์"
        "wholesale" -> "ขายส่ง"
        else -> "—"
    }
}
