/*
 * Exception subclass that keeps the affected printerId beside its message.
 */
package com.garmenix.printer.agent.printer

class CircuitOpenException(
    val printerId: String,
    message: String,
) : Exception(message)
