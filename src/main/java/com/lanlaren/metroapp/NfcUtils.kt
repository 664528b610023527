package com.lanlaren.metroapp

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.min

object NfcUtils {

    // === Utility conversions ===
    fun bytesToHex(bytes: ByteArray?): String {
        if (bytes == null) return ""
        return bytes.joinToString("") { b -> String.format("%02X", b) }
    }

    fun hexToBytes(hex: String): ByteArray {
        val clean = hex.replace("[^0-9A-Fa-f]".toRegex(), "")
        val len = clean.length
        if (len == 0) return ByteArray(0)
        val out = ByteArray(len / 2)
        var i = 0
        var outIdx = 0
        while (i < len) {
            out[outIdx++] = ((Character.digit(clean[i], 16) shl 4) + Character.digit(clean[i + 1], 16)).toByte()
            i += 2
        }
        return out
    }

    /** Little-endian unsigned read: читаем следующие `len` байт, начиная с offset */
    fun bytesToIntLE(bytes: ByteArray, offset: Int, len: Int): Long {
        var res = 0L
        val end = min(bytes.size, offset + len)
        for (i in offset until end) {
            res = res or ((bytes[i].toLong() and 0xFF) shl (8 * (i - offset)))
        }
        return res
    }

    // === Data formatting ===
    fun formatKopecksToRubles(kopecks: Long): String {
        val rubles = kopecks / 100
        val cops = kopecks % 100
        return String.format("%d.%02d ₽", rubles, cops)
    }

