/*
 * Immutable record of one card payment; every field has a default, so an instance can be built
 * with no arguments.
 */
package com.lanlaren.metroapp

data class PaymentHistory(
    val id: String = "",
    val cardId: String = "",
    val cardName: String? = null,
    val cardNumber: String = "",
    val cardType: String = "standart",
    val paymentDate: String = "",
    val paymentKopecks: Long? = null,
    val monthlyStartDate: String? = null,
    val monthlyEndDate: String? = null,
    val timestamp: Any? = null,
)
