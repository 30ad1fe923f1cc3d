package com.galteno.app.android

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Looks for a QR code in each camera frame: the luminance plane goes through [QrDecoder], and a text
 * found goes to [onText] unless it is the one delivered last. Every frame is closed, so the camera
 * keeps delivering.
 */
internal class QrAnalyzer(private val onText: (String) -> Unit) : ImageAnalysis.Analyzer {
    /** The text delivered last. */
    private var last: String? = null

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            val luminance = QrDecoder.compact(bytes, image.width, image.height, plane.rowStride, plane.pixelStride)
            val text = QrDecoder.decode(luminance, image.width, image.height)
            if (text != null && text != last) {
                last = text
                onText(text)
            }
        } finally {
            image.close()
        }
    }
}