    fun parse3ByteDate(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size < 3) return null
        var v = (bytes[0].toInt() and 0xFF).toLong() or
                ((bytes[1].toInt() and 0xFF).toLong() shl 8) or
                ((bytes[2].toInt() and 0xFF).toLong() shl 16)
        if (v == 0L) return null
        val epoch = v * 60L + 1262293200L
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.getDefault())
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            sdf.format(Date(epoch * 1000L))
        } catch (e: Exception) {
            bytesToHex(bytes)
        }
    }

    /**
     * 3 байта: Y, M, D.
     * Год < 100 считается как 2000 + год, месяц/день в [1..12]/[1..31].
     * Возвращаем ISO yyyy-MM-dd (в UTC) или null.
     */
    fun parseYMD3(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size < 3) return null
        val y = bytes[0].toInt() and 0xFF
        val m = bytes[1].toInt() and 0xFF
        val d = bytes[2].toInt() and 0xFF
        val year = if (y < 100) 2000 + y else y
        if (m !in 1..12 || d !in 1..31) return null
        return try {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear(); isLenient = false
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, m - 1)
                set(Calendar.DAY_OF_MONTH, d)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
            }
            val out = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            out.format(cal.time)
        } catch (_: Exception) { null }
    }

    // === Block helpers ===
    fun isValueBlock(block: ByteArray): Boolean {
        if (block.size != 16) return false
        val value = block.sliceArray(0..3)
        val valueInverted = block.sliceArray(4..7)
        val valueCopy = block.sliceArray(8..11)
        val address = block[12].toInt() and 0xFF
        val addressInverted = block[13].toInt() and 0xFF
        val addressCopy = block[14].toInt() and 0xFF
        val addressInvertedCopy = block[15].toInt() and 0xFF

        if (!value.contentEquals(valueCopy)) return false
        for (i in 0..3) if ((value[i].toInt() and 0xFF) != ((valueInverted[i].toInt() and 0xFF).inv() and 0xFF)) return false
        if (address != addressCopy) return false
        if (addressInverted != addressInvertedCopy) return false
        if (addressInverted != (address.inv() and 0xFF)) return false
        return true
    }

    fun parseValueBlock(block: ByteArray): Long {
        if (block.size < 4) return 0L
        return bytesToIntLE(block, 0, 4)
    }

    /** UID-строки: первые 4 байта -> 10 цифр, первые 7 байт -> 17 цифр (с ведущими нулями) */
    fun uidPartFromFirst4BytesAs10(uidBytes: ByteArray?): String? {
        if (uidBytes == null || uidBytes.size < 4) return null
        val value = bytesToIntLE(uidBytes.sliceArray(0..3), 0, 4)
        return String.format("%010d", value)
    }

    fun uidPartFromFirst7BytesAs17(uidBytes: ByteArray?): String? {
        if (uidBytes == null || uidBytes.size < 7) return null
        val value = bytesToIntLE(uidBytes.sliceArray(0..6), 0, 7)
        return String.format("%017d", value)
    }

    /** Возвращает период действия месячного билета из classicMap (секторы 8 и 10). */
    fun monthlyPeriod(classicMap: Map<Int, List<String>>?,
                      today: String = LocalDate.now(ZoneId.of("Europe/Moscow")).toString()
    ): Pair<String, String>? {
        // D8B0: start@7, end@10
        // D10B0: 0x96,0x09, start@2, end@5
        val candidates = listOfNotNull(
            monthlyPeriodRange(classicMap, sector = 8, offset = 7),
            monthlyPeriodRange(classicMap, sector = 10, offset = 2)
        )

        // 1) Если "сегодня" попадает в интервал — берём самый свежий такой интервал (по start)
        val inRange = candidates.filter { (s, e) -> s <= today && today <= e }
        if (inRange.isNotEmpty()) return inRange.maxByOrNull { it.first }

        // 2) Иначе выбираем тот, который уже начался (start <= today) и имеет самый поздний старт
        val started = candidates.filter { (s, _) -> s <= today }
        if (started.isNotEmpty()) return started.maxByOrNull { it.first }

        // 3) Иначе (оба ещё в будущем) — тот, который начнётся раньше
        return candidates.minByOrNull { it.first }
    }

    // Период из блока 0 сектора: начало по смещению offset, конец по offset + 3
    private fun monthlyPeriodRange(
        map: Map<Int, List<String>>?, sector: Int, offset: Int
    ): Pair<String, String>? {
        val raw = getBlockBytesFromClassicMap(map, sector, 0) ?: return null

        // Доп. страховка для D10: флаг 96 09 обязателен
        if (sector == 10) {
            val f0 = raw[0].toInt() and 0xFF
            val f1 = raw[1].toInt() and 0xFF
            val looksRight = (f0 == 0x96 && f1 == 0x09)
            if (!looksRight) return null
        }

        val start = parseYMD3(raw.sliceArray(offset until offset + 3)) ?: return null
        val end   = parseYMD3(raw.sliceArray(offset + 3 until offset + 6)) ?: return null
        if (end < start) return null  // защита от мусора
        return start to end
    }

    /** Контрольная цифра Luhn для строки цифр (без самой контрольной цифры). */
    fun computeLuhnCheckDigit(digits: String): Char {
        val reversed = digits.reversed()
        var sum = 0
        for (i in reversed.indices) {
            var d = reversed[i].toString().toInt()
            if (i % 2 == 0) { // позиции с нуля, удвоение идёт с самой правой цифры входной строки
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        val check = (10 - (sum % 10)) % 10
        return (48 + check).toChar()
    }

    // Удобный getter блока из classicMap (строки "b0:hex", "b1:hex", ...)
    fun getBlockBytesFromClassicMap(
        classicMap: Map<Int, List<String>>?,
        sector: Int,
        blockInSector: Int
    ): ByteArray? {
        if (classicMap == null) return null
        val blocks = classicMap[sector] ?: return null
        if (blocks.isEmpty() || blockInSector < 0 || blockInSector >= blocks.size) return null
        val line = blocks[blockInSector]
        if (!line.startsWith("b")) return null
        val hex = line.substringAfter(":")
        if (!hex.matches(Regex("[0-9A-Fa-f]{32}"))) return null
        return hexToBytes(hex)
    }

    const val CARD_PREFIX = "96433078"
}
