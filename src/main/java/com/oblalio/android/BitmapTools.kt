/*
 * Renders a text string as a square QR code bitmap with ZXing. The writer produces a bit matrix,
 * each cell is mapped to an opaque black or white ARGB pixel, and the pixel buffer is copied into
 * a new bitmap. Any encoding failure is caught and becomes a null result.
 */
package com.oblalio.android

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import java.util.EnumMap

// QR Code default width
val QRCODE_WIDTH = 1000

// Default color black
val colorBlack = -0x1000000

// Default color white
val colorWhite = -0x1

@Throws(WriterException::class)
fun encodeAsBitmap(str: String): Bitmap? {

    val result: BitMatrix
    try {
        // Use Hints
        val hintsMap = EnumMap<EncodeHintType, Any>(
            EncodeHintType::class.java
        )
        hintsMap[EncodeHintType.CHARACTER_SET] = "utf-8"
        // The margin is the quiet-zone width in QR modules; the matrix is still scaled to fill
        // QRCODE_WIDTH on both sides.
        hintsMap[EncodeHintType.MARGIN] = 2

        // Encode the string
        result = MultiFormatWriter().encode(
            str,
            BarcodeFormat.QR_CODE,
            QRCODE_WIDTH,
            QRCODE_WIDTH,
            hintsMap
        )

        val w = result.width
        val h = result.height
        // Pixels are stored row by row, so cell (x, y) lands at y * w + x; a 1000 x 1000 matrix
        // needs 1,000,000 ints.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (result.get(x, y)) colorBlack else colorWhite
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // A stride of w matches the row layout built above.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    } catch (iae: Exception) {
        iae.printStackTrace()
        return null
    }
}
