/*
 * Builds tiny bitmaps under Robolectric and checks the exact bytes that
 * PhomemoD30PrinterClient.encodeRaster produces for them. It also checks the dot sizes that
 * D30LabelSize.fromId returns, including its fallback.
 */
package com.calnorel.katalogcepat.print

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class D30RasterTest {

    @Test
    fun rasterHasD30HeaderAndOneBitPerDarkOpaqueDot() {
        // 10 dots wide: rows round up to 2 bytes. Transparent and light dots stay paper.
        val bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        bmp.setPixel(0, 0, Color.BLACK)
        bmp.setPixel(1, 0, Color.TRANSPARENT)
        // The expected first data byte A0 comes from dot 0 (top bit) and the dark grey dot 2
        // (third bit). The transparent dot 1 and the light grey dot 3 leave their bits at zero.
        bmp.setPixel(2, 0, 0xFF404040.toInt())
        bmp.setPixel(3, 0, 0xFFC0C0C0.toInt())
        // Dot 9 is the second dot of row 1's second byte, so that byte is 40, after the 00 that
        // holds dots 8 and the padding.
        bmp.setPixel(9, 1, Color.BLACK)

        val hex = PhomemoD30PrinterClient.encodeRaster(bmp).joinToString(" ") { "%02X".format(it) }

        assertEquals(
            "1F 11 38 1F 11 12 1F 11 13 1F 11 09 1F 11 11 1F 11 19 1F 11 07 1F 11 0A 1F 11 02 02 " +
                "1F 11 24 00 1B 40 1D 76 30 00 02 00 02 00 " +
                "A0 00 00 40",
            hex,
        )
    }

    @Test
    fun labelSizesAre96DotsWideWithTheirPrintLengthAndFallBackTo15x33() {
        assertEquals(listOf(96, 288), D30LabelSize.fromId("12x40").let { listOf(it.widthDots, it.heightDots) })
        assertEquals(listOf(96, 196), D30LabelSize.fromId("15x33").let { listOf(it.widthDots, it.heightDots) })
        // A null id and an unknown id both resolve to the 15x33 size.
        assertEquals(D30LabelSize.MM_15X33, D30LabelSize.fromId(null))
        assertEquals(D30LabelSize.MM_15X33, D30LabelSize.fromId("58x40"))
    }
}
