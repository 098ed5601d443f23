/*
 * Derives a wallet's deployable state and address from its version, public key and wallet id. The
 * bundled base64 BOC strings are parsed lazily into code cells. dataCell lays out the
 * version-specific initial data, and stateInit joins code and data as two refs. address uses the
 * hash of that state init, so the same key yields a different address for each version, wallet id
 * or workchain.
 */
package com.melrora.wallet.kit.ton

import java.util.Base64

object TonWallets {
    private const val V4R2_CODE_BOC =
        "te6cckECFAEAAtQAART/APSkE/S88sgLAQIBIAIDAgFIBAUE+PKDCNcYINMf0x/THwL4I7vyZO1E0NMf0x/T//QE0VFDuvKhUVG68qIF+QFUEGT5EPKj+AAkpMjLH1JAyx9SMMv/UhD0AMntVPgPAdMHIcAAn2xRkyDXSpbTB9QC+wDoMOAhwAHjACHAAuMAAcADkTDjDQOkyMsfEssfy/8QERITAubQAdDTAyFxsJJfBOAi10nBIJJfBOAC0x8hghBwbHVnvSKCEGRzdHK9sJJfBeAD+kAwIPpEAcjKB8v/ydDtRNCBAUDXIfQEMFyBAQj0Cm+hMbOSXwfgBdM/yCWCEHBsdWe6kjgw4w0DghBkc3RyupJfBuMNBgcCASAICQB4AfoA9AQw+CdvIjBQCqEhvvLgUIIQcGx1Z4MesXCAGFAEywUmzxZY+gIZ9ADLaRfLH1Jgyz8gyYBA+wAGAIpQBIEBCPRZMO1E0IEBQNcgyAHPFvQAye1UAXKwjiOCEGRzdHKDHrFwgBhQBcsFUAPPFiP6AhPLassfyz/JgED7AJJfA+ICASAKCwBZvSQrb2omhAgKBrkPoCGEcNQICEekk30pkQzmkD6f+YN4EoAbeBAUiYcVnzGEAgFYDA0AEbjJftRNDXCx+AA9sp37UTQgQFA1yH0BDACyMoHy//J0AGBAQj0Cm+hMYAIBIA4PABmtznaiaEAga5Drhf/AABmvHfaiaEAQa5DrhY/AAG7SB/oA1NQi+QAFyMoHFcv/ydB3dIAYyMsFywIizxZQBfoCFMtrEszMyXP7AMhAFIEBCPRR8qcCAHCBAQjXGPoA0z/IVCBHgQEI9FHyp4IQbm90ZXB0gBjIywXLAlAGzxZQBPoCFMtqEssfyz/Jc/sAAgBsgQEI1xj6ANM/MFIkgQEI9Fnyp4IQZHN0cnB0gBjIywXLAlAFzxZQA/oCE8tqyx8Syz/Jc/sAAAr0AMntVGliJeU="
    /**
     * This id is written into the V4R2 data cell, so changing it changes every default V4R2
     * address.
     */
    const val V4R2_WALLET_ID: Long = 698_983_191L
    private const val W5_CODE_BOC =
        "te6cckECFAEAAoEAART/APSkE/S88sgLAQIBIAINAgFIAwQC3NAg10nBIJFbj2Mg1wsfIIIQZXh0br0hghBzaW50vbCSXwPgghBleHRuuo60gCDXIQHQdNch+kAw+kT4KPpEMFi9kVvg7UTQgQFB1yH0BYMH9A5voTGRMOGAQNchcH/bPOAxINdJgQKAuZEw4HDiEA8CASAFDAIBIAYJAgFuBwgAGa3OdqJoQCDrkOuF/8AAGa8d9qJoQBDrkOuFj8ACAUgKCwAXsyX7UTQcdch1wsfgABGyYvtRNDXCgCAAGb5fD2omhAgKDrkPoCwBAvIOAR4g1wsfghBzaWduuvLgin8PAeaO8O2i7fshgwjXIgKDCNcjIIAg1yHTH9Mf0x/tRNDSANMfINMf0//XCgAK+QFAzPkQmiiUXwrbMeHywIffArNQB7Dy0IRRJbry4IVQNrry4Ib4I7vy0IgikvgA3gGkf8jKAMsfAc8Wye1UIJL4D95w2zzYEAP27aLt+wL0BCFukmwhjkwCIdc5MHCUIccAs44tAdcoIHYeQ2wg10nACPLgkyDXSsAC8uCTINcdBscSwgBSMLDy0InXTNc5MAGk6GwShAe78uCT10rAAPLgk+1V4tIAAcAAkVvg69csCBQgkXCWAdcsCBwS4lIQseMPINdKERITAJYB+kAB+kT4KPpEMFi68uCR7UTQgQFB1xj0BQSdf8jKAEAEgwf0U/Lgi44UA4MH9Fvy4Iwi1woAIW4Bs7Dy0JDiyFADzxYS9ADJ7VQAcjDXLAgkji0h8uCS0gDtRNDSAFETuvLQj1RQMJExnAGBAUDXIdcKAPLgjuLIygBYzxbJ7VST8sCN4gAQk1vbMeHXTNC01sNe"
    /**
     * This default is written into the W5 data cell as 32 unsigned bits, so it takes part in the
     * address hash.
     */
    const val W5_MAINNET_WALLET_ID: Long = 2_147_483_409L

