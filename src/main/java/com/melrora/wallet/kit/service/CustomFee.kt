/*
 * Holds a user-set fee as one of five sealed variants with fields differing per chain family, so a
 * Kotlin when over CustomFee can cover every case.
 */
package com.melrora.wallet.kit.service

import java.math.BigInteger

/** Custom fee per chain family */
public sealed interface CustomFee {
    public data class Bitcoin(val satPerVbyte: Long) : CustomFee

    public data class Dogecoin(val koinuPerKilobyte: Long) : CustomFee

    public data class Legacy(val gasPrice: BigInteger, val gasLimit: BigInteger) : CustomFee

    /**
     * Unlike Legacy's single gasPrice, this variant carries a fee cap and a separate priority fee.
     */
    public data class Eip1559(val maxFeePerGas: BigInteger, val maxPriorityFeePerGas: BigInteger, val gasLimit: BigInteger) : CustomFee

    public data class Tron(val feeLimit: BigInteger) : CustomFee
}
