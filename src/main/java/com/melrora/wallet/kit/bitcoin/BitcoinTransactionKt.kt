/*
 * Little-endian integer writers used by transaction serialization, each appending its bytes least
 * significant first.
 */
@file:JvmName("BitcoinTransactionKt")

package com.melrora.wallet.kit.bitcoin

import java.io.ByteArrayOutputStream
import java.math.BigInteger

internal fun ByteArrayOutputStream.writeUInt32(value: Long) {
    // Only the low 32 bits are written: 2 becomes 02 00 00 00.
    for (i in 0..3) write(((value ushr (i * 8)) and 0xFF).toInt())
}

internal fun ByteArrayOutputStream.writeUInt64(value: BigInteger) {
    // Checked before toLong, so values from 2^63 up wrap to a negative Long yet still emit the
    // correct eight bytes.
    require(value.signum() >= 0 && value.bitLength() <= 64) { "amount out of range" }
    val v = value.toLong()
    for (i in 0..7) write(((v ushr (i * 8)) and 0xFF).toInt())
}

internal fun ByteArrayOutputStream.writeCompactSize(value: Long) {
    when {
        value < 0xFD -> write(value.toInt())
        // 300 takes this branch and becomes FD 2C 01.
        value <= 0xFFFF -> {
            write(0xFD)
            write((value and 0xFF).toInt())
            write(((value ushr 8) and 0xFF).toInt())
        }
        value <= 0xFFFFFFFFL -> {
            write(0xFE)
            writeUInt32(value)
        }
        else -> {
            write(0xFF)
            writeUInt64(BigInteger.valueOf(value))
        }
    }
}
