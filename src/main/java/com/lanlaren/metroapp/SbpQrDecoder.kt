/*
 * Turns raw image bytes into a string; implementations decide how failures surface.
 */
package com.lanlaren.metroapp

interface SbpQrDecoder {
    fun decode(imageBytes: ByteArray): String
}
