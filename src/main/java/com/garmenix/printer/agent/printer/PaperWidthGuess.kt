/*
 * Guesses a paper width of "58" or "80" from a printer name or from the device's build strings,
 * and logs each guess through Timber. guessFromName treats the digits as plain substrings.
 * builtinPaperWidth matches model codes as whole tokens using the private hasToken helper.
 * isBuiltinName reports whether a name looks like an internal printer. The object keeps no state,
 * so the calls can be made in any order.
 */
package com.garmenix.printer.agent.printer

import android.os.Build
import java.util.Locale
import timber.log.Timber

/**
 * Tahmini kağıt genişliği — yazıcının adından veya cihaz modelinden türetilir.
 *
 * Desteklenen değerler: "58", "80".
 */
object PaperWidthGuess {
    private const val WIDTH_58 = "58"
    private const val WIDTH_80 = "80"

    fun guessFromName(name: String?): String? {
        if (name == null) return null
        val result = when {
            // 58 is checked first, so a name containing both "58" and "80" yields 58, and digits
            // anywhere count, so "A580" also gives 58.
            name.contains("58") -> WIDTH_58
            name.contains("80") -> WIDTH_80
            else -> null
        }
        if (result != null) {
            Timber.i("[PaperWidthGuess] name='$name' → paper_width=$result")
        }
        return result
    }

    /**
     * Cihazın dahili yazıcısı için kağıt eni tahmini — model koduna göre.
     *
     * Şüphede 80mm.
     */
    fun builtinPaperWidth(): String {
        // Model and device are joined with a space and upper-cased with Locale.ROOT, so token
        // checks ignore case and locale-specific casing rules.
        val model = (Build.MODEL ?: "").trim()
        val device = (Build.DEVICE ?: "").trim()
        val haystack = "$model $device".uppercase(Locale.ROOT)

        // V3 counts as 80mm only when MIX also appears; a plain V3 falls into the 58 list below.
        val is80 = (haystack.hasToken("V3") && haystack.contains("MIX"))
            || haystack.hasToken("T1")
            || haystack.hasToken("T2")
            || haystack.hasToken("T2S")
            || haystack.hasToken("T3")
            || haystack.hasToken("D2")
            || haystack.hasToken("D2S")
            || haystack.hasToken("D3")
            || haystack.hasToken("S2")
            || haystack.hasToken("K2")
            || haystack.contains("FALCON")
            || haystack.contains("SWAN")
            || haystack.hasToken("D1")
            || haystack.hasToken("D4")

        val is58 = haystack.hasToken("V1")
            || haystack.hasToken("V1S")
            || haystack.hasToken("V2")
            || haystack.hasToken("V2S")
            || haystack.hasToken("V2 PRO")
            || haystack.hasToken("V2PRO")
            || haystack.hasToken("P2")
            || haystack.hasToken("P2 PRO")
            || haystack.hasToken("P2PRO")
            || haystack.hasToken("V3")
            || haystack.hasToken("M2")
            || haystack.hasToken("M2 PRO")
            || haystack.hasToken("M2PRO")
            || haystack.hasToken("M2 MAX")
            || haystack.hasToken("M2MAX")
            || haystack.contains("SWIFT")

        // A device in both lists, such as "V3 MIX", resolves to 80, and a device in neither list
        // also gets 80.
        val result = when {
            is58 && !is80 -> WIDTH_58
            is80 -> WIDTH_80
            else -> WIDTH_80
        }
        Timber.i("[PaperWidthGuess] builtin model='$model' device='$device' → paper_width=$result")
        return result
    }

    /** Bir yazıcı adı builtin'den mi geliyor (InnerPrinter / inner / builtin) — yoksa false. */
    fun isBuiltinName(name: String?): Boolean {
        if (name == null) return false
        // Matching is by substring and ignores case, so "inner" alone already covers
        // "InnerPrinter".
        return name.contains("InnerPrinter", ignoreCase = true) ||
            name.contains("inner", ignoreCase = true) ||
            name.contains("builtin", ignoreCase = true) ||
            name.contains("built-in", ignoreCase = true)
    }

    /**
     * Token eşleşmesi: "V2" hay'da varsa ama "V2Pro" yok olsun istiyoruz.
     * Basit substring ile çözemiyoruz çünkü V2Pro içinde "V2" geçiyor.
     * Çözüm: token'ın önünde/arkasında harf-rakam varsa atlıyoruz.
     */
    private fun String.hasToken(token: String): Boolean {
        var idx = 0
        while (true) {
            val pos = indexOf(token, idx)
            if (pos < 0) return false
            // String edges act as a space, and a hit counts only if neither neighbour is a letter
            // or digit; e.g. "V2" in "SUNMI V2PRO" is rejected because P follows it.
            val before = if (pos == 0) ' ' else this[pos - 1]
            val after = if (pos + token.length >= length) ' ' else this[pos + token.length]
            if (!before.isLetterOrDigit() && !after.isLetterOrDigit()) return true
            // Advancing by one rather than by the token length lets later and overlapping
            // occurrences still be checked.
            idx = pos + 1
        }
    }
}