    /**
     * Parsed once on first access. A bundled string that does not parse as a valid BOC throws
     * IllegalStateException at that point.
     */
    val V4R2_CODE: Cell by lazy {
        code(V4R2_CODE_BOC)
    }

    val W5_CODE: Cell by lazy {
        code(W5_CODE_BOC)
    }

    /**
     * Any parse result other than Valid fails through error(). Malformed base64 throws from the
     * decoder before parsing starts.
     */
    private fun code(base64: String): Cell =
        when (val parsed = Boc.parse(Base64.getDecoder().decode(base64))) {
            is BocParse.Valid -> parsed.root
            else -> error("bundled wallet code is invalid")
        }

    fun defaultWalletId(version: TonWalletVersion): Long = when (version) {
        TonWalletVersion.V4R2 -> V4R2_WALLET_ID
        TonWalletVersion.W5 -> W5_MAINNET_WALLET_ID
    }

    fun codeCell(version: TonWalletVersion): Cell = when (version) {
        TonWalletVersion.V4R2 -> V4R2_CODE
        TonWalletVersion.W5 -> W5_CODE
    }

    fun dataCell(
        version: TonWalletVersion,
        publicKey: ByteArray,
        walletId: Long = defaultWalletId(version),
    ): Cell {
        // Keys of any other length throw IllegalArgumentException.
        require(publicKey.size == 32)
        val builder = CellBuilder()
        when (version) {
            TonWalletVersion.V4R2 -> {
                // The V4R2 layout is seqno 0 (32 bits), wallet id (32 bits), the 256-bit key, and
                // a 0 bit for the empty plugin dictionary.
                builder.uint(0, 32)
                    .uint(walletId, 32)
                    .bytes(publicKey)
                    .bit(false)
            }
            TonWalletVersion.W5 -> {
                // The W5 layout is a leading 1 bit for signature-allowed, then seqno 0, wallet id,
                // the key, and a 0 bit for the empty extensions dictionary.
                builder.bit(true)
                    .uint(0, 32)
                    .uint(walletId and 0xFFFF_FFFFL, 32)
                    .bytes(publicKey)
                    .bit(false)
            }
        }
        return builder.build()
    }

    fun stateInit(
        version: TonWalletVersion,
        publicKey: ByteArray,
        walletId: Long = defaultWalletId(version),
    ): Cell = CellBuilder()
        .bits("00110")
        .ref(codeCell(version))
        .ref(dataCell(version, publicKey, walletId))
        .build()

    fun address(
        version: TonWalletVersion,
        publicKey: ByteArray,
        walletId: Long = defaultWalletId(version),
        workchain: Int = 0,
    ): TonAddress = TonAddress(workchain, stateInit(version, publicKey, walletId).hash)
}
