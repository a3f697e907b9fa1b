package com.calnorel.katalogcepat.print

import kotlin.math.roundToInt

/**
 * Ukuran label Rongta D30. Lebar cetak SELALU 96 dot (12 mm @ 8 dot/mm).
 * Panjang label dipilih user (12×40 atau 15×33). Panjang FISIK label (40/33 mm)
 * berbeda dari panjang CETAK (36/24.5 mm); selisihnya jadi margin ujung.
 */
enum class D30LabelSize(
    val id: String,
    val title: String,
    /** Panjang label fisik (mm). */
    val lengthMm: Double,
    /** Panjang area cetak (mm). Sisa (lengthMm - printLengthMm) = margin ujung. */
    private val printLengthMm: Double
) {
    /**
     * Print heights are 36 mm × 8 = 288 dots and 24.5 mm × 8 = 196 dots.
     */
    MM_12X40(id = "12x40", title = "12 × 40 mm", lengthMm = 40.0, printLengthMm = 36.0),
    MM_15X33(id = "15x33", title = "15 × 33 mm", lengthMm = 33.0, printLengthMm = 24.5);

    /** Lebar area cetak (dot) — sama untuk semua ukuran (head printer). */
    val widthDots: Int get() = PRINT_WIDTH_DOTS

    /** Tinggi AREA CETAK (dot) = panjang cetak mm × 8. */
    val heightDots: Int get() = (printLengthMm * DOTS_PER_MM).roundToInt()

    companion object {
        // This is the same for both sizes; only the height differs per label.
        const val PRINT_WIDTH_DOTS = 96     // 12 mm @ 203 DPI
        const val DOTS_PER_MM = 8.0         // 203 DPI ≈ 8 dot/mm
        val DEFAULT: D30LabelSize = MM_15X33

        // A null or unrecognized id falls back to DEFAULT (15 × 33) instead of failing.
        fun fromId(id: String?): D30LabelSize =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
