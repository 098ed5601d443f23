package com.melrora.wallet.kit.crypto

/** The non-cryptographic checksums TON uses. */
internal object Checksums {
    /** CRC-16/XMODEM (poly 0x1021, init 0) of the first [length] bytes. */
    fun crc16Xmodem(data: ByteArray, length: Int = data.size): Int {
        var crc = 0
        for (i in 0 until length) {
            crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return crc and 0xFFFF
    }

    /** CRC-32C (Castagnoli) of the first [length] bytes, as the 4 little-endian bytes a BOC stores. */
    fun crc32c(data: ByteArray, length: Int = data.size): ByteArray {
        var crc = -1
        for (i in 0 until length) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x82F63B78.toInt() else crc ushr 1 }
        }
        crc = crc.inv()
        return byteArrayOf(crc.toByte(), (crc ushr 8).toByte(), (crc ushr 16).toByte(), (crc ushr 24).toByte())
    }
}
