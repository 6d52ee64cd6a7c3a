/*
 * Checks for a built-in printer with a short-lived router that is released after each check.
 */
package com.garmenix.printer.agent.ui

import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter

internal suspend fun builtinAvailable(activity: PrinterWizardActivity): Boolean =
    runCatching {
        val router = BuiltinPrinterRouter(activity.applicationContext)
        try {
            router.isAvailable()
        } finally {
            router.release()
        }
    }.getOrDefault(false)
