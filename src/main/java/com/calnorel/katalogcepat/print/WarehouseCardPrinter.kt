/*
 * Builds a one-page A4 card for a product and sends it to the Android print framework. loadBitmap
 * fetches the photo on the IO dispatcher through Coil and turns it into a software bitmap, and a
 * caller passes that bitmap to print. print hands the system a PrintDocumentAdapter whose onWrite
 * renders the card into a PDF through drawWarehouseCard. drawWarehouseCard lays the page out top
 * to bottom with a running y: a header with an SKU QR code on the right, the image box, the name,
 * the SKU and rak pills, then an optional two-column grid of variant SKUs. The private colour
 * values at the bottom are shared by every drawing step.
 */
package com.calnorel.katalogcepat.print

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument

import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WarehouseCardPrinter {

    /** Unduh foto mockup untuk dicetak; null bila URL kosong atau gagal dimuat. */
    suspend fun loadBitmap(context: Context, imageUrl: String?): Bitmap? {
        // A null or blank URL returns before any dispatcher switch or loader work.
        val url = imageUrl?.takeIf { it.isNotBlank() } ?: return null
        return withContext(Dispatchers.IO) {
            // Any failure while loading or rasterising ends up as null through getOrNull, the same
            // result as a non-success load.
            runCatching {
                val loader = ImageLoader(context.applicationContext)
                val request = ImageRequest.Builder(context.applicationContext)
                    .data(url)
                    .allowHardware(false)
                    .build()
                when (val result = loader.execute(request)) {
                    is SuccessResult -> {
                        val drawable = result.drawable
                        // Drawables with no intrinsic size report -1, so both sides are floored at
                        // 1. A size of -1 becomes a 1x1 bitmap, because createBitmap rejects zero
                        // or negative sizes.
                        val w = drawable.intrinsicWidth.coerceAtLeast(1)
                        val h = drawable.intrinsicHeight.coerceAtLeast(1)
                        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                            val canvas = Canvas(bmp)
                            // A drawable draws into its bounds, so without this call nothing would
                            // reach the bitmap.
                            drawable.setBounds(0, 0, w, h)
                            drawable.draw(canvas)
                        }
                    }
                    else -> null
                }
            }.getOrNull()
        }
    }

    /**
     * variantSkus holds (size, code) pairs. image is captured by the adapter and drawn on every
     * write, so it must stay unrecycled until printing ends. Throws IllegalStateException through
     * error() when the context does not unwrap to an Activity.
     */
    fun print(
        context: Context,
        name: String,
        sku: String,
        rak: String?,
        image: Bitmap?,
        variantSkus: List<Pair<String, String>> = emptyList(),
    ) {
        val activity = findActivity(context)
            ?: error("Tidak bisa membuka dialog cetak.")
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = "Kartu gudang — $name"
        // These are only the starting attributes for the dialog. The user can change paper or
        // orientation, which is why onLayout stores the new attributes.
        val printAttrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        printManager.print(
            jobName,
            object : PrintDocumentAdapter() {
                // The page is written for the paper and orientation of the latest layout.
                private var layoutAttrs = printAttrs

                // Always reports a single page, and passes true as layoutChanged so the framework
                // asks for a fresh write after each layout.
                override fun onLayout(
                    oldAttributes: PrintAttributes?,
                    newAttributes: PrintAttributes,
                    cancellationSignal: CancellationSignal?,
                    callback: LayoutResultCallback,
                    metadata: Bundle?,
                ) {
                    if (cancellationSignal?.isCanceled == true) {
                        callback.onLayoutCancelled()
                        return
                    }
                    // Stored before finishing, so the next onWrite builds its PDF pages from the
                    // attributes the user just chose.
                    layoutAttrs = newAttributes
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder(jobName)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(1)
                            .build(),
                        true,
                    )
                }

                // The requested pages argument is not consulted. There is only one page, so the
                // whole document is written and reported as ALL_PAGES.
                override fun onWrite(
                    pages: Array<out PageRange>,
                    destination: ParcelFileDescriptor,
                    cancellationSignal: CancellationSignal?,
                    callback: WriteResultCallback,
                ) {
                    // Created before the try so the finally block closes it on every path,
                    // including cancellation and failure.
                    val pdf = PrintedPdfDocument(activity, layoutAttrs)
                    try {
                        if (cancellationSignal?.isCanceled == true) {
                            callback.onWriteCancelled()
                            return
                        }
                        // Page size comes from layoutAttrs in points. An A4 page is about 595 x
                        // 842, and these are the numbers used in the examples below.
                        val page = pdf.startPage(0)
                        drawWarehouseCard(
                            canvas = page.canvas,
                            pageWidth = page.info.pageWidth.toFloat(),
                            pageHeight = page.info.pageHeight.toFloat(),
                            name = name,
                            sku = sku,
                            rak = rak,
                            image = image,
                            variantSkus = variantSkus,
                        )
                        pdf.finishPage(page)
                        FileOutputStream(destination.fileDescriptor).use { out ->
                            pdf.writeTo(out)
                        }
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (e: Exception) {
                        // Every exception becomes a write failure, reported with its message,
                        // which may be null.
                        callback.onWriteFailed(e.message)
                    } finally {
                        pdf.close()
                    }
                }
            },
            printAttrs,
        )
    }

    /**
     * Most sizes are fractions of the page width or height, so the card scales with the paper. The
     * QR size, corner radii and stroke widths are fixed values.
     */
    private fun drawWarehouseCard(
        canvas: Canvas,
        pageWidth: Float,
        pageHeight: Float,
        name: String,
        sku: String,
        rak: String?,
        image: Bitmap?,
        variantSkus: List<Pair<String, String>>,
    ) {
        canvas.drawColor(Color.WHITE)

        // On A4, margin = 595 x 0.045 ≈ 26.8. The card border is inset by one margin and the
        // content by two, so contentLeft ≈ 53.6 and contentWidth ≈ 595 − 4 x 26.8 ≈ 487.9.
        val margin = pageWidth * 0.045f
        val cardLeft = margin
        val cardTop = margin
        val cardRight = pageWidth - margin
        val cardBottom = pageHeight - margin
        val contentLeft = cardLeft + margin
        val contentWidth = cardRight - cardLeft - margin * 2
        val centerX = pageWidth / 2f

        val card = RectF(cardLeft, cardTop, cardRight, cardBottom)
        // Each call builds a new stroke paint in the line colour at the given width.
        fun strokePaint(width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = width
            color = line
        }
        canvas.drawRoundRect(card, 10f, 10f, strokePaint(1.6f))

        // SKU QR disejajarkan kanan header; CALNOREL di tengah atas
        var y = cardTop + margin
        // The QR code has a fixed 96-unit side whatever the paper size, and its right edge sits on
        // the content edge.
        val qrSize = 96f
        val qrRight = cardRight - margin
        val qrTop = y
        // A blank SKU makes encodeQrBitmap return null, so neither the code nor its label is
        // drawn. headerBottom still reserves the QR height.
        val skuForQr = sku.trim()
        encodeQrBitmap(skuForQr, qrSize.toInt())?.let { qr ->
            val qrLeft = qrRight - qrSize
            val qrBottom = qrTop + qrSize
            // A null source rect draws the whole bitmap scaled into the destination.
            canvas.drawBitmap(qr, null, RectF(qrLeft, qrTop, qrRight, qrBottom), null)
            val skuLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = muted
                textSize = pageWidth * 0.014f
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(
                "SKU",
                qrLeft + qrSize / 2f,
                qrBottom + skuLabelPaint.textSize * 1.15f,
                skuLabelPaint,
            )
            // The QR bitmap is only used here, so it is recycled right after drawing.
            if (!qr.isRecycled) qr.recycle()
        }

        val tag = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = muted
            textSize = pageWidth * 0.018f
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.12f
        }
        // drawText places the baseline at y, so adding textSize puts the top of the text roughly
        // at y.
        canvas.drawText("CALNOREL", centerX, y + tag.textSize, tag)
        y += tag.textSize * 1.7f

        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink
            textSize = pageWidth * 0.038f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.08f
        }
        canvas.drawText("KARTU GUDANG", centerX, y + title.textSize, title)
        y += title.textSize * 1.35f

        val ruleW = contentWidth * 0.24f
        val rule = RectF(centerX - ruleW / 2f, y, centerX + ruleW / 2f, y + 2.2f)
        canvas.drawRoundRect(rule, 2f, 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = accent
        })
        y += pageHeight * 0.018f

        val subtitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = muted
            textSize = pageWidth * 0.018f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("Tempel di rak penyimpanan", centerX, y + subtitle.textSize, subtitle)
        y += subtitle.textSize * 2.1f

        // The header ends at whichever is lower: the centred text column, or the QR plus room for
        // its label. On A4 that second value is qrTop + 96 + 23.8.
        val headerBottom = maxOf(y, qrTop + qrSize + pageWidth * 0.04f)
        val footerLimit = cardBottom - pageWidth * 0.04f
        val minGridH = pageHeight * 0.1f
        // Two variants per row, rounded up. For example, 5 variants give 3 rows.
        val gridRows = if (variantSkus.isNotEmpty()) (variantSkus.size + 1) / 2 else 0
        // Sisakan ruang di bawah foto untuk nama, SKU, RAK, dan grid ukuran
        val variantReserve = if (variantSkus.isNotEmpty()) {
            // On A4 with 3 rows, the reserve is 23.6 + 3 x 28.6 ≈ 109.4.
            pageHeight * 0.028f + gridRows * pageHeight * 0.034f
        } else {
            0f
        }
        val imageTop = headerBottom
        // The image height is what remains after reserving the minimum grid, the name, the
        // variants and the gaps. It is then clamped to 24%–42% of page height, which on A4 is
        // about 202–354.
        val imageMaxH = (
            footerLimit - imageTop - minGridH - pageHeight * 0.042f - variantReserve - pageHeight * 0.04f
            ).coerceIn(
            pageHeight * 0.24f,
            pageHeight * 0.42f,
        )
        val imageBox = RectF(
            cardLeft + margin,
            imageTop,
            cardRight - margin,
            imageTop + imageMaxH,
        )
        canvas.drawRoundRect(imageBox, 14f, 14f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = wash
        })
        // The fill is drawn first and the stroke second, so the border stays visible on top.
        canvas.drawRoundRect(imageBox, 14f, 14f, strokePaint(1.4f))

        // A recycled bitmap is skipped because drawing it throws. The placeholder text is drawn
        // instead.
        if (image != null && !image.isRecycled) {
            val pad = 16f
            val target = RectF(
                imageBox.left + pad,
                imageBox.top + pad,
                imageBox.right - pad,
                imageBox.bottom - pad,
            )
            // Keeps the photo's aspect ratio inside the padded box.
            val src = fitCenter(image.width.toFloat(), image.height.toFloat(), target)
            canvas.drawBitmap(image, null, src, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } else {
            val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = muted
                textSize = pageWidth * 0.024f
                textAlign = Paint.Align.CENTER
            }
            // The baseline sits at the box centre, so the text appears slightly above the middle.
            canvas.drawText("Belum ada foto mockup", imageBox.centerX(), imageBox.centerY(), empty)
        }

        var fy = imageBox.bottom + pageHeight * 0.022f

        val productName = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink
            textSize = pageWidth * 0.044f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // fy becomes the bottom of the last drawn name line plus its trailing gap.
        fy = drawWrappedCentered(
            canvas = canvas,
            text = name.ifBlank { "(Tanpa nama)" },
            centerX = centerX,
            startY = fy,
            maxWidth = contentWidth * 0.95f,
            paint = productName,
            lineGap = productName.textSize * 0.16f,
            maxLines = 2,
        )
        fy += pageHeight * 0.016f

        // A blank SKU shows "-" in the pill, even though no QR code is drawn for it.
        val skuText = "SKU  ${if (sku.isBlank()) "-" else sku}"
        val skuPill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink
            textSize = pageWidth * 0.026f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val pillPadX = pageWidth * 0.028f
        val pillPadY = pageHeight * 0.009f
        // The pill is sized to the measured text plus horizontal padding on each side.
        val pillW = skuPill.measureText(skuText) + pillPadX * 2
        val pillH = skuPill.textSize + pillPadY * 2
        val pillRect = RectF(centerX - pillW / 2f, fy, centerX + pillW / 2f, fy + pillH)
        canvas.drawRoundRect(pillRect, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = wash
        })
        canvas.drawRoundRect(pillRect, 8f, 8f, strokePaint(1.2f))
        // Shifting the baseline by 0.35 of the text size roughly centres the text vertically in
        // the pill.
        canvas.drawText(skuText, pillRect.centerX(), pillRect.centerY() + skuPill.textSize * 0.35f, skuPill)
        fy = pillRect.bottom + pageHeight * 0.012f

        // A null, blank or whitespace-only rak falls back to the placeholder text.
        val rakText = "RAK  ${rak?.trim().orEmpty().ifBlank { "Belum diisi" }}"
        val rakPill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = pageWidth * 0.022f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // The SKU text size serves as the horizontal padding on each side. The width is capped at
        // contentWidth.
        val rakW = (rakPill.measureText(rakText) + skuPill.textSize * 2).coerceAtMost(contentWidth)
        val rakH = rakPill.textSize + pageHeight * 0.007f * 2
        val rakRect = RectF(centerX - rakW / 2f, fy, centerX + rakW / 2f, fy + rakH)
        canvas.drawRoundRect(rakRect, 7f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = accent
        })
        canvas.drawText(rakText, rakRect.centerX(), rakRect.centerY() + rakPill.textSize * 0.35f, rakPill)
        fy = rakRect.bottom + pageHeight * 0.022f

        if (variantSkus.isNotEmpty()) {
            val sectionLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = muted
                textSize = pageWidth * 0.018f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.LEFT
                letterSpacing = 0.06f
            }
            canvas.drawText("SKU UKURAN", contentLeft, fy + sectionLabel.textSize, sectionLabel)
            fy += sectionLabel.textSize * 1.55f

            // The row height starts at 3.8% of page height and shrinks to fit the remaining space
            // split across the rows, but never below 2.4%. The remaining space is floored at
            // minGridH first. On A4 with 3 rows and 40 units left: 84.2 / 3 ≈ 28.1, which falls
            // between 20.2 and 32.0, so the row height is 28.1. gridRows is at least 1 here.
            val rowH = (pageHeight * 0.038f).coerceAtMost(
                (footerLimit - fy).coerceAtLeast(minGridH) / gridRows,
            ).coerceAtLeast(pageHeight * 0.024f)
            val colGap = contentWidth * 0.02f
            // Two equal columns split the content width around one gap.
            val colW = (contentWidth - colGap) / 2f

            val sizeLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = muted
                textSize = rowH * 0.38f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.LEFT
            }
            val sizeValue = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ink
                textSize = rowH * 0.42f
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                textAlign = Paint.Align.LEFT
            }
            val rowFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = wash
            }
            val rowStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1f
                color = line
            }

            // Items alternate between columns and fill row by row: index 0 goes left in row 0,
            // index 1 right in row 0, and index 2 left in row 1. Each row steps down by rowH plus
            // 0.6% of page height.
            variantSkus.forEachIndexed { index, (size, code) ->
                val col = index % 2
                val rowIndex = index / 2
                val left = contentLeft + col * (colW + colGap)
                val top = fy + rowIndex * (rowH + pageHeight * 0.006f)
                val rect = RectF(left, top, left + colW, top + rowH)
                canvas.drawRoundRect(rect, 7f, 7f, rowFill)
                canvas.drawRoundRect(rect, 7f, 7f, rowStroke)
                val pad = colW * 0.06f
                canvas.drawText(size.ifBlank { "-" }, rect.left + pad, rect.top + sizeLabel.textSize, sizeLabel)
                val codeText = code.ifBlank { "-" }
                val maxCodeW = colW - pad * 2
                var drawCode = codeText
                // Characters are dropped until the code plus "…" fits or only 3 characters remain,
                // so a very narrow column can still overflow.
                if (sizeValue.measureText(drawCode) > maxCodeW) {
                    while (drawCode.length > 3 && sizeValue.measureText("$drawCode…") > maxCodeW) {
                        drawCode = drawCode.dropLast(1)
                    }
                    drawCode = "$drawCode…"
                }
                // The size label's baseline sits one label height below the row top, and the
                // code's baseline sits at 78% of the row height.
                canvas.drawText(drawCode, rect.left + pad, rect.top + rowH * 0.78f, sizeValue)
            }
        }
    }

    /**
     * Uses the smaller of the two scale ratios, so the result fits inside the box and is centred
     * in it. For example, 400x200 into 300x300 gives a scale of 0.75, a 300x150 result and a top
     * offset of 75.
     */
    private fun fitCenter(srcW: Float, srcH: Float, box: RectF): RectF {
        val scale = minOf(box.width() / srcW, box.height() / srcH)
        val w = srcW * scale
        val h = srcH * scale
        val left = box.centerX() - w / 2f
        val top = box.centerY() - h / 2f
        return RectF(left, top, left + w, top + h)
    }

    /** Gambar teks wrap center, return Y bottom akhir. */
    private fun drawWrappedCentered(
        canvas: Canvas,
        text: String,
        centerX: Float,
        startY: Float,
        maxWidth: Float,
        paint: Paint,
        lineGap: Float,
        maxLines: Int,
    ): Float {
        // Splits on runs of whitespace. A blank text yields a single empty word.
        val words = text.trim().split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var line = ""
        for (word in words) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // Greedy fill: each word joins the current line while the measured width stays within
            // maxWidth.
            if (paint.measureText(candidate) <= maxWidth) {
                line = candidate
            } else {
                if (line.isNotEmpty()) lines.add(line)
                // Once the last allowed line is full, the overflowing word and the rest are
                // dropped. A single word wider than maxWidth is still drawn whole.
                if (lines.size >= maxLines) break
                line = word
            }
        }
        // The final partial line is kept only while lines remain below maxLines.
        if (line.isNotEmpty() && lines.size < maxLines) lines.add(line)
        // If the joined kept lines are shorter than the joined words, text was dropped. The last
        // line is then cut to at most 40 characters and gets "…". A 50-character last line becomes
        // 40 characters plus "…".
        if (lines.size == maxLines && words.joinToString(" ").length > lines.joinToString(" ").length) {
            val last = lines.last()
            lines[lines.lastIndex] = last.take(last.length.coerceAtMost(40)).trimEnd() + "…"
        }

        // Each line advances by textSize to its baseline and then by lineGap. With 2 lines of size
        // 26.2 and a gap of 4.2, the result is startY + 60.8.
        var y = startY
        lines.forEach { ln ->
            y += paint.textSize
            canvas.drawText(ln, centerX, y, paint)
            y += lineGap
        }
        return y
    }

    /**
     * Encodes the trimmed value as a square QR code, black on white. Returns null for blank input
     * or when encoding throws.
     */
    private fun encodeQrBitmap(value: String, size: Int = 96): Bitmap? {
        val text = value.trim()
        if (text.isBlank()) return null
        return runCatching {
            // Sizes below 32 pixels are raised to 32.
            val dim = size.coerceAtLeast(32)
            // The hints set a 2-module quiet zone and level M error correction, and UTF-8 lets
            // non-ASCII SKUs encode.
            val hints = mapOf(
                EncodeHintType.MARGIN to 2,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val bitMatrix = MultiFormatWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                dim,
                dim,
                hints,
            )
            // The bitmap is erased to white first, so only set matrix cells are painted. At 96
            // pixels that is 9216 cell checks.
            Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888).also { bmp ->
                bmp.eraseColor(Color.WHITE)
                for (x in 0 until dim) {
                    for (y in 0 until dim) {
                        if (bitMatrix.get(x, y)) {
                            bmp.setPixel(x, y, Color.BLACK)
                        }
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Follows baseContext through each ContextWrapper until it reaches an Activity. Returns null
     * once it hits a context that is neither.
     */
    private tailrec fun findActivity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }

    /**
     * ink is used for primary text, muted for labels, line for strokes, wash for box and pill
     * fills, and accent for the title rule and the rak pill.
     */
    private val ink = Color.rgb(28, 28, 30)
    private val muted = Color.rgb(110, 110, 115)
    private val line = Color.rgb(210, 210, 214)
    private val wash = Color.rgb(248, 248, 249)
    private val accent = Color.rgb(36, 36, 40)
}
