package com.garmenix.printer.agent.escpos

/**
 * Width-aware text layout shared by every section renderer. Columns are measured in
 * "print columns": ASCII = 1, wide CJK/Thai = 2 (only in [wide] big-font mode), and
 * combining Thai marks = 0 (they sit over their base char and must not consume a column).
 */
object TextRenderer {

    enum class Align { LEFT, CENTER, RIGHT }

    data class Column(val text: String, val width: Int, val align: Align = Align.LEFT)

    private val COMBINING_RANGES = listOf(
        0x0E31 to 0x0E31, // MAI HAN-AKAT
        0x0E34 to 0x0E3A, // sara i, ii, ue, uue, u, uu, phinthu
        0x0E47 to 0x0E4E, // mai taikhu … yamakkan
    )

    /** Print-column width of a string (chars the printer advances for). */
    fun visualWidth(s: String, wide: Boolean = false): Int = s.sumOf { charWidth(it, wide) }

    private fun charWidth(ch: Char, wide: Boolean): Int = when {
        // The combining check comes first, so Thai marks stay zero-width even though their code
        // points fall inside the wide Thai range.
        isCombiningThai(ch.code) -> 0
        wide && isWideGlyph(ch.code) -> 2
        else -> 1
    }

    /**
     * Width in dots. [asciiDot] is the advance (dots) of a narrow/Latin glyph, [wideDot] of a
     * wide (CJK/Thai) glyph; combining Thai marks take no width.
     */
    fun widthDots(s: String, asciiDot: Int, wideDot: Int): Int = s.sumOf { ch ->
        when {
            isCombiningThai(ch.code) -> 0
            // Here every wide glyph takes wideDot regardless of any big-font flag, e.g. "ab" plus
            // one ideograph at 12/24 dots is 48.
            isWideGlyph(ch.code) -> wideDot
            else -> asciiDot
        }
    }

    /** Left-align into [width] columns: pad with spaces up to the target VISUAL width (or truncate). */
    fun pad(s: String, width: Int, wide: Boolean = false): String {
        val vw = visualWidth(s, wide)
        // The truncated result is not padded, so it can fall short of width when a 2-column char
        // does not fit in the last column.
        return if (vw >= width) truncate(s, width, wide) else s + " ".repeat(width - vw)
    }

    /** Right-align into [width] columns (e.g. prices). */
    fun padLeft(s: String, width: Int, wide: Boolean = false): String {
        val vw = visualWidth(s, wide)
        return if (vw >= width) truncate(s, width, wide) else " ".repeat(width - vw) + s
    }

    /** Build a columned row by concatenating padded cells. */
    fun row(cols: List<Column>, wide: Boolean = false): String = buildString {
        for (col in cols) {
            when (col.align) {
                Align.LEFT -> append(pad(col.text, col.width, wide))
                Align.RIGHT -> append(padLeft(col.text, col.width, wide))
                Align.CENTER -> {
                    val vw = visualWidth(col.text, wide).coerceAtMost(col.width)
                    // Any odd leftover column goes to the right: width 7 with text width 2 gives 2
                    // spaces left and 3 right.
                    val left = (col.width - vw) / 2
                    val right = col.width - vw - left
                    append(" ".repeat(left)); append(truncate(col.text, col.width, wide)); append(" ".repeat(right))
                }
            }
        }
    }

    /**
     * Wrap continuous (Thai) or spaced-word string into lines no wider than [width] columns.
     * Thai has no spaces so it breaks by character when a line overflows.
     */
    fun wrap(s: String, width: Int, wide: Boolean = false): List<String> {
        if (visualWidth(s, wide) <= width) return listOf(s)
        val out = mutableListOf<String>()
        // Try space-wrap first.
        val words = s.split(' ')
        val line = StringBuilder()
        for (word in words) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (visualWidth(candidate, wide) <= width) {
                if (line.isNotEmpty()) line.append(' ')
                line.append(word)
            } else {
                if (line.isNotEmpty()) out.add(line.toString()); line.setLength(0)
                // A single word wider than a line (Thai has no spaces) → hard-wrap by column.
                if (visualWidth(word, wide) > width) {
                    var i = 0
                    while (i < word.length) {
                        val piece = takeColumns(word.substring(i), width, wide)
                        // An empty piece means even the first char exceeds width (for example
                        // width 1 and a wide char); the break stops an endless loop.
                        if (piece.isEmpty()) break
                        out.add(piece); i += piece.length
                    }
                } else {
                    line.append(word)
                }
            }
        }
        if (line.isNotEmpty()) out.add(line.toString())
        // This can be empty when width is too small to hold any single character.
        return out
    }

    /**
     * Greedy wrap honoring double-WIDTH: the glyphs are enlarged by [scaleW] so the printer only
     * fits `paperWidth / scaleW` un-enlarged characters on a line. Wrap at that width so the big
     * text never slides off the paper.
     */
    fun wrapScaled(s: String, paperWidth: Int, scaleW: Int = 1, wide: Boolean = false): List<String> {
        // For example, paperWidth 48 with scaleW 2 wraps at 24; a scaleW of zero or less is
        // treated as 1.
        val effective = (paperWidth / scaleW.coerceAtLeast(1)).coerceAtLeast(1)
        return wrap(s, effective, wide)
    }

    /** Truncate to [width] VISUAL columns. */
    private fun truncate(s: String, width: Int, wide: Boolean = false): String =
        if (visualWidth(s, wide) <= width) s else takeColumns(s, width, wide)

    /** The longest prefix of [s] fitting in [width] columns. */
    private fun takeColumns(s: String, width: Int, wide: Boolean = false): String {
        var w = 0
        return buildString {
            for (ch in s) {
                w += charWidth(ch, wide)
                // Zero-width marks after the last fitting base char are still appended, because
                // they do not raise w.
                if (w > width) break
                append(ch)
            }
        }
    }

    private fun isCombiningThai(code: Int): Boolean =
        COMBINING_RANGES.indices.flatMap { i ->
            (COMBINING_RANGES[i].first..COMBINING_RANGES[i].second).toList()
        }.contains(code)

    /**
     * Wide glyphs occupy 2 print columns. Thai U+0E00..0E7F counts as wide in big-font
     * (double-width) mode. Halfwidth Katakana U+FF61..FF9F stays narrow.
     */
    private fun isWideGlyph(code: Int): Boolean = when (code) {
        in 0x0E00..0x0E7F -> true   // Thai (big-font half)
        in 0x1100..0x11FF -> true   // Hangul Jamo
        in 0x3000..0x9FFF -> true   // CJK punctuation, kana, ideographs
        in 0xAC00..0xD7A3 -> true   // Hangul Syllables
        in 0xF900..0xFAFF -> true   // CJK compatibility ideographs
        in 0xFF00..0xFF60 -> true   // fullwidth forms
        in 0xFFE0..0xFFE6 -> true   // fullwidth symbols
        else -> false
    }
}
