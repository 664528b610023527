package com.lanlaren.metroapp

import android.graphics.BitmapFactory

/**
 * [SbpQrDecoder] on Android: the image decoded with BitmapFactory, its pixels read by [QrPixelsDecoder].
 * Bytes that are no image, or an image without a QR code, give "" (rejected by the caller as no link).
 */
object AndroidSbpQrDecoder : SbpQrDecoder {
    override fun decode(imageBytes: ByteArray): String {
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return ""
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QrPixelsDecoder.decode(bitmap.width, bitmap.height, pixels)
        bitmap.recycle()
        return text ?: ""
    }
}
