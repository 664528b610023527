package com.lanlaren.metroapp

/**
 * A transport card's data as read by [NfcReaderWithKeys]: amounts as rubles text ("123.50 ₽"), dates
 * as text; null where the card holds nothing readable.
 */
data class ParsedPlantainFields(
    val balanceRubles: String?,
    val lastPaymentDateStr: String?,
    val lastPaymentValueRubles: String?,
    val onGroundTravelCount: Int?,
    val subwayTravelCount: Int?,
    val lastDateStr: String?,
    val lastTravelCostRubles: String?,
    val monthlyStartDate: String?,
    val monthlyEndDate: String?
)
