package com.lanlaren.metroapp

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

fun isSupportedTransportCard(
    tag: Tag,
    classicMap: Map<Int, List<String>>?,
    specificKeyAuthenticated: Boolean = false
): Boolean {
    val mifareClassic = MifareClassic.get(tag) ?: return false
    // Only 1K, 2K and 4K MIFARE Classic tags pass this size check.
    if (mifareClassic.size !in listOf(1024, 2048, 4096)) return false
    if (classicMap.isNullOrEmpty()) return false
    // Once the checks above pass, the authentication flag alone decides the result.
    return specificKeyAuthenticated
}

/**
 * Reads transport cards (MIFARE Classic) while a screen has started it: reader mode on that
 * activity, each tapped tag read into an [NfcTagInfo] published on [nfcState].
 *
 * The sector keys are not part of the app: they come from the setting [KEYS_PROPERTY], a
 * comma-separated list of `sector:keyA` (key A as 12 hex digits), e.g. `4:…,5:…,8:…,10:…`. Only
 * those sectors are read. Layout of the data read (block numbers within the sector):
 * - sector 4 block 0: the balance, a value block in kopecks (the card counts as a transport card
 *   only when this sector opens with its key);
 * - sector 4 block 1: trips by metro (bytes 0–1) and on ground transport (bytes 2–3), little-endian;
 * - sector 4 block 2: the last top-up: date (bytes 0–2, [NfcUtils.parse3ByteDate]) and kopecks (3–6);
 * - sector 5 block 0: the last trip: date (bytes 0–2) and its cost in kopecks (3–6);
 * - sectors 8 and 10: the monthly pass period ([NfcUtils.monthlyPeriod]).
 */
object NfcReaderWithKeys {

    const val KEYS_PROPERTY = "metroapp.nfc.keys"
    private const val BALANCE_SECTOR = 4
    private const val TRIP_SECTOR = 5

    private val _nfcState = MutableStateFlow<NfcTagInfo?>(null)

    /** The last tag read, until [clearState]. */
    val nfcState: StateFlow<NfcTagInfo?> = _nfcState.asStateFlow()

