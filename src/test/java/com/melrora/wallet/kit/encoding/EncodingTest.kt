/*
 * Vector and round-trip tests for the encoders: segwit addresses, Base58Check, RLP, the protobuf
 * reader and hex. Each test encodes, decodes or both, and checks that a corrupted input is
 * rejected in the expected way.
 */
package com.melrora.wallet.kit.encoding

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class EncodingTest {
    @Test fun segwitRoundTrip() { // BIP-173 / BIP-350 vectors
        val v0 = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4"
        // Decoding accepts an all-uppercase address, and encoding produces lowercase, so the round
        // trip equals the lowercase original.
        val p0 = SegwitAddress.decode("bc", v0.uppercase())!!
        assertEquals("0014751e76e8199196d454941c45d1b3a323f1433bd6", p0.scriptPubKey().toHex())
        assertEquals(v0, SegwitAddress.encode("bc", p0.version, p0.program))
        val v1 = "bc1pw508d6qejxtdg4y5r3zarvary0c5xw7kw508d6qejxtdg4y5r3zarvary0c5xw7kt5nd6y"
        val p1 = SegwitAddress.decode("bc", v1)!!
        assertEquals("5128751e76e8199196d454941c45d1b3a323f1433bd6751e76e8199196d454941c45d1b3a323f1433bd6", p1.scriptPubKey().toHex())
        assertEquals(v1, SegwitAddress.encode("bc", p1.version, p1.program))
        // Changing the final checksum character makes `decode` return null rather than throw.
        assertNull(SegwitAddress.decode("bc", v0.dropLast(1) + "5"))
    }

    @Test fun base58CheckRoundTrip() {
        val payload = Hex.decode("00010966776006953d5567439e5e39f86a0d273bee")
        val address = "16UwLL9Risc3QfPqBUvKofHmBQ7wMtjvM"
        assertEquals(address, Base58Check.encode(payload))
        assertEquals(Base58CheckResult.Valid(payload), Base58Check.decode(address))
        // Changing the last character makes `decode` return Invalid with the CHECKSUM error rather
        // than a different payload.
        assertEquals(Base58CheckResult.Invalid(Base58CheckError.CHECKSUM), Base58Check.decode(address.dropLast(1) + "N"))
    }

    @Test fun rlpVectors() {
        assertEquals("83646f67", Rlp.encode(RlpItem.bytes("dog".toByteArray())).toHex())
        assertEquals("c88363617483646f67", Rlp.encode(RlpItem.list(RlpItem.bytes("cat".toByteArray()), RlpItem.bytes("dog".toByteArray()))).toHex())
        // Zero encodes as the empty byte string (0x80), a single byte below 0x80 encodes as
        // itself, and 1024 needs two big-endian bytes behind its 0x82 prefix.
        assertEquals("80", Rlp.encode(RlpItem.uint(0L)).toHex())
        assertEquals("0f", Rlp.encode(RlpItem.uint(15L)).toHex())
        assertEquals("820400", Rlp.encode(RlpItem.uint(1024L)).toHex())
        val lorem = "Lorem ipsum dolor sit amet, consectetur adipisicing elit".toByteArray()
        // The 56-byte text is longer than 55 bytes, so it takes the long form: the 0xb8 prefix,
        // then one length byte of 0x38 (56), then the data.
        assertEquals("b838" + lorem.toHex(), Rlp.encode(RlpItem.bytes(lorem)).toHex())
    }

    @Test fun protoReaderParsesAndRejects() {
        val fields = ProtoReader.parse(Hex.decode("089601120361626335ffffffff"))
        // Fields come back in input order, each with its field number.
        assertEquals(listOf(1, 2, 6), fields.map { it.number })
        assertEquals(150L, fields[0].asLong)
        assertArrayEquals("abc".toByteArray(), fields[1].asBytes)
        try {
            // A field whose declared length runs past the end of the input must throw
            // ProtobufException instead of returning partial fields.
            ProtoReader.parse(Hex.decode("120561"))
            fail("truncated field parsed")
        } catch (_: ProtobufException) {
        }
    }

    @Test fun hexRules() {
        // With `strip0x` set, the prefix is removed and mixed-case digits are accepted; a bare
        // "0x" gives an empty array, and an odd number of digits is invalid.
        assertArrayEquals(byteArrayOf(0xAb.toByte(), 0x0c), Hex.decode("0xaB0C", strip0x = true))
        assertEquals(0, Hex.decode("0x", true).size)
        assertEquals(false, Hex.isValid("abc"))
    }
}
