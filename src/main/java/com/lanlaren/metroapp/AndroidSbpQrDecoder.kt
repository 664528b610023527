package com.lanlaren.metroapp

import android.graphics.BitmapFactory

/** [SbpQrDecoder] on Android: the image decoded with BitmapFactory, its pixels read by [QrPixelsDecoder]. */
object AndroidSbpQrDecoder : SbpQrDecoder {
    override fun decode(imageBytes: ByteArray): String? {
        // Null for bytes that are no image.
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QrPixelsDecoder.decode(bitmap.width, bitmap.height, pixels)
        bitmap.recycle()
        return text
    }
}