    /** Reader mode for [activity]: a tapped card is read and published; nothing happens without an adapter. */
    fun start(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        adapter.enableReaderMode(
            activity,
            { tag -> _nfcState.value = readTag(tag) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
    }

    fun stop(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
    }

    /** Ends reader mode for [activity] (when its screen goes or NFC is switched off). */
    fun disableForActivity(activity: Activity) = stop(activity)

    fun clearState() {
        _nfcState.value = null
    }

    /** Sector → key A from [KEYS_PROPERTY]; entries that are not `sector:12 hex digits` are skipped. */
    internal fun sectorKeys(): Map<Int, ByteArray> =
        System.getProperty(KEYS_PROPERTY).orEmpty().split(',').mapNotNull { entry ->
            val sector = entry.substringBefore(':').trim().toIntOrNull()
            val key = entry.substringAfter(':', "").trim()
            if (sector == null || !key.matches(Regex("[0-9A-Fa-f]{12}"))) null else sector to NfcUtils.hexToBytes(key)
        }.toMap()

    internal fun readTag(tag: Tag): NfcTagInfo {
        val uid = tag.id ?: ByteArray(0)
        val sectors = linkedMapOf<Int, List<String>>()
        val valueBlocks = mutableListOf<Pair<Int, Long>>()
        var error: String? = null
        val classic = MifareClassic.get(tag)
        if (classic != null) {
            try {
                classic.connect()
                for ((sector, key) in sectorKeys()) {
                    if (sector >= classic.sectorCount || !classic.authenticateSectorWithKeyA(sector, key)) continue
                    val first = classic.sectorToBlock(sector)
                    sectors[sector] = (0 until classic.getBlockCountInSector(sector)).map { i ->
                        val block = classic.readBlock(first + i)
                        if (NfcUtils.isValueBlock(block)) valueBlocks += (first + i) to NfcUtils.parseValueBlock(block)
                        "b$i:" + NfcUtils.bytesToHex(block)
                    }
                }
            } catch (e: IOException) {
                // The card left the field mid-read: what was read so far is kept.
                error = e.message ?: e.javaClass.simpleName
            } finally {
                try { classic.close() } catch (_: IOException) {}
            }
        }
        val isTransport = isSupportedTransportCard(tag, sectors, sectors.containsKey(BALANCE_SECTOR))
        val part10 = NfcUtils.uidPartFromFirst4BytesAs10(uid)
        val part17 = NfcUtils.uidPartFromFirst7BytesAs17(uid)
        // Card numbers only for a transport card: prefix, UID part, Luhn check digit.
        val number19 = part10?.takeIf { isTransport }?.let { withCheckDigit(NfcUtils.CARD_PREFIX + it) }
        val number26 = part17?.takeIf { isTransport }?.let { withCheckDigit(NfcUtils.CARD_PREFIX + it) }
        // The number printed on the card: 26 digits for a 7-byte UID, else 19.
        val discovered = number26 ?: number19
        return NfcTagInfo(
            uidHex = NfcUtils.bytesToHex(uid),
            techList = tag.techList.toList(),
            ndefText = emptyList(),
            mifareUlPages = null,
            mifareClassicSectors = sectors.takeIf { classic != null },
            cardUidPart10 = part10,
            cardUidPart17 = part17,
            cardCheckDigit = discovered?.takeLast(1),
            cardNumber19 = number19,
            cardNumber26 = number26,
            discoveredCardNumber = discovered,
            bcdCandidates = null,
            asciiCandidates = null,
            valueBlocks = valueBlocks,
            plantain = if (isTransport) parsePlantain(sectors) else null,
            isTransportCard = isTransport,
            errorMessage = error
        )
    }

    private fun withCheckDigit(digits: String) = digits + NfcUtils.computeLuhnCheckDigit(digits)

    /** The card's data by the layout above; null without a valid balance block. */
    internal fun parsePlantain(map: Map<Int, List<String>>): ParsedPlantainFields? {
        val balance = NfcUtils.getBlockBytesFromClassicMap(map, BALANCE_SECTOR, 0)
            ?.takeIf { NfcUtils.isValueBlock(it) } ?: return null
        val counts = NfcUtils.getBlockBytesFromClassicMap(map, BALANCE_SECTOR, 1)
        val topUp = NfcUtils.getBlockBytesFromClassicMap(map, BALANCE_SECTOR, 2)
        val trip = NfcUtils.getBlockBytesFromClassicMap(map, TRIP_SECTOR, 0)
        val monthly = NfcUtils.monthlyPeriod(map)
        // A zero amount means none was recorded.
        fun rubles(block: ByteArray?) =
            block?.let { NfcUtils.bytesToIntLE(it, 3, 4) }?.takeIf { it > 0 }?.let { NfcUtils.formatKopecksToRubles(it) }
        return ParsedPlantainFields(
            balanceRubles = NfcUtils.formatKopecksToRubles(NfcUtils.parseValueBlock(balance)),
            lastPaymentDateStr = NfcUtils.parse3ByteDate(topUp?.copyOfRange(0, 3)),
            lastPaymentValueRubles = rubles(topUp),
            onGroundTravelCount = counts?.let { NfcUtils.bytesToIntLE(it, 2, 2).toInt() },
            subwayTravelCount = counts?.let { NfcUtils.bytesToIntLE(it, 0, 2).toInt() },
            lastDateStr = NfcUtils.parse3ByteDate(trip?.copyOfRange(0, 3)),
            lastTravelCostRubles = rubles(trip),
            monthlyStartDate = monthly?.first,
            monthlyEndDate = monthly?.second
        )
    }
}
