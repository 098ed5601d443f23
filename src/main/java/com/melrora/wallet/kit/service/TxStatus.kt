package com.melrora.wallet.kit.service

/** Progress of a transaction. A successful transaction climbs [PENDING] → [CONFIRMED]; [FAILED] is a terminal failure. */
enum class TxStatus { PENDING, CONFIRMED, FAILED }
