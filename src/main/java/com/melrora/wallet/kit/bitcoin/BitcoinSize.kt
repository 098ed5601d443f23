package com.melrora.wallet.kit.bitcoin

/** Virtual-size arithmetic for the P2WPKH transactions this kit builds. */
object BitcoinSize {

    /** Fixed per-transaction overhead in vbytes. */
    const val TX_OVERHEAD_VBYTES = 11

    /** Virtual size of one P2WPKH input, including its witness. */
    const val P2WPKH_INPUT_VBYTES = 68

    /** Length of a P2WPKH `scriptPubKey`. */
    const val P2WPKH_SCRIPT_LENGTH = 22

    /** Change below this many satoshis is dust. */
    const val CHANGE_DUST_LIMIT = 294L

    /** Total virtual size of a transaction with [inputCount] P2WPKH inputs and
     * the given output lengths. */
    fun estimateVsize(inputCount: Int, outputScriptLengths: List<Int>): Int =
        TX_OVERHEAD_VBYTES +
            inputCount * P2WPKH_INPUT_VBYTES +
            outputScriptLengths.sumOf { outputVbytes(it) }

    /** An output's serialized size: value (8) + script-length byte + script. */
    fun outputVbytes(scriptLength: Int): Int = 8 + 1 + scriptLength
}
