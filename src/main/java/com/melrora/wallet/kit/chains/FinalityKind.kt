/*
 * Enumerates the six finality kinds as plain enum constants.
 */
package com.melrora.wallet.kit.chains

enum class FinalityKind { CONFIRMATIONS, BLOCK_TAG, SOLIDIFIED, VALIDATED, COMMITMENT, INCLUDED }
