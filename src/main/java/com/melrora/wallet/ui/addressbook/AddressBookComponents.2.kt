package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrora.wallet.R
import com.melrora.wallet.ui.components.SheetDragHandle

/**
 * With softWrap off and one line, a long localized placeholder is cut with an ellipsis rather than
 * growing the field.
 */
@Composable internal fun AddressBookSearchPlaceholder() { Text(stringResource(R.string.settings_address_book_search_placeholder), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }

/**
 * A null description means accessibility services skip this icon and read the placeholder text
 * instead.
 */
@Composable internal fun AddressBookSearchIcon() { Icon(imageVector = Icons.Rounded.Search, contentDescription = null) }

@Composable internal fun AddressBookClearSearchIcon() { Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(R.string.a11y_clear_text)) }

/**
 * Held in a top-level val so every recomposition passes the same lambda instance as the slot
 * argument instead of a fresh one.
 */
internal val AddressBookSearchPlaceholderArg: @Composable () -> Unit = { AddressBookSearchPlaceholder() }

internal val AddressBookSearchIconArg: @Composable () -> Unit = { AddressBookSearchIcon() }

internal val AddressBookClearSearchIconArg: @Composable () -> Unit = { AddressBookClearSearchIcon() }

@Composable private fun AddressBookListSheetDragHandle() { SheetDragHandle() }

internal val AddressBookListSheetDragHandleArg: @Composable () -> Unit = { AddressBookListSheetDragHandle() }

@Composable private fun AddressBookSaveSheetDragHandle() { SheetDragHandle() }

internal val AddressBookSaveSheetDragHandleArg: @Composable () -> Unit = { AddressBookSaveSheetDragHandle() }

/**
 * Padding comes before size, so it sits outside the 32dp icon: 12 + 32 + 12 = 56dp overall.
 */
@Composable private fun AddressBookLookAlikeWarningIcon() { Icon(Icons.Rounded.WarningAmber, contentDescription = stringResource(R.string.a11y_lookalike_warning), modifier = Modifier.padding(12.dp).size(32.dp)) }

internal val AddressBookLookAlikeWarningIconArg: @Composable () -> Unit = { AddressBookLookAlikeWarningIcon() }
