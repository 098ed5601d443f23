/*
 * Shows a searchable list of fiat currencies and saves the one the user taps through
 * SettingsViewModel, then closes the screen. The view model's settings flow supplies the current
 * choice. A saveable text query filters a list that is ordered once per locale. The search field,
 * the empty state and the list all read that same query, so typing or clearing it immediately
 * switches between the no-results message and the list. Private helpers draw each row, the field's
 * icons and the footer that ends the list.
 */
package com.melrora.wallet.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.melrora.wallet.R
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.ui.adaptive.KeyboardShortcut
import com.melrora.wallet.ui.adaptive.ShortcutAction
import com.melrora.wallet.ui.common.FiatNames
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.EmptyState

/**
 * Searchable fiat-currency picker, shown as a dedicated screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurrencyPickerScreen(onBack: () -> Unit) {
    // checkNotNull throws IllegalStateException when nothing provides a ViewModelStoreOwner, so
    // the screen fails at once instead of building a view model with no store.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    // The factory runs only when the owner's store has no SettingsViewModel yet; otherwise the
    // existing instance is returned, so other screens using the same owner see the same settings
    // state.
    val viewModel =
        viewModel<SettingsViewModel>(
            viewModelStoreOwner = owner,
            factory = viewModelFactory { initializer { SettingsViewModel(container.settingsStore) } },
        )
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    // Until the settings flow emits, settings is null and the check mark sits on
    // FiatCurrency.DEFAULT; it moves once the stored value arrives.
    val selected = settings?.fiatCurrency ?: FiatCurrency.DEFAULT

    val locale = currentLocale()
    // rememberSaveable keeps the typed text across configuration changes, so rotating the device
    // does not reset the filter.
    var query by rememberSaveable { mutableStateOf("") }
    // Ordering is cached per locale and redone only when the locale changes, while the filter runs
    // again on every recomposition with the current query.
    val currencies = remember(locale) { FiatNames.ordered(locale) }.filter { FiatNames.matches(it, query, locale) }

    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    val searchFocus = remember { FocusRequester() }
    // The shortcut can only move focus once searchFocus is attached to the text field through the
    // focusRequester modifier below.
    KeyboardShortcut(ShortcutAction.SEARCH) { searchFocus.requestFocus() }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = stringResource(R.string.settings_fiat_picker_title),
                onBack = onBack,
                scrollBehavior = scrollBehavior,
            )
        },
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding.exceptBottom())
                    .contentWidth(),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                placeholder = { SearchPlaceholder() },
                leadingIcon = { SearchLeadingIcon() },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears only while there is text; tapping it empties
                        // the query, which brings back the full ordered list.
                        IconButton(onClick = { query = "" }) { ClearIcon() }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                shape = CircleShape,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .focusRequester(searchFocus),
            )

            // This branch shows when no currency matches the query; the message quotes the trimmed
            // query, so a query of "  xyz " is shown as "xyz".
            if (currencies.isEmpty()) {
                EmptyState(
                    icon = Icons.Rounded.SearchOff,
                    title = stringResource(R.string.common_no_results_title),
                    body = stringResource(R.string.settings_fiat_no_results, query.trim()),
                )
            } else {
                // The Column drops the Scaffold's bottom padding, and the list adds it back here
                // as content padding plus 24 dp, so rows scroll under the bottom inset and the
                // last item can still scroll clear of it.
                LazyColumn(
                    modifier = Modifier.testTag("currency_list"),
                    contentPadding = PaddingValues(bottom = padding.calculateBottomPadding() + 24.dp),
                ) {
                    // LazyColumn keys must be unique, so two currencies with the same code would
                    // make the list throw; stable keys also keep each row's state attached to its
                    // currency when the filter changes.
                    items(currencies, key = { it.code }) { currency ->
                        CurrencyRow(
                            currency = currency,
                            selected = currency == selected,
                            onClick = {
                                viewModel.setFiat(currency)
                                // Picking a currency closes the picker.
                                onBack()
                            },
                        )
                    }
                    // The literal key "footer" shares the key space with currency codes and must
                    // differ from all of them.
                    item(key = "footer") { CurrencyListFooter() }
                }
            }
        }
    }
}

/** A selectable row with the currency's localized name and its code, plus a symbol when one is known. */
@Composable
private fun CurrencyRow(
    currency: FiatCurrency,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Name and symbol are looked up again for each row on every recomposition, using the same
    // locale the parent used for ordering and matching.
    val locale = currentLocale()
    val name = FiatNames.name(currency, locale)
    val symbol = FiatNames.symbol(currency, locale)

    ListItem(
        headlineContent = { Text(name) },
        supportingContent = {
            // Without a symbol the ISO code stands alone.
            Text(if (symbol != null) stringResource(R.string.common_named_address, currency.code, symbol) else currency.code)
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // [selectable] exposes `Role.RadioButton` and the `selected` state for the row,
                // so the check mark below stays decorative.
                if (selected) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        },
        modifier =
            Modifier.selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
            ),
    )
}

/**
 * A single line with an ellipsis keeps a long localized placeholder from wrapping inside the
 * pill-shaped field.
 */
@Composable
private fun SearchPlaceholder() {
    Text(stringResource(R.string.settings_fiat_search_placeholder), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Decorative; the placeholder names the field. */
@Composable
private fun SearchLeadingIcon() {
    Icon(Icons.Rounded.Search, contentDescription = null)
}

@Composable
private fun ClearIcon() {
    // The icon's description is the only accessible label for the clear button, so unlike the
    // leading icon it cannot be null.
    Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.a11y_clear_search))
}

@Composable
private fun CurrencyListFooter() {
    // The footer is the last item in the LazyColumn, so it scrolls with the rows and is hidden
    // whenever the empty state replaces the list.
    Text(
        stringResource(R.string.settings_fiat_footer),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

