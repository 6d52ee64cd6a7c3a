package com.garmenix.printer.agent.printer

import java.io.IOException

/**
 * İş yazıcıya gönderilmeden başarısız olduysa fırlatılır.
 */
open class PrintNotSentException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
