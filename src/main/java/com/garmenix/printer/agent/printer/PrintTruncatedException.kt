package com.garmenix.printer.agent.printer

import java.io.IOException

/**
 * Yazıcıya gönderilen veri yarıda kesildi.
 */
class PrintTruncatedException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
