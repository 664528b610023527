/*
 * Success holds a payload and a nullable paymentId; Error holds a nullable userMessage.
 */
package com.lanlaren.metroapp

sealed class SbpPaymentResult {
    data class Success(val paymentId: String?, val payload: String) : SbpPaymentResult()

    data class Error(val userMessage: String?) : SbpPaymentResult()
}
