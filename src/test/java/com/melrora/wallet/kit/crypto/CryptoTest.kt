/*
 * Known-answer tests for the crypto layer: mnemonic phrase and seed, BIP-32 and SLIP-10
 * derivation, deterministic secp256k1 signing, Ed25519, and two checksums. Each test builds its
 * inputs from fixed values and compares the encoded output with the expected strings.
 */
package com.melrora.wallet.kit.crypto

import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toHex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest {
    private val phrase = "abandon ".repeat(11) + "about"

    @Test fun mnemonicEntropyAndSeed() { // BIP-39 vector, empty passphrase as Mnemonic.seed uses
        val mnemonic = Mnemonic.fromEntropy(ByteArray(16))
        assertEquals(phrase, mnemonic.phrase)
        // Parsing ignores case and collapses leading and repeated spaces, so this messy input
        // equals the generated mnemonic.
        val parsed = Mnemonic.parse(" ABANDON  " + phrase.substringAfter(' ')) as MnemonicParseResult.Valid
        assertEquals(mnemonic, parsed.mnemonic)
        assertEquals(
            "5eb00bbddcf069084889a8ab9155568165f5c453ccb85e70811aaed6f6da5fc1" +
                "9a5ac40b389cd370d086206dec8aa6c43daea6690f20ad3d8d48b2d2ce9e38e4",
            parsed.mnemonic.seed().toHex(),
        )
    }

    @Test fun mnemonicBadChecksum() {
        // Twelve copies of one valid word pass the word checks and fail only on the checksum.
        assertEquals(MnemonicParseResult.Invalid(MnemonicError.INVALID_CHECKSUM), Mnemonic.parse("abandon ".repeat(12)))
    }

    @Test fun bip32Vector1() {
        val path = "m/0'/1/2'/2/1000000000"
        // Printing a parsed path gives back the same text, with hardened steps marked by an
        // apostrophe.
        assertEquals(path, DerivationPath.parse(path).toString())
        // The master key comes from the seed, and `derive` then applies each step of the path in
        // order.
        val key = ExtendedPrivateKey.fromSeed(Hex.decode("009e604a6e419cd6a010ed980eea3d8a")).derive(DerivationPath.parse(path))
        assertEquals(
            "xprvA41z7zogVVwxVSgdKUHDy1SKmdb533PjDz7J6N6mV6uS3ze1ai8FHa8kmHScGpWmj4WggLyQjgPie1rFSruoUihUZREPSL39UNdE3BBDu76",
            key.xprv(),
        )
        assertEquals(
            "xpub6H1LXWLaKsWFhvm6RVpEL9P4KfRZSW7abD2ttkWP3SSQvnyA8FSVqNTEcYFgJS2UaFcxupHiYkro49S8yGasTvXEYBVPamhGW6cFJodrTHy",
            key.xpub(),
        )
    }

    @Test fun slip10Ed25519Vector1() {
        // Every step of this path is hardened.
        val key = Slip10Key.fromSeed(Hex.decode("009e604a6e419cd6a010ed980eea3d8a"))
            .derive(DerivationPath.parse("m/0'/1'/2'/2'/1000000000'"))
        assertEquals("8f92ab095c55ac720a4dcfab90a4a316582f48fb76db6a18c98118bc5adda192", key.privateKey.toHex())
        assertEquals("68789923a0cac2cd5a29172a475fe9e0fb14cd6adb5ad98a3fa70333e7afa230", key.chainCode.toHex())
        assertEquals("3c24da049451555d51a7014a37337aa4e12d41e485abccfa46b47dfb2af54b7a", key.publicKey.toHex())
    }

    @Test fun secp256k1Rfc6979() { // private key 1, sha256("Satoshi Nakamoto"), low-s
        // The key is 32 bytes: 31 zero bytes followed by a 1.
        val key = ByteArray(31) + byteArrayOf(1)
        val digest = Hashes.sha256("Satoshi Nakamoto".toByteArray())
        val sig = Secp256k1.sign(digest, key)
        assertEquals(
            "3045022100934b1ea10a4b3c1757e2b0c017d0b6143ce3c9a7e6a4a49860d7a6ab210ee3d8" +
                "02202442ce9d2b916064108014783e923ec36b49743e2ffa1c4496f01a512aafd9e5",
            sig.toDer().toHex(),
        )
        // The recovery id is checked along with the DER bytes, and verification uses the public
        // key derived from the same private key.
        assertEquals(1, sig.recoveryId)
        assertTrue(Secp256k1.verify(digest, sig, Secp256k1.publicKey(key)))
    }

    @Test fun ed25519Rfc8032Test1() {
        val key = Hex.decode("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60")
        val public = Ed25519.publicKey(key)
        assertEquals("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", public.toHex())
        // The message signed here is empty.
        val sig = Ed25519.sign(key, ByteArray(0))
        assertEquals(
            "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b",
            sig.toHex(),
        )
        assertTrue(Ed25519.verify(public, ByteArray(0), sig))
    }

    @Test fun checksumCheckValues() { // "123456789": CRC-16/XMODEM 0x31C3, CRC-32C 0xE3069283 stored little-endian
        val data = "123456789".toByteArray()
        // `crc16Xmodem` returns an Int, while `crc32c` returns bytes that are compared as hex.
        assertEquals(0x31C3, Checksums.crc16Xmodem(data))
        assertEquals("839206e3", Checksums.crc32c(data).toHex())
    }
}
