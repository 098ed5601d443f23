package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.service.ReplacementQuote
import com.melrora.wallet.kit.service.TxRecord

/**
 * Reads the replacement kind from current state at call time, not from a parameter.
 */
internal suspend fun ReplaceViewModel.loadReplacementQuote(
    record: TxRecord,
    accounts: WalletAccounts,
): ReplacementQuote = service.replacementQuote(record, mutableState.value.kind, accounts)
