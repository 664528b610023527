package com.lanlaren.metroapp

/**
 * Reads the QR code in a payment image: its text, or null when no QR code is found.
 */
interface SbpQrDecoder {
    fun decode(imageBytes: ByteArray): String?
}
