package com.garmenix.printer.agent.escpos

// Money via the shared HtmlReceiptBuilder.fmtMoney at 2 dp.
// Null or non-numeric input counts as 0.
internal val shiftMoneyFormatter: (String?) -> String = { HtmlReceiptBuilder.fmtMoney((it?.toDoubleOrNull() ?: 0.0).toString(), 2) }
