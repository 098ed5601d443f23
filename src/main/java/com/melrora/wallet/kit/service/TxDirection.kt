package com.melrora.wallet.kit.service

/** A transfer's direction relative to the owner account: in, out, or to itself. */
enum class TxDirection { IN, OUT, SELF }
