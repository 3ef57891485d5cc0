/*
 * Builds an encrypted ticket frame and a beacon address string from ids. buildTicket packs the
 * ticket fields into a zero-filled 32-byte block. It encrypts that block with AES-CBC under a key
 * mixed from the ids, the trigger time and the caller's salt. The result is framed with a leading
 * 't' and the trailing time bytes.
 */
package app.util

import gate.SendTicketData
import java.math.BigInteger
import java.nio.ByteBuffer
import java.time.temporal.ChronoField
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

object TicketCodec {
/**
 * salt needs at least four bytes, since indices 0 to 3 are read below; a shorter salt throws.
 */
fun buildTicket(sendTicketData: SendTicketData, salt: ByteArray): ByteArray {
    // HHmmssSSS as a number: each part is zero-padded, the milliseconds to three digits
    val timestamp = ByteBuffer.allocate(Int.SIZE_BYTES).putInt((sendTicketData.triggerTimestamp.hour.toString().padStart(2, '0') + sendTicketData.triggerTimestamp.minute.toString().padStart(2, '0') + sendTicketData.triggerTimestamp.second.toString().padStart(2, '0') + sendTicketData.triggerTimestamp.get(ChronoField.MILLI_OF_SECOND).toString().padStart(3, '0')).toInt()).array()

    // Each id gives two bytes, so key is always four bytes; "258" gives 0x01 0x02, and ids over
    // 65535 keep their top 16 binary digits.
    val key =  encodeDecimalPair(sendTicketData.companyId) + encodeDecimalPair(sendTicketData.deviceId)

    // For example, 13:05:09.042 gives 130509042, stored big-endian; the largest value, 235959999,
    // fits in an Int.
    val deviceTime =  ByteBuffer.allocate(Int.SIZE_BYTES).putInt((sendTicketData.triggerTimestamp.hour.toString().padStart(2, '0') + sendTicketData.triggerTimestamp.minute.toString().padStart(2, '0') + sendTicketData.triggerTimestamp.second.toString().padStart(2, '0') + sendTicketData.triggerTimestamp.get(ChronoField.MILLI_OF_SECOND).toString().padStart(3, '0')).toInt()).array()
    val keyXorTime = key.mapIndexed { index, byte -> deviceTime[index] xor byte }.toByteArray()
    val timeXorSalt = deviceTime.mapIndexed { index, byte -> byte xor salt[index] }.toByteArray()
    val keyXorSalt = key.mapIndexed { index, byte -> byte xor salt[index] }.toByteArray()
    // AES key interleaved from the salt and the XOR mixes of time, key and salt
    val aesKey = listOf(salt[0], timeXorSalt[0], salt[2], keyXorSalt[2], keyXorTime[2], keyXorTime[0], timeXorSalt[2], salt[3], keyXorTime[1], timeXorSalt[3], keyXorSalt[1], salt[1], keyXorTime[3], timeXorSalt[1], keyXorSalt[3], keyXorSalt[0]).toByteArray()
    val secretKey = SecretKeySpec(aesKey, "AES")
    val iv = IvParameterSpec(ByteArray(16) { 0 })
    // NoPadding accepts only whole 16-byte blocks, and the 32-byte padded payload is exactly two
    // of them.
    val aes  = Cipher.getInstance("AES/CBC/NoPadding").apply {
        init(
            Cipher.ENCRYPT_MODE,
            secretKey,
            iv
        )
    }
    // In the next value, ticket id "300" becomes hex 12c, padded to 012c, so ticketIdBytes is 0x02
    // 0x01 0x2C.
    val deviceIdEnc = key
    // Length byte followed by the ticket id bytes
    val ticketIdBytes = BigInteger(sendTicketData.ticketId, 10).toString(16).let { if (it.length % 2 != 0) "0$it" else it }.chunked(2).map { it[0].digitToIntOrNull(16)!! shl 4 or (it[1].digitToIntOrNull(16)!!) }.map(Int::toByte).let{ bytes -> byteArrayOf(bytes.size.toByte()) + bytes.toByteArray() }
    // The length byte is 4 + 2 + the ticket id byte count + 4, so it is 12 for a two-byte ticket
    // id.
    val payload = byteArrayOf((deviceIdEnc.size + 2 + (ticketIdBytes.size - 1) + 4).toByte()) + sendTicketData.sendId.toByte() + deviceIdEnc + ticketIdBytes + sendTicketData.evaluationThreshold.toByte() + sendTicketData.disconnectThreshold.toByte() + sendTicketData.flags + sendTicketData.batteryLevelPercent.toByte()
    // A payload longer than 32 bytes gives a negative size here, and creating the ByteArray
    // throws.
    val paddedPayload = payload + ByteArray(32 - payload.size) { 0 }
    // The frame is 37 bytes in all: 't', then 32 encrypted bytes, then the four time bytes.
    return aes.doFinal(paddedPayload).let { byteArrayOf('t'.code.toByte()) + it }.let { it + timestamp }
}

// Encodes a decimal value as two bytes from the first 16 binary digits
fun encodeDecimalPair(s: String): ByteArray = BigInteger(s, 10).toString(2).let { if (it.length < 16) it.padStart(16, '0') else it }.let{ it.substring(0, 8) to it.substring(8, 16) }.let{ listOf( BigInteger(it.first, 2).toString(16).let { if(it.length != 2) "0$it" else it }.let{ hex -> ((hex[0].digitToIntOrNull(16) ?: error("Invalid Hexadecimal Character: ${hex[0]}")) shl 4) + (hex[1].digitToIntOrNull(16) ?: error("Invalid Hexadecimal Character: ${hex[1]}")) }, BigInteger(it.second, 2).toString(16).let { if(it.length != 2) "0$it" else it }.let{ hex -> ((hex[0].digitToIntOrNull(16) ?: error("Invalid Hexadecimal Character: ${hex[0]}")) shl 4) + (hex[1].digitToIntOrNull(16) ?: error("Invalid Hexadecimal Character: ${hex[1]}")) })}.map(Int::toByte).toByteArray()

/**
 * Output is uppercase hex: companyId "258", deviceId "10" and gattBeaconId "5" give
 * E1:05:01:02:00:0A; larger values add digits, and non-numeric ids throw NumberFormatException.
 */
fun formatBeaconAddress(
    companyId: String,
    deviceId: String,
    gattBeaconId: String,
): String = "E1:${gattBeaconId.toInt().toString(16).padStart(2, '0').uppercase()}:${companyId.toInt().toString(16).padStart(4, '0').chunked(2).joinToString(":", transform = UpperCaseChunk)}:${deviceId.toInt().toString(16).padStart(4, '0').chunked(2).joinToString(":", transform = UpperCaseChunk)}"

// The gate antenna address, which gate.parseAddress parses back into (company, device, gatt)
fun buildKey(companyId: String, deviceId: String, gattBeaconId: String) = formatBeaconAddress(companyId, deviceId, gattBeaconId)
}
