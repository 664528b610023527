/*
 * Sorts payment history newest first by parsed paymentDate, and a null parse result counts as time
 * 0.
 */
package com.lanlaren.metroapp

import java.util.Comparator

class PaymentHistoryDateComparator : Comparator<PaymentHistory> {
    override fun compare(a: PaymentHistory, b: PaymentHistory): Int =
        (parsePossibleDate(b.paymentDate)?.time ?: 0L)
            .compareTo(parsePossibleDate(a.paymentDate)?.time ?: 0L)
}
