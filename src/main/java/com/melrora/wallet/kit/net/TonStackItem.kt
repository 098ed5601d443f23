package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.ton.Boc
import com.melrora.wallet.kit.ton.BocParse
import com.melrora.wallet.kit.ton.Cell

import java.math.BigInteger

/**
 * Get-method stack entry; cell reparses the BoC on every access.
 */
public sealed interface TonStackItem {
    /**
     * Num compares by value; CellValue is a plain class compared by reference.
     */
    public data class Num(val value: BigInteger) : TonStackItem
    /** A cell or slice stack entry, kept as its serialized BoC. */
    public class CellValue(public val boc: ByteArray) : TonStackItem {
        /** Root cell of the BoC, or null when it does not parse. */
        public val cell: Cell? get() = (Boc.parse(boc) as? BocParse.Valid)?.root
    }
    /** Any stack entry that isn't a readable number, cell or slice. */
    public data object Other : TonStackItem
}
