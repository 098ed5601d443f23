/*
 * Drives the screen that imports a wallet from a typed or pasted mnemonic. Every text edit, paste,
 * suggestion tap and clear goes through onTextChange, which updates the text field and recomputes
 * the word count and suggestions in the StateFlow. import parses the phrase and shows a typed
 * error if it is invalid. A valid phrase is either handed to the optional addWallet callback
 * inside viewModelScope, or stored on the onboarding session. The saving flag locks input while
 * that callback runs.
 */
package com.melrora.wallet.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrora.wallet.kit.crypto.Bip39
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicError
import com.melrora.wallet.kit.crypto.MnemonicParseResult
import com.melrora.wallet.kit.wallets.AddWalletResult
import com.melrora.wallet.session.OnboardingSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ImportWalletViewModel(
    private val onboarding: OnboardingSession,
    private val addWallet: (suspend (Mnemonic, Boolean) -> AddWalletResult)? = null,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = mutableState.asStateFlow()

    var text by mutableStateOf(TextFieldValue(""))
        private set

    fun onTextChange(value: TextFieldValue) {
        // Edits are ignored while a wallet add is running, so the text cannot change under it.
        if (mutableState.value.saving) return
        text = value
        mutableState.update {
            it.copy(
                wordCount = countWords(value.text),
                suggestions = suggestionsFor(value),
                error = null,
            )
        }
    }

    fun onSuggestion(word: String) {
        val field = text
        // The selection may lie past the text, so the cursor is clamped before it is used as an
        // index.
        val cursor = field.selection.end.coerceIn(0, field.text.length)
        val wordStart = currentWordStart(field.text, cursor)
        var wordEnd = cursor
        // The whole word under the cursor is replaced, not just the part before it. With "aband
        // xyz", the cursor at 3 and the word "abandon", wordStart is 0 and wordEnd is 5, giving
        // "abandon xyz" with the cursor at 8.
        while (wordEnd < field.text.length && !field.text[wordEnd].isWhitespace()) {
            wordEnd++
        }
        val before = field.text.substring(0, wordStart)
        // The old whitespace is trimmed so that exactly one space follows the chosen word.
        val after = field.text.substring(wordEnd).trimStart()
        val replaced = before + word + " " + after
        val newCursor = wordStart + word.length + 1
        onTextChange(TextFieldValue(replaced, selection = TextRange(newCursor)))
    }

    fun onPaste(text: String) {
        val normalized = Bip39.normalize(text)
        // The trailing space puts the cursor at the start of a new word, so suggestionsFor finds
        // an empty partial and offers nothing.
        val value = if (normalized.isEmpty()) "" else "$normalized "
        onTextChange(TextFieldValue(value, selection = TextRange(value.length)))
    }

    fun clear() {
        onTextChange(TextFieldValue(""))
    }

    fun import() {
        if (mutableState.value.saving) return
        val raw = text.text
        if (raw.isBlank()) {
            mutableState.update { it.copy(error = ImportError.Empty) }
            return
        }

        when (val result = Mnemonic.parse(raw)) {
            is MnemonicParseResult.Valid -> {
                // When there is no addWallet callback, the mnemonic and flags go into the
                // onboarding session, and the imported flag tells the UI to move on until
                // onImportedHandled resets it.
                if (addWallet != null) {
                    importAddedWallet(addWallet, result.mnemonic)
                } else {
                    onboarding.pending = result.mnemonic
                    onboarding.imported = true
                    onboarding.backedUp = true
                    mutableState.update { it.copy(suggestions = emptyList(), error = null, imported = true) }
                }
            }
            is MnemonicParseResult.Invalid -> {
                val error = when (result.error) {
                    MnemonicError.INVALID_WORD_COUNT -> ImportError.WordCount(countWords(raw))
                    // wordIndex is zero-based, and adding one gives the user a position that
                    // starts at 1. A missing index is reported as word 1.
                    MnemonicError.UNKNOWN_WORD -> ImportError.UnknownWord((result.wordIndex ?: 0) + 1)
                    MnemonicError.INVALID_CHECKSUM -> ImportError.Checksum
                }
                mutableState.update { it.copy(error = error) }
            }
        }
    }

    fun onImportedHandled() {
        mutableState.update { it.copy(imported = false) }
    }

    private fun importAddedWallet(
        addWallet: suspend (Mnemonic, Boolean) -> AddWalletResult,
        mnemonic: Mnemonic,
    ) {
        // Setting saving blocks both onTextChange and import. Only a failure clears it; on success
        // it stays set.
        mutableState.update { it.copy(suggestions = emptyList(), error = null, saving = true) }
        viewModelScope.launch {
            val error = try {
                when (val result = addWallet(mnemonic, true)) {
                    is AddWalletResult.Added -> null
                    is AddWalletResult.Duplicate -> ImportError.Duplicate(result.existing)
                    AddWalletResult.LimitReached -> ImportError.AddFailed(AddWalletFailure.LimitReached)
                    is AddWalletResult.InvalidName -> ImportError.AddFailed(AddWalletFailure.Failed)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImportError.AddFailed(AddWalletFailure.Failed)
            }

            if (error == null) {
                mutableState.update { it.copy(imported = true) }
            } else {
                mutableState.update { it.copy(error = error, saving = false) }
            }
        }
    }

    /**
     * The typed phrase and all UI state are reset when the ViewModel is cleared.
     */
    override fun onCleared() {
        text = TextFieldValue("")
        mutableState.value = ImportUiState()
    }

    companion object {
        fun countWords(text: String): Int {
            val normalized = Bip39.normalize(text)
            // Counts the space-separated pieces of the normalized text, and empty normalized text
            // counts as zero.
            return if (normalized.isEmpty()) 0 else normalized.split(' ').size
        }

        private fun currentWordStart(value: String, cursor: Int): Int {
            var start = cursor
            // Walks left from the cursor until it hits whitespace or the start of the text. That
            // position is where the current word begins.
            while (start > 0 && !value[start - 1].isWhitespace()) {
                start--
            }
            return start
        }

        fun suggestionsFor(value: TextFieldValue): List<String> {
            val cursor = value.selection.end.coerceIn(0, value.text.length)
            // A range selection gets no suggestions.
            if (value.selection.start != value.selection.end) return emptyList()
            val partial = Bip39.normalize(value.text.substring(currentWordStart(value.text, cursor), cursor))
            // Only a single non-empty partial word is looked up.
            if (partial.isEmpty() || partial.contains(' ')) return emptyList()
            val matches = Bip39.suggestions(partial)
            // An already complete word needs no suggestions.
            if (matches == listOf(partial)) return emptyList()
            return matches
        }
    }
}
