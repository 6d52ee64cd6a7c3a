package com.garmenix.printer.agent.escpos

/** Replaces each match with the same number of literal U+00A0 characters. */
internal val NBSP_REPLACER: (MatchResult) -> CharSequence = { "\u00A0".repeat(it.value.length) }
