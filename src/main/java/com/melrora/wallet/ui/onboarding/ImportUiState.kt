/*
 * Holds the import screen's state: word count, suggestions, error, and the imported and saving
 * flags.
 */
package com.melrora.wallet.ui.onboarding

data class ImportUiState(
    val wordCount: Int = 0,
    val suggestions: List<String> = emptyList(),
    val error: ImportError? = null,
    val imported: Boolean = false,
    val saving: Boolean = false,
)
