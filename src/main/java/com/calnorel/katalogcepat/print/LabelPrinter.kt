/*
 * Builds black-and-white label bitmaps and sends them to the D30 printer client at a given
 * address. Each public print method reads the current label size from sizeProvider, asks a private
 * builder for a bitmap, passes it to printBitmap and then recycles it. Every builder draws through
 * withLandscapeDesign, which gives it a canvas with the sides swapped and then turns the result
 * into the printer's width×height. The text sizing helpers set textSize on the Paint they receive,
 * and the drawing code reads that size back for baselines and spacing, so sizing must run before
 * any position is computed.
 */
package com.calnorel.katalogcepat.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.min

/**
 * Label digambar di kanvas landscape, lalu diputar 90° ke kanan sebelum dikirim ke printer.
 *
 * Semua teks digambar hitam pekat tanpa anti-alias.
 *
 * QR berisi kode SKU dan dimasukkan sebagai bagian gambar biasa,
 * ikut diputar 90° bersama seluruh isi.
 */
class LabelPrinter(
    private val d30: PhomemoD30PrinterClient,
    private val sizeProvider: () -> D30LabelSize = { D30LabelSize.DEFAULT },
) {
    /** Ukuran label (dot) dari [sizeProvider], default [D30LabelSize.DEFAULT]. */
    private fun size(): D30LabelSize = sizeProvider()

    // Read through sizeProvider on every access, so a size change takes effect on the next print
    // without rebuilding this object.
    private val widthDots: Int get() = size().widthDots

    private val heightDots: Int get() = size().heightDots

    /**
     * Label SKU: nama barang, QR berisi SKU, serta SKU teks dan harga.
     */
    fun printSkuLabel(address: String, name: String, sku: String, price: Double, dotsWidth: Int = 0) {
        // The SKU falls back to the name when blank, so the QR and bottom line still carry
        // something; if both are blank the SKU is empty and no QR is drawn.
        val bmp = buildSkuBitmap(
            name = name,
            sku = sku.ifBlank { name }.trim(),
            price = price,
            dotsWidth = widthDots,
            dotsHeight = heightDots,
        )
        // The bitmap is recycled as soon as printBitmap returns or throws, so printBitmap must be
        // done with it by then.
        try {
            d30.printBitmap(address, bmp)
        } finally {
            bmp.recycle()
        }
    }

    fun printNameLabel(address: String, name: String, dotsWidth: Int = 0) {
        val bmp = buildNameBitmap(name, widthDots, heightDots)
        try {
            d30.printBitmap(address, bmp)
        } finally {
            bmp.recycle()
        }
    }

    /** Cetak halaman uji dengan ukuran label aktif. */
    fun printTest(address: String) {
        val bmp = buildTestBitmap(widthDots, heightDots)
        try {
            d30.printBitmap(address, bmp)
        } finally {
            bmp.recycle()
        }
    }

    /**
     * [draw] menggambar dalam kanvas landscape (lebar = tinggi label, tinggi = lebar label).
     * Bitmap akhir diputar 90° ke kanan ([outW]×[outH]).
     */
    private fun withLandscapeDesign(outW: Int, outH: Int, draw: (Canvas, lw: Int, lh: Int) -> Unit): Bitmap {
        // The design canvas is outH wide and outW tall, so layout code can treat the label's long
        // side as horizontal.
        val landscape = Bitmap.createBitmap(outH, outW, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(landscape)
        canvas.drawColor(Color.WHITE)
        draw(canvas, outH, outW)

        val result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val out = Canvas(result)
        out.drawColor(Color.WHITE)
        out.save()
        // Translating then rotating maps a landscape point (x, y) to (outW - y, x), a clockwise
        // quarter turn. For outW=96 the landscape origin lands at the result's top-right corner
        // (96, 0), and the landscape's top edge becomes the right edge.
        out.translate(outW.toFloat(), 0f)
        out.rotate(90f)
        out.drawBitmap(landscape, 0f, 0f, null)
        out.restore()
        // The intermediate bitmap is freed here; only the rotated copy leaves this method.
        landscape.recycle()
        return result
    }

    private fun buildTestBitmap(outW: Int, outH: Int): Bitmap =
        withLandscapeDesign(outW, outH) { canvas, lw, lh ->
            val cx = lw / 2f
            // Text may use 92% of the landscape width; fitText shrinks the title and body
            // separately, down to 12 and 10 px.
            val maxTextW = lw * 0.92f
            val paintTitle = basePaint(bold = true).apply { textAlign = Paint.Align.CENTER }
            val paintBody = basePaint(bold = false).apply { textAlign = Paint.Align.CENTER }

            val title = "Toko Contoh"
            // Spaces are removed from the size title so the body reads as one token after "D30".
            val body = "D30 ${size().title.replace(" ", "")}"

            fitText(paintTitle, title, maxTextW, lh * 0.38f, 12f)
            fitText(paintBody, body, maxTextW, lh * 0.24f, 10f)

            // Baselines at 42% and 78% of the landscape height keep the title in the upper half
            // and the body near the bottom.
            canvas.drawText(title, cx, lh * 0.42f, paintTitle)
            canvas.drawText(body, cx, lh * 0.78f, paintBody)
        }

    /**
     * Layout label:
     *
     * ```
     * [ NAMA BARANG ]
     * [    QR     ]
     * [ SKU - harga ]
     * ```
     */
    private fun buildSkuBitmap(name: String, sku: String, price: Double, dotsWidth: Int, dotsHeight: Int): Bitmap {
        return withLandscapeDesign(dotsWidth, dotsHeight) { canvas, lw, lh ->
            val margin = (lw * 0.06f).coerceAtLeast(8f)
            val maxTextW = (lw - margin * 2f).coerceAtLeast(40f)
            val cx = lw / 2f

            // Teks di atas QR (1 baris) + teks di bawah QR (1 baris: SKU + harga).
            val paintTop = basePaint(bold = true).apply { textAlign = Paint.Align.CENTER; isAntiAlias = false }
            val paintBot = basePaint(bold = false).apply { textAlign = Paint.Align.CENTER; isAntiAlias = false }

            val topLabel = name.trim().ifBlank { "(Tanpa nama)" }
            // The top font starts at 16% of the height, capped at 14 px, and may shrink to 7 px;
            // for lh=96 it starts at 14. If the text still does not fit at 7 px, ellipsize trims
            // it.
            fitText(paintTop, topLabel, maxTextW, (lh * 0.16f).coerceAtMost(14f), 7f)
            val topClipped = ellipsize(topLabel, paintTop, maxTextW)

            // Two spaces separate SKU and price, and the whole line is shrunk and trimmed as one
            // string.
            val botLabel = "${sku.trim()}  ${formatPrice(price)}"
            fitText(paintBot, botLabel, maxTextW, (lh * 0.14f).coerceAtMost(12f), 6f)
            val botClipped = ellipsize(botLabel, paintBot, maxTextW)

            val topPad = 3f
            val bottomPad = 3f
            // topY and botY are baselines: the top baseline sits one text size below a 3-dot pad,
            // and the bottom baseline sits 3 dots above the edge.
            val topY = topPad + paintTop.textSize
            val botY = lh - bottomPad

            canvas.drawText(topClipped, cx, topY, paintTop)
            canvas.drawText(botClipped, cx, botY, paintBot)

            // The QR band runs from 3 dots under the top baseline to the bottom pad, minus 20% of
            // the bottom text size. For lh=96, a 14 px top and a 12 px bottom: topY=17 and
            // botY=93, so 93 - 2.4 - 3 - 20 = 67.6, truncated to 67.
            val availableH = (botY - (paintBot.textSize * 0.2f) - bottomPad - (topY + 3f)).toInt().coerceAtLeast(20)
            // The QR is square, limited by both the band height and the text width.
            val side = min(availableH, maxTextW.toInt().coerceAtLeast(20))
            // Below 24 dots no QR is drawn, and the label keeps only its two text lines.
            if (side < 24) return@withLandscapeDesign
            val qrBmp = encodeQrBitmap(sku, side) ?: return@withLandscapeDesign

            val x = cx - qrBmp.width / 2f
            // Centers the QR vertically in the band; the clamp keeps it from starting above the
            // band when the QR is taller than availableH.
            val y = (topY + 3f + (availableH - qrBmp.height) / 2f).coerceAtLeast(topY + 3f)
            canvas.drawBitmap(qrBmp, x, y, null)
            // The QR has already been drawn onto the canvas, so its bitmap can be freed at once.
            qrBmp.recycle()
        }
    }

    private fun buildNameBitmap(name: String, outW: Int, outH: Int): Bitmap =
        withLandscapeDesign(outW, outH) { canvas, lw, lh ->
            // Sedikit digeser; setelah diputar, teks turun ke bawah.
            val cx = lw / 2f + lw * 0.035f
            // Shifting the center right by 3.5% of lw in landscape becomes a downward shift on the
            // printed label after the rotation.
            val maxTextW = lw * 0.9f

            val paint = basePaint(bold = true).apply { textAlign = Paint.Align.CENTER }
            val value = name.trim().ifBlank { "(Tanpa nama)" }
            // wrapToWidth leaves paint.textSize at the size it chose, and the spacing below
            // depends on it.
            val wrapped = wrapToWidth(value, paint, maxTextW, 3, lh * 0.34f, 10f)
            val lineGap = paint.textSize * 0.22f
            // Centers a block of n lines plus n-1 gaps, then adds 0.8 of the text size to reach
            // the first baseline. For 2 lines at 20 px on lh=96: the gap is 4.4, the block is
            // 44.4, the first baseline is (96 - 44.4)/2 + 16 = 41.8 and the second is 66.2.
            var ly = (lh - wrapped.size * paint.textSize - (wrapped.size - 1).coerceAtLeast(0) * lineGap) / 2f +
                paint.textSize * 0.8f
            wrapped.forEach { line ->
                canvas.drawText(line, cx, ly, paint)
                ly += paint.textSize + lineGap
            }
        }

    /** Paint dasar: semua teks hitam pekat. */
    private fun basePaint(bold: Boolean): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        // Anti-aliasing is turned off so glyph edges stay pure black on white rather than gray.
        isAntiAlias = false
        typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    // Sets textSize to maxPx and lowers it in 0.5 px steps until the text fits maxW or the size
    // reaches minPx. It stops at minPx even if the text is still too wide; from 14 to 7 px that
    // takes at most 14 steps.
    private fun fitText(paint: Paint, text: String, maxW: Float, maxPx: Float, minPx: Float) {
        paint.textSize = maxPx
        while (paint.textSize > minPx && paint.measureText(text) > maxW) {
            paint.textSize -= 0.5f
        }
    }

    // Tries sizes from startSize downward in 0.5 px steps and returns the first wrap with at most
    // maxLines lines that all fit. If none fits, it wraps at minSize, keeps the first maxLines
    // lines and drops the rest, and ellipsizes the last kept line if it is too wide. On every path
    // paint.textSize is left at the size used for the returned lines.
    private fun wrapToWidth(value: String, paint: Paint, maxW: Float, maxLines: Int, startSize: Float, minSize: Float): List<String> {
        var size = startSize
        while (size >= minSize) {
            paint.textSize = size
            val lines = breakLines(value, paint, maxW)
            if (lines.size <= maxLines && lines.all { paint.measureText(it) <= maxW }) {
                return lines.take(maxLines)
            }
            size -= 0.5f
        }
        paint.textSize = minSize
        val lines = breakLines(value, paint, maxW).take(maxLines)
        return buildList {
            if (lines.isNotEmpty()) {
                addAll(lines.dropLast(1))
                val last = lines.last()
                add(if (paint.measureText(last) > maxW) ellipsize(last, paint, maxW) else last)
            }
        }
    }

    // Greedy word wrap on whitespace: a word joins the current line if the joined text fits maxW;
    // otherwise the current line is closed and the word starts a new one. A single word wider than
    // maxW is ellipsized, so no line exceeds the width.
    private fun breakLines(value: String, paint: Paint, maxW: Float): List<String> {
        val words = value.trim().split(Regex("\\s+"))
        if (words.isEmpty()) return listOf(value)
        val lines = ArrayList<String>()
        var cur = ""
        for (w in words) {
            val test = if (cur.isEmpty()) w else "$cur $w"
            if (paint.measureText(test) <= maxW) {
                cur = test
            } else {
                if (cur.isNotEmpty()) lines.add(cur)
                cur = if (paint.measureText(w) <= maxW) w else ellipsize(w, paint, maxW)
            }
        }
        // The last line is added only if it is non-empty, so a blank value yields an empty list.
        if (cur.isNotEmpty()) lines.add(cur)
        return lines
    }

    // Returns the text unchanged if it fits; otherwise it drops characters from the end and
    // appends "…" until the result fits. For "ABCDEF" it tries "ABCDE…", then "ABCD…", down to
    // "A…", and returns "…" alone when none of them fits.
    private fun ellipsize(text: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(text) <= maxW) return text
        for (cut in text.length downTo 2) {
            val candidate = text.take(cut - 1) + "…"
            if (paint.measureText(candidate) <= maxW) return candidate
        }
        return "…"
    }

    /**
     * Barcode Code128 dengan lebar modul tetap (dot per bar terkecil).
     *
     * Strategi:
     * 1) ZXing membuat matriks dengan 1 piksel per modul.
     * 2) Skala integer mulai dari [minModulePx] (min. 2), diturunkan sampai muat di [slotWidth].
     * 3) Bila tetap terlalu lebar, kolom tengah yang diambil.
     * 4) Gagal → [encodeBarcodeStretched].
     */
    private fun encodeBarcodeFixedModule(
        value: String,
        slotWidth: Int,
        slotHeight: Int,
        minModulePx: Int,
    ): Bitmap? {
        val v = value.trim()
        if (v.isBlank()) return null
        return try {
            val hints = mapOf(EncodeHintType.MARGIN to 2)
            val m = MultiFormatWriter().encode(v, BarcodeFormat.CODE_128, 1, 1, hints)
            val modulesCols = m.width

            var modulePx = minModulePx.coerceAtLeast(2)
            while (modulePx > 2 && modulesCols * modulePx > slotWidth) modulePx--

            val maxColsThatFit = slotWidth / modulePx
            val cols = modulesCols.coerceAtMost(maxColsThatFit)
            val contentW = cols * modulePx
            val contentH = slotHeight

            val content = Bitmap.createBitmap(contentW, contentH, Bitmap.Config.ARGB_8888)
            content.eraseColor(Color.WHITE)
            val startCol = ((modulesCols - cols) / 2).coerceAtLeast(0)
            for (sx in 0 until cols) {
                if (!m.get(startCol + sx, 0)) continue // bar 1 (hitam)
                val x = sx * modulePx
                for (px in 0 until modulePx) {
                    for (y in 0 until slotHeight) content.setPixel(x + px, y, Color.BLACK)
                }
            }
            content
        } catch (_: Exception) {
            encodeBarcodeStretched(v, slotWidth, slotHeight)
        }
    }

    private fun encodeBarcodeStretched(value: String, width: Int, height: Int): Bitmap? {
        return try {
            val hints = mapOf(EncodeHintType.MARGIN to 2)
            val matrix = MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, width, height, hints)
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            null
        }
    }

    // Encodes the trimmed value as a QR code with error correction level M and a one-module quiet
    // zone. It returns null for blank input or any encoding failure.
    private fun encodeQrBitmap(value: String, maxSide: Int): Bitmap? {
        val v = value.trim()
        if (v.isBlank()) return null
        // A requested side below 32 is raised to 32 before encoding.
        val side = maxSide.coerceAtLeast(32)
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        )
        return try {
            // ZXing scales the matrix to at least side×side with whole-pixel modules and pads the
            // leftover with white; the bitmap copies that matrix dot for dot.
            val m = MultiFormatWriter().encode(v, BarcodeFormat.QR_CODE, side, side, hints)
            val w = m.width
            val h = m.height
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            out.eraseColor(Color.WHITE)
            for (x in 0 until w) {
                for (y in 0 until h) {
                    if (m.get(x, y)) out.setPixel(x, y, Color.BLACK)
                }
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Encode QR dengan ukuran "modul" tetap (dot per kotak QR).
     * Jika content QR lebih besar dari [maxSide], maka ukuran modul dikurangi.
     * Gagal → QR diskalakan ZXing ke [maxSide].
     */
    private fun encodeQrFixedModule(value: String, maxSide: Int, slotHeight: Int, minModulePx: Int): Bitmap? {
        val v = value.trim()
        if (v.isBlank()) return null
        if (maxSide <= 0) return null
        val hints = mapOf(
            EncodeHintType.MARGIN to 2,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        )

        return try {
            val m = MultiFormatWriter().encode(v, BarcodeFormat.QR_CODE, 1, 1, hints)
            val modulesW = m.width
            val modulesH = m.height
            val modules = min(modulesW, modulesH)

            var modulePx = minModulePx.coerceAtLeast(2)
            while (modulePx > 2 && modules * modulePx > maxSide) modulePx -= 1
            val maxByWidth = maxSide / modulePx
            val qrModules = min(modules, maxByWidth)
            val side = qrModules * modulePx

            val out = Bitmap.createBitmap(side, slotHeight, Bitmap.Config.ARGB_8888)
            out.eraseColor(Color.WHITE)

            val startX = ((modulesW - qrModules) / 2).coerceAtLeast(0)
            val startY = ((modulesH - qrModules) / 2).coerceAtLeast(0)

            for (my in 0 until qrModules) {
                val oy = my * modulePx
                for (mx in 0 until qrModules) {
                    if (!m.get(startX + mx, startY + my)) continue
                    val ox = mx * modulePx
                    for (py in 0 until modulePx) {
                        for (px in 0 until modulePx) {
                            val tx = ox + px
                            val ty = oy + py
                            if (ty < slotHeight) out.setPixel(tx, ty, Color.BLACK)
                        }
                    }
                }
            }
            out
        } catch (_: Exception) {
            try {
                val side = maxSide.coerceAtLeast(1)
                val m = MultiFormatWriter().encode(v, BarcodeFormat.QR_CODE, side, side, hints)
                val out = Bitmap.createBitmap(side, slotHeight, Bitmap.Config.ARGB_8888)
                out.eraseColor(Color.WHITE)
                for (x in 0 until side) {
                    for (y in 0 until side.coerceAtMost(slotHeight)) {
                        out.setPixel(x, y, if (m.get(x, y)) Color.BLACK else Color.WHITE)
                    }
                }
                out
            } catch (_: Exception) {
                null
            }
        }
    }

    // Uses the id-ID currency format with no decimal digits, so amounts appear in rupiah grouped
    // with dots. Fractions are rounded by NumberFormat's default half-even mode, so 15000.5 shows
    // as 15.000.
    private fun formatPrice(price: Double): String {
        val fmt = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
        fmt.maximumFractionDigits = 0
        return fmt.format(price)
    }
}
