// Stands in for a MIFARE Classic 1K transport card held to the phone (DESIGN.md, "Devices"): it
// answers the commands Android's own MifareClassic/NfcA code sends through the tag service
// (connect, authenticate a sector with key A or B, read a block) from the card's blocks, as the
// card would, so the app's NFC reader runs its real code under Robolectric. Cards come from
// stubs/data/nfc-cards.json; Robolectric's NfcAdapter delivers the tag to the reader.
package stubnfc

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.google.gson.JsonParser
import java.io.File
import org.robolectric.Shadows.shadowOf

class StubMifareCard(
    private val uid: ByteArray,
    /** 64 blocks of 16 bytes; each sector's last block holds key A (bytes 0–5) and key B (10–15). */
    private val blocks: Array<ByteArray>,
    private val sak: Short = 0x08,
    private val atqa: ByteArray = byteArrayOf(0x04, 0x00),
) : INfcTag.Stub() {

    /** False once the card is taken away: every command then fails as a lost tag. */
    var present = true
    private var authenticatedSector = -1
    private val sectorCount = blocks.size / 4

    /**
     * The tag as the NFC service hands it to the app. Robolectric's shadow of BasicTagTechnology
     * makes connect() only set a flag without telling the tag, so the tag comes already connected
     * to MIFARE Classic, as it would be after a real connect().
     */
    fun tag(): Tag = Tag(
        uid,
        intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC),
        arrayOf(Bundle().apply { putShort("sak", sak); putByteArray("atqa", atqa) }, Bundle()),
        HANDLE, COOKIE, this,
    ).apply { setConnectedTechnology(TagTechnology.MIFARE_CLASSIC) }

    /** Holds the card to the phone: the activity's reader mode (if on) reads it. */
    fun tapOn(context: Context) = shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag())

    /** The intent Android delivers for this card when no reader mode is on. */
    fun intent(): Intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_TAG, tag())
        .putExtra(NfcAdapter.EXTRA_ID, uid)

    /** The reader's key setting for this card: `sector:keyA` for each sector with data. */
    fun readerKeys(): String = (0 until sectorCount)
        .filter { s -> (0 until 3).any { b -> blocks[s * 4 + b].any { it != 0.toByte() } } || !trailerKeyA(s).all { it == 0.toByte() } }
        .joinToString(",") { s -> "$s:" + trailerKeyA(s).joinToString("") { "%02X".format(it) } }

    private fun trailerKeyA(sector: Int) = blocks[sector * 4 + 3].copyOfRange(0, 6)

    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (!present) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        val block = if (data.size > 1) data[1].toInt() and 0xFF else -1
        if (block !in blocks.indices) return failure()
        val sector = block / 4
        return when (data[0].toInt() and 0xFF) {
            // Authenticate: [0x60 key A | 0x61 key B, block, uid(4), key(6)]
            0x60, 0x61 -> {
                val trailer = blocks[sector * 4 + 3]
                val key = if (data[0].toInt() == 0x60) trailer.copyOfRange(0, 6) else trailer.copyOfRange(10, 16)
                if (data.size == 12 && data.copyOfRange(6, 12).contentEquals(key)) {
                    authenticatedSector = sector
                    TransceiveResult(TransceiveResult.RESULT_SUCCESS, ByteArray(0))
                } else {
                    authenticatedSector = -1
                    failure()
                }
            }
            // Read: [0x30, block], only in the sector last authenticated; key A never reads back.
            0x30 -> if (sector != authenticatedSector) failure() else {
                val out = blocks[block].copyOf()
                if (block % 4 == 3) out.fill(0, 0, 6)
                TransceiveResult(TransceiveResult.RESULT_SUCCESS, out)
            }
            else -> failure()
        }
    }

    private fun failure() = TransceiveResult(TransceiveResult.RESULT_FAILURE, null)

    override fun connect(nativeHandle: Int, technology: Int): Int = if (present) SUCCESS else TAG_LOST
    override fun reconnect(nativeHandle: Int): Int = connect(nativeHandle, 0)
    override fun getTechList(nativeHandle: Int) = intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC)
    override fun isNdef(nativeHandle: Int) = false
    override fun isPresent(nativeHandle: Int) = present
    override fun ndefRead(nativeHandle: Int): NdefMessage? = null
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage?) = NOT_SUPPORTED
    override fun ndefMakeReadOnly(nativeHandle: Int) = NOT_SUPPORTED
    override fun ndefIsWritable(nativeHandle: Int) = false
    override fun formatNdef(nativeHandle: Int, key: ByteArray?) = NOT_SUPPORTED
    override fun rediscover(nativeHandle: Int): Tag? = if (present) tag() else null
    override fun setTimeout(technology: Int, timeout: Int) = SUCCESS
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true

    companion object {
        private const val HANDLE = 1
        private const val COOKIE = 1L
        private const val SUCCESS = 0
        private const val TAG_LOST = -5
        private const val NOT_SUPPORTED = -21

        /** Card [name] of the JSON file [file] (format: stubs/data/nfc-cards.json). */
        fun load(file: File, name: String): StubMifareCard {
            val card = JsonParser.parseString(file.readText()).asJsonObject["cards"].asJsonObject[name].asJsonObject
            val blocks = Array(64) { ByteArray(16) }
            for ((sector, list) in card["sectors"].asJsonObject.entrySet()) {
                list.asJsonArray.forEachIndexed { i, hex -> blocks[sector.toInt() * 4 + i] = hex(hex.asString) }
            }
            return StubMifareCard(hex(card["uid"].asString), blocks, card["sak"].asShort, hex(card["atqa"].asString))
        }

        /** The phone's NFC: present (or not) and switched on (or off). */
        fun setNfc(context: Context, present: Boolean = true, enabled: Boolean = true) {
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, present)
            org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(present)
            if (present) shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(enabled)
        }

        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
