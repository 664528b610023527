/*
 * Holds one scanned NFC tag's results: UID and technologies, NDEF text, memory dumps, card-number
 * candidates, value blocks, parsed Plantain fields, a transport-card flag and an optional error.
 */
package com.lanlaren.metroapp

/**
 * As a data class, two results are equal only when every field matches; errorMessage defaults to
 * null, so callers may omit it.
 */
data class NfcTagInfo(
    val uidHex: String,
    val techList: List<String>,
    val ndefText: List<String>,
    val mifareUlPages: List<String>?,
    val mifareClassicSectors: Map<Int, List<String>>?,
    val cardUidPart10: String?,
    val cardUidPart17: String?,
    val cardCheckDigit: String?,
    val cardNumber19: String?,
    val cardNumber26: String?,
    val discoveredCardNumber: String?,
    val bcdCandidates: List<String>?,
    val asciiCandidates: List<String>?,
    val valueBlocks: List<Pair<Int, Long>>?,
    val plantain: ParsedPlantainFields?,
    val isTransportCard: Boolean,
    val errorMessage: String? = null
)
