/*
 * Prints one note line under an item: optionally enlarged by optScale, then wrapped to noteW and
 * indented two spaces, all through the interpreter's ESC/POS builder.
 */
package com.garmenix.printer.agent.escpos

internal class ItemNoteLinePrinter(
    private val bigOpt: Boolean,
    private val interpreter: TemplateInterpreter,
    private val optScale: Int,
    private val noteW: Int,
) : (String) -> Unit {

    override fun invoke(line: String) {
        // Size commands are sent only when bigOpt, and size() is called afterwards so later lines
        // are not enlarged.
        if (bigOpt) interpreter.esc.size(optScale, optScale)
        // Wrapping at noteW happens before the two-space indent is added, so printed lines can
        // reach noteW + 2 characters.
        interpreter.twrap(line, noteW).forEach { interpreter.esc.line("  $it") }
        if (bigOpt) interpreter.esc.size()
    }
}
