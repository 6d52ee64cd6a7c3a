package com.garmenix.printer.agent.printer

/** Thrown when a printer is not ready to print. */
class PrinterNotReadyException(printerId: String, reasons: String) :
    PrintNotSentException("Printer \"$printerId\" not ready: $reasons")
