package com.melrora.wallet.kit.service

/** The opaque pagination cursor of a history read: a token the host echoes back verbatim for the **next** page. */
public data class HistoryCursor(val token: String) { override fun toString(): String = "HistoryCursor" }
