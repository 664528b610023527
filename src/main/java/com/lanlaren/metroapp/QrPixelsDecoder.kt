package com.lanlaren.metroapp

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes a QR code from raw ARGB pixels, independent of Android's Bitmap classes.
 */
object QrPixelsDecoder {
    /**
     * argbPixels holds width*height pixels in row order. Any failure, including a size mismatch,
     * yields null.
     */
    fun decode(width: Int, height: Int, argbPixels: IntArray): String? = try {
        val source = RGBLuminanceSource(width, height, argbPixels)
        val binary = BinaryBitmap(HybridBinarizer(source))
        // TRY_HARDER trades speed for a more thorough search.
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        QRCodeReader().decode(binary, hints).text
    } catch (e: Exception) {
        null   // no QR found / not a valid QR
    }
}
