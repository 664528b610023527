// Part of the stand-in server for MetroApp's backends (see StubServer.kt), written for this project:
// a small multipart/form-data parser for the feedback upload, and the QR PNG for Podorozhnik payments.
package stubserver

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    fun text(): String = String(data, Charsets.UTF_8)
}

internal object Multipart {
    private val BOUNDARY = Regex("""boundary=(?:"([^"]+)"|([^;\s]+))""", RegexOption.IGNORE_CASE)
    private val NAME = Regex("""(?:^|;)\s*name="([^"]*)"""", RegexOption.IGNORE_CASE)
    private val FILENAME = Regex("""(?:^|;)\s*filename="([^"]*)"""", RegexOption.IGNORE_CASE)

    /** The boundary of a `multipart/form-data` Content-Type, or null for any other type. */
    fun boundary(contentType: String): String? {
        if (!contentType.trim().startsWith("multipart/form-data", ignoreCase = true)) return null
        val m = BOUNDARY.find(contentType) ?: return null
        return m.groupValues[1].ifEmpty { m.groupValues[2] }
    }

    /** Splits [body] at `--boundary` lines; throws IllegalArgumentException when it is malformed. */
    fun parse(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delimiter, 0)
        require(pos >= 0) { "no opening boundary" }
        pos += delimiter.size
        val parts = mutableListOf<Part>()
        while (true) {
            require(pos + 2 <= body.size) { "missing closing boundary" }
            if (body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) return parts
            // RFC 2046 allows spaces or tabs after a boundary before its CRLF, but this parser
            // needs the CRLF right after the boundary and rejects any such body as a bad boundary
            // line.
            require(body[pos] == '\r'.code.toByte() && body[pos + 1] == '\n'.code.toByte()) { "bad boundary line" }
            pos += 2
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            require(headerEnd >= 0) { "part headers not terminated" }
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8).split("\r\n").associate {
                it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim()
            }
            val dataStart = headerEnd + 4
            val dataEnd = indexOf(body, nextDelimiter, dataStart)
            require(dataEnd >= 0) { "part not terminated" }
            val disposition = headers["content-disposition"].orEmpty()
            require(disposition.startsWith("form-data", ignoreCase = true)) { "part without form-data disposition" }
            val name = NAME.find(disposition)?.groupValues?.get(1) ?: throw IllegalArgumentException("part without a name")
            parts += Part(name, FILENAME.find(disposition)?.groupValues?.get(1), headers["content-type"], body.copyOfRange(dataStart, dataEnd))
            pos = dataEnd + nextDelimiter.size
        }
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

internal object QrPng {
    /** A PNG of [text]'s QR code (ZXing's QRCodeWriter, written with javax.imageio). */
    fun encode(text: String, size: Int = 300): ByteArray {
        val hints = mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_BYTE_BINARY)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
