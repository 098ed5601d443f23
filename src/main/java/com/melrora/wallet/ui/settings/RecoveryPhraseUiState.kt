/*
 * Recovery-phrase screen state: words are null by default and every flag starts false.
 */
package com.melrora.wallet.ui.settings

data class RecoveryPhraseUiState(
    val words: List<String>? = null,
    val revealed: Boolean = false,
    val loading: Boolean = false,
    val error: Boolean = false,
    val keyInvalidated: Boolean = false,
)
