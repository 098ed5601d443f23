/*
 * Three sending-speed tiers; FeeQuote.option falls back to NORMAL when a requested tier is
 * missing.
 */
package com.melrora.wallet.kit.service

public enum class FeeTier { SLOW, NORMAL, FAST }
