package com.melrora.wallet.ui.replace

import com.melrora.wallet.session.HistoryState

import kotlinx.coroutines.flow.first

/**
 * Null entries are skipped because null == false fails. If the flow ends before a match, first
 * throws NoSuchElementException.
 */
private suspend fun ReplaceViewModel.loadAssetHistory(): HistoryState? =
    HistoryFlow(repository.history, this).first { it?.loading == false }
