package com.lanlaren.metroapp

import android.nfc.Tag
import android.nfc.tech.MifareClassic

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
