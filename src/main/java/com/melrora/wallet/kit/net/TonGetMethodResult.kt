package com.melrora.wallet.kit.net

/**
 * Exit code and decoded stack of one get-method call, in stack order.
 */
public class TonGetMethodResult(
    /** Exit code of the get-method run. */
    public val exitCode: Int,
    public val stack: List<TonStackItem>,
)
