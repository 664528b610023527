/*
 * Checks the card rules that need no UI: Luhn check digits and validation, number masking, UID
 * parts, on-card dates and pass periods, day counting, value blocks and the Plantain sector
 * parser. Block inputs are built from hex with NfcUtils.hexToBytes, and sector maps hold strings
 * of the form "b<block>:" followed by that block's hex.
 */
package com.lanlaren.metroapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The number, Luhn, date and balance rules the cards rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CardRulesTest {
    private fun block(hex: String) = NfcUtils.hexToBytes(hex)

    @Test fun cardNumbersAndTheLuhnCheck() {
        assertEquals('3', NfcUtils.computeLuhnCheckDigit("7992739871"))
        assertTrue(isLuhnValid("9643 9078 0000 0000 013"))
        // Spaces in the valid form are ignored, while swapping its last two digits breaks the
        // check.
        assertFalse(isLuhnValid("9643907800000000031"))
        // A single digit is rejected.
        assertFalse(isLuhnValid("7"))
        assertEquals("9643…0013", maskCardNumber("9643 9078 0000 0000 013"))
        // A 19-digit number keeps its first and last four digits around an ellipsis, while an
        // 8-digit one is hidden entirely.
        assertEquals("****", maskCardNumber("12345678"))
        // UID parts are little-endian and zero-padded.
        assertEquals("0564018266", NfcUtils.uidPartFromFirst4BytesAs10(block("5A3C9E21")))
        assertEquals("00000000000000001", NfcUtils.uidPartFromFirst7BytesAs17(block("01000000000000")))
        // Four bytes are too short for the 7-byte part, which gives null rather than padding.
        assertNull(NfcUtils.uidPartFromFirst7BytesAs17(block("5A3C9E21")))
    }

    @Test fun datesOnTheCard() {
        // Minutes since 2010-01-01 00:00 Moscow time, shown in UTC; zero means none.
        assertEquals("2009-12-31 21:01:00 UTC", NfcUtils.parse3ByteDate(block("010000")))
        assertNull(NfcUtils.parse3ByteDate(block("000000")))
        assertEquals("2026-12-31", NfcUtils.parseYMD3(block("1A0C1F")))
        assertNull(NfcUtils.parseYMD3(block("1A0D01")))
        // Of two pass periods, the one holding today wins; else the latest started.
        val sectors = mapOf(
            8 to listOf("b0:00000000000000" + "1A0C01" + "1A0C1F" + "000000"),
            10 to listOf("b0:9609" + "1A0B01" + "1A0B1E" + "0000000000000000"))
        assertEquals("2026-12-01" to "2026-12-31", NfcUtils.monthlyPeriod(sectors, today = "2026-12-16"))
        assertEquals("2026-11-01" to "2026-11-30", NfcUtils.monthlyPeriod(sectors, today = "2026-11-20"))
        // With today before both periods, the November pair from sector 10 is expected.
        assertEquals("2026-11-01" to "2026-11-30", NfcUtils.monthlyPeriod(sectors, today = "2026-10-01"))
        // The count includes today: a date four days ahead gives 5, and text that is not a date
        // gives null.
        assertEquals(5L, daysUntilInclusive(java.time.LocalDate.now().plusDays(4).toString()))
        assertNull(daysUntilInclusive("soon"))
    }

    @Test fun balanceValueBlocks() {
        val balance = block("3E300000C1CFFFFF3E30000010EF10EF")
        assertTrue(NfcUtils.isValueBlock(balance))
        // Formatting divides kopecks by 100 with two decimals: 12350 becomes 123.50 rubles.
        assertEquals(12350L, NfcUtils.parseValueBlock(balance))
        // Changing one byte of the otherwise valid block makes it fail the value-block check.
        assertFalse(NfcUtils.isValueBlock(block("3E300000C1CFFFFF3F30000010EF10EF")))
        assertEquals("123.50 ₽", NfcUtils.formatKopecksToRubles(12350))
        val fields = NfcReaderWithKeys.parsePlantain(mapOf(
            4 to listOf("b0:3E300000C1CFFFFF3E30000010EF10EF", "b1:0E000300000000000000000000000000",
                "b2:1AF48750C30000000000000000000000", "b3:00000000000000000000000000000000")))!!
        // The balance is the value block given as block 0 of sector 4, already formatted;
        // lastTravelCostRubles stays null for this data.
        assertEquals("123.50 ₽", fields.balanceRubles)
        assertEquals("500.00 ₽", fields.lastPaymentValueRubles)
        assertEquals(14, fields.subwayTravelCount)
        assertNull(fields.lastTravelCostRubles)
        // A sector 4 whose block 0 is all zeros yields null instead of empty fields.
        assertNull(NfcReaderWithKeys.parsePlantain(mapOf(4 to listOf("b0:00000000000000000000000000000000"))))
    }
}
