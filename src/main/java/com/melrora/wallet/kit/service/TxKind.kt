package com.melrora.wallet.kit.service

/** Whether a record is a plain transfer or some other network operation. */
enum class TxKind { TRANSFER, NETWORK_OPERATION }
