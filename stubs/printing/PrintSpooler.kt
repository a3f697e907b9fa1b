// Stand-in for Android's print spooler and PDF writer, which Robolectric lacks: shadows of PrintManager and PdfDocument.
package stubs.printing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Turn on with `@Config(shadows = [ShadowPrintSpooler::class, ShadowPdfWriter::class])`.
 *
 * [ShadowPrintSpooler] takes each `PrintManager.print` job as the system spooler does: it starts the adapter, lays it
 * out for the job's attributes, has it write all pages to a file descriptor, finishes it, and keeps the job with the
 * bytes written in [PrintSpooler.jobs]. [ShadowPdfWriter] gives each PdfDocument page a canvas that keeps the text
 * and bitmaps drawn on it (other shapes are dropped) and writes them as a PDF 1.4 file with one Helvetica font and
 * uncompressed RGB images. [SpooledJob.pages] reads such a file back.
 */
object PrintSpooler {
    val jobs = mutableListOf<SpooledJob>()
}

class SpooledJob(val name: String, val info: PrintDocumentInfo?, val document: ByteArray, val failure: CharSequence?) {
    class Image(val width: Int, val height: Int, val argb: IntArray)
    class Page(val width: Int, val height: Int, val texts: List<String>, val images: List<Image>)

    val pages: List<Page> get() {
        val pdf = String(document, Charsets.ISO_8859_1)
        // The dictionary and the content of object [obj]'s stream.
        fun stream(obj: String): Pair<String, String> {
            val m = Regex("(?m)^$obj 0 obj\n<<(.*?)/Length (\\d+) >>\nstream\n").find(pdf) ?: error("no object $obj")
            return m.groupValues[1] to pdf.substring(m.range.last + 1, m.range.last + 1 + m.groupValues[2].toInt())
        }
        return Regex("/Type /Page /Parent 2 0 R /MediaBox \\[0 0 (\\d+) (\\d+)] /Resources << /Font << /F1 3 0 R >> /XObject <<([^>]*)>> >> /Contents (\\d+) 0 R")
            .findAll(pdf).map { page ->
                val (w, h, xobjects, contents) = page.destructured
                val ops = stream(contents).second
                val texts = Regex("\\(((?:\\\\.|[^\\\\)])*)\\) Tj").findAll(ops)
                    .map { it.groupValues[1].replace(Regex("\\\\(.)"), "$1") }.toList()
                val images = Regex("/Im\\d+ (\\d+) 0 R").findAll(xobjects).map { ref ->
                    val (dict, data) = stream(ref.groupValues[1])
                    val iw = Regex("/Width (\\d+)").find(dict)!!.groupValues[1].toInt()
                    val ih = Regex("/Height (\\d+)").find(dict)!!.groupValues[1].toInt()
                    Image(iw, ih, IntArray(iw * ih) { i ->
                        (0xFF shl 24) or (data[i * 3].code shl 16) or (data[i * 3 + 1].code shl 8) or data[i * 3 + 2].code
                    })
                }.toList()
                Page(w.toInt(), h.toInt(), texts, images)
            }.toList()
    }
}

@Implements(PrintManager::class)
class ShadowPrintSpooler {
    /**
     * Unlike the system spooler, which drives the adapter asynchronously after print returns and
     * hands back a PrintJob, this runs the whole job inside the call and returns null. Only
     * callbacks made before onLayout or onWrite returns are seen.
     */
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        // With no attributes the real print dialog lets the user choose; here ISO A4 with no
        // margins is fixed.
        val attrs = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        var info: PrintDocumentInfo? = null
        var failure: CharSequence? = null
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attrs, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
            override fun onLayoutFailed(error: CharSequence?) { failure = error ?: "layout failed" }
            override fun onLayoutCancelled() { failure = "layout cancelled" }
        }, Bundle())
        val file = File.createTempFile("print-job", ".pdf")
        if (info != null) {
            val fd = ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE,
            )
            // All pages are always requested, and the descriptor is closed as soon as onWrite
            // returns, so a write finished later is lost.
            documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFailed(error: CharSequence?) { failure = error ?: "write failed" }
                override fun onWriteCancelled() { failure = "write cancelled" }
            })
            runCatching { fd.close() }
        }
        documentAdapter.onFinish()
        PrintSpooler.jobs += SpooledJob(printJobName, info, file.readBytes(), failure)
        file.delete()
        return null
    }
}

@Implements(PdfDocument::class)
class ShadowPdfWriter {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, PageCanvas>>()

    /**
     * A fixed handle with no native document behind it.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = PageCanvas(pageInfo.pageHeight)
        pages += pageInfo to canvas
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, pageInfo)
    }

    /**
     * Does nothing. Unlike the real PdfDocument, startPage and writeTo here never throw
     * IllegalStateException for a page left unfinished.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun text(s: String) = pdf.write(s.toByteArray(Charsets.ISO_8859_1))
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            text("${offsets.size} 0 obj\n<<$dict")
            if (stream == null) text(" >>\nendobj\n") else {
                text("/Length ${stream.size} >>\nstream\n"); pdf.write(stream); text("\nendstream\nendobj\n")
            }
        }
        // Objects 1-3 are the catalog, the page tree and the font; each page then takes 2 + its image count.
        var next = 4
        val pageIds = pages.map { (_, c) -> next.also { next += 2 + c.images.size } }
        text("%PDF-1.4\n")
        obj(" /Type /Catalog /Pages 2 0 R")
        obj(" /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size}")
        obj(" /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding")
        pages.forEachIndexed { i, (info, c) ->
            val id = pageIds[i]
            val xobjects = c.images.indices.joinToString(" ") { k -> "/Im${k + 1} ${id + 2 + k} 0 R" }
            obj(" /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> /XObject <<$xobjects>> >> /Contents ${id + 1} 0 R")
            obj(" ", c.ops.toString().toByteArray(Charsets.ISO_8859_1))
            c.images.forEach { (w, h, rgb) ->
                obj(" /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 ", rgb)
            }
        }
        val xref = pdf.size()
        text("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { text(String.format(Locale.US, "%010d 00000 n \n", it)) }
        text("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }

    /** A page canvas (y down, in points) that keeps text and bitmaps as PDF operators (y up). */
    private class PageCanvas(private val pageHeight: Int) : Canvas() {
        val ops = StringBuilder()
        val images = mutableListOf<Triple<Int, Int, ByteArray>>()

        private fun n(v: Float) = String.format(Locale.US, "%.2f", v)

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val s = text.map { if (it.code > 255) '?' else it }.joinToString("")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            ops.append("BT /F1 ${n(paint.textSize)} Tf ${n(x)} ${n(pageHeight - y)} Td ($s) Tj ET\n")
        }

        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            val r = src ?: Rect(0, 0, bitmap.width, bitmap.height)
            val px = IntArray(r.width() * r.height())
            bitmap.getPixels(px, 0, r.width(), r.left, r.top, r.width(), r.height())
            val rgb = ByteArray(px.size * 3)
            px.forEachIndexed { i, c ->
                rgb[i * 3] = (c shr 16).toByte(); rgb[i * 3 + 1] = (c shr 8).toByte(); rgb[i * 3 + 2] = c.toByte()
            }
            images += Triple(r.width(), r.height(), rgb)
            ops.append("q ${n(dst.width())} 0 0 ${n(dst.height())} ${n(dst.left)} ${n(pageHeight - dst.bottom)} cm /Im${images.size} Do Q\n")
        }
    }
}
