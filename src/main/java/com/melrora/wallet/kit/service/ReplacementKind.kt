package com.melrora.wallet.kit.service

/**
 * The two transaction-replacement operations a wallet can offer.
 *
 * - [SPEED_UP]: re-issue the pending transaction at a higher fee.
 * - [CANCEL]: replace the pending transaction so the original does not confirm.
 */
enum class ReplacementKind { SPEED_UP, CANCEL }
