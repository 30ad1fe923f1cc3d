package com.galteno.app.android

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Finds a QR code inside one camera frame's luminance plane.
 *
 * The plane arrives as a byte array with its geometry. A miss is not a failure: most frames carry
 * no symbol, and the decoder answers null for them.
 */
object QrDecoder {

    /**
     * QR codes only, read as UTF-8, and the reader tries harder before deciding nothing is there.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "UTF-8",
        DecodeHintType.TRY_HARDER to true,
    )

    /**
     * The symbol's text, or null when this frame shows none.
     *
     * [luminance] must hold at least [width] × [height] bytes: one per pixel, rows already compacted.
     */
    fun decode(luminance: ByteArray, width: Int, height: Int): String? {
        // Failing early keeps the source below from being built over a plane shorter than its
        // geometry claims.
        require(width > 0 && height > 0 && luminance.size >= width * height) {
            "a luminance plane of width x height bytes"
        }

        // The crop is the whole plane, so the reader searches every pixel of the frame.
        val source = PlanarYUVLuminanceSource(
            luminance, width, height,
            /* left = */ 0, /* top = */ 0, /* width = */ width, /* height = */ height,
            /* reverseHorizontal = */ false,
        )

        return try {
            QRCodeReader()
                .decode(BinaryBitmap(HybridBinarizer(source)), hints)
                .text
        } catch (notFound: NotFoundException) {
            // The routine frame: no symbol, and the reader says so with an exception.
            null
        } catch (malformed: ReaderException) {
            // A code that is there but unreadable resolves to nothing too.
            null
        } catch (foreign: IllegalArgumentException) {
            // An argument the reader rejects also ends as null, so no exception from decoding
            // reaches the caller.
            null
        }
    }

    /**
     * The luminance bytes tightly packed: [width] bytes per row, [height] rows.
     *
     * A plane may be padded: a row can stride past its pixels, and a pixel past one byte. A plane
     * with nothing padding it is copied as it is.
     */
    fun compact(
        plane: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int = 1,
    ): ByteArray {
        require(rowStride >= width * pixelStride) { "a row holds at least its pixels" }

        // copyOf drops any bytes past the last row, so the result is exactly width × height long.
        if (rowStride == width && pixelStride == 1) {
            return plane.copyOf(width * height)
        }

        val tight = ByteArray(width * height)
        for (y in 0 until height) {
            val row = y * rowStride
            for (x in 0 until width) {
                // With width 3, pixelStride 2 and rowStride 8, pixel (2, 1) reads byte 8 + 4 = 12
                // and lands at 1 × 3 + 2 = 5.
                tight[y * width + x] = plane[row + x * pixelStride]
            }
        }
        return tight
    }
}
