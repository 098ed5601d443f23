/*
 * Compose pieces for a wallet's address book: network labels and icons, entry rows, a search
 * field, a picker sheet, and warnings for an entered address that looks like a saved one. The
 * picker sheet narrows entries to those that apply to one network, filters them by the saved
 * query, and shows rows that hand the tapped entry to the caller. The warning sheet builds two
 * annotated strings with differenceAnnotated, which uses lookalikeGroups to place spaces between
 * groups. Its continue button depends on an acknowledgement flag kept with rememberSaveable. The
 * small composables at the end are wrapped in top-level lambda values, so callers pass the same
 * lambda instance on every call.
 */
package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.addressbook.AddressLookalike
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.NetworkIcon
import com.melrora.wallet.ui.components.OutlineButton
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.listRowSelection
import com.melrora.wallet.ui.theme.MelroraTheme
import com.melrora.wallet.ui.components.SheetDragHandle

/** Display summary of a coin-scoped entry's network; the raw id if unknown. */
@Composable
fun entryNetworkLabel(entry: AddressBookEntry): String =
    if (entry.allEvmNetworks) stringResource(R.string.settings_address_book_all_evm) else (entry.network?.displayName ?: entry.networkId)

/** Display name for a [NetworkChoice]. */
@Composable
fun networkChoiceLabel(choice: NetworkChoice): String =
    when (choice) {
        // Uses the same "All EVM" string as entryNetworkLabel, so a row and a picker choice read
        // the same.
        NetworkChoice.AllEvm -> stringResource(R.string.settings_address_book_all_evm)
        is NetworkChoice.Single -> choice.network.displayName
    }

/**
 * Circular icon for a [NetworkChoice]: the network's icon for a single chain,
 * or a generic language globe for "All EVM networks".
 */
@Composable
fun NetworkChoiceIcon(
    network: Network?,
    allEvm: Boolean,
    size: Dp = 40.dp,
) {
    // The network's own icon is drawn only when a network is known and the entry is not all-EVM.
    // An all-EVM entry gets the globe even if a network is set, and so does an entry whose network
    // is null.
    if (network != null && !allEvm) {
        NetworkIcon(network, size)
    } else {
        Surface(
            modifier = Modifier.size(size),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The globe fills 55% of the circle, so the default 40dp circle holds a 22dp
                // glyph. It is decorative, so it has no content description.
                Icon(
                    imageVector = Icons.Rounded.Language,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.55f),
                )
            }
        }
    }
}

/**
 * One address-book entry row: network icon, name, network label + shortened
 * address, the optional memo/tag, and the note. Tapping the row triggers
 * [onClick]; [containerColor] sets the row background; an optional
 * [onDelete] is offered as a custom accessibility action.
 */
@Composable
fun AddressBookRow(
    entry: AddressBookEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    onDelete: (() -> Unit)? = null,
    /** Marks the row as the current single-choice selection. */
    selected: Boolean = false,
) {
    // All strings are resolved here because the clearAndSetSemantics block below is not composable
    // and cannot call stringResource.
    val networkLabel = entryNetworkLabel(entry)
    val short = AddressBookDisplay.shortAddress(entry.address)
    // The spoken description holds only the name, the network label and the shortened address. The
    // memo and note are visible but not read out, because the semantics below replace those of the
    // children.
    val rowDescription = stringResource(R.string.a11y_address_book_entry, entry.name, networkLabel, short)
    val deleteAction = stringResource(R.string.common_delete)
    ListItem(
        modifier =
            modifier.listRowSelection(selected).clickable(onClick = onClick).clearAndSetSemantics {
                contentDescription = rowDescription
                role = Role.Button
                // Unselected rows get no selected property at all, instead of an explicit false.
                if (selected) this.selected = true
                if (onDelete != null) {
                    // The delete action is exposed only when a handler is given. It is reachable
                    // through accessibility actions only, not as a visible control.
                    customActions =
                        listOf(
                            CustomAccessibilityAction(deleteAction) {
                                onDelete()
                                // Returning true reports the action as handled.
                                true
                            }
                        )
                }
            },
        headlineContent = {
            Text(
                text = entry.name,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        supportingContent = {
            Column {
                Text(
                    text = "$networkLabel · $short",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The memo/tag is shown only for networks that accept one.
                entry.memo?.let { memo ->
                    val memoText =
                        when (entry.network?.memo) {
                            // When the entry's network is null, for example an all-EVM entry or an
                            // unknown network id, the when hits null and a stored memo is hidden.
                            NetworkMemo.DestinationTag -> stringResource(R.string.settings_address_book_tag_value, memo)
                            is NetworkMemo.Comment -> stringResource(R.string.settings_address_book_comment_value, memo)
                            null -> null
                        }
                    if (memoText != null) {
                        Text(
                            text = memoText,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The note is capped at two lines, and no overflow mode is set for it.
                entry.note?.let { note ->
                    Text(
                        text = note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                    )
                }
            }
        },
        leadingContent = { NetworkChoiceIcon(entry.network, entry.allEvmNetworks) },
        colors = ListItemDefaults.colors(containerColor = containerColor),
    )
}

/**
 * Pill-shaped search field for address-book lists. The clear button resets
 * [query] to the empty string.
 */
@Composable
fun AddressBookSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The field holds no text state of its own; every edit goes to onQueryChange, and the caller
    // must feed the new value back as query.
    OutlinedTextField(
        modifier = modifier.fillMaxWidth(),
        value = query,
        onValueChange = onQueryChange,
        placeholder = { Text(stringResource(R.string.settings_address_book_search_placeholder)) },
        leadingIcon = { Icon(Icons.Rounded.Search, stringResource(R.string.a11y_search)) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The clear button exists only while the query is non-empty, and it clears by
                // sending an empty string through the same callback used for typing.
                IconButton(onClick = { onQueryChange("") }) {
                    // The noun is lowercased with the current locale so that it fits inside the
                    // "clear …" sentence using that language's casing rules.
                    val noun = stringResource(R.string.a11y_noun_contact).lowercase(currentLocale())
                    Icon(Icons.Rounded.Close, stringResource(R.string.a11y_action_clear, noun))
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        singleLine = true,
        shape = CircleShape,
    )
}

/**
 * Picker sheet listing the address book entries that apply to [network],
 * with a search field. When none apply, an empty state offers [onAdd].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddressBookPickerSheet(
    network: Network,
    entries: List<AddressBookEntry>,
    onPick: (AddressBookEntry) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    val locale = currentLocale()
    // The query survives configuration changes; it starts empty each time the sheet first enters
    // composition.
    var query by rememberSaveable { mutableStateOf("") }
    // Network filtering is recomputed only when the entries or the network change. Typing reuses
    // this list, and only the text filter below runs again.
    val usable = remember(entries, network) { entries.filter { it.appliesTo(network) } }
    val results = remember(usable, query, locale) { AddressBookDisplay.filter(usable, query, locale) }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val pickerSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetPlacement = rememberSheetPlacement()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = sheetPlacement.modifier,
        sheetState = pickerSheetState,
        sheetMaxWidth = sheetPlacement.maxWidth,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The zIndex of -1 draws this column beneath its siblings in the same parent. The test tag
        // lets UI tests find the picker.
        Column(modifier = Modifier.zIndex(-1f).fillMaxWidth().padding(bottom = 16.dp).testTag("address_book_picker")) {
            Text(
                text = stringResource(R.string.settings_address_book_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 24.dp).semantics { heading() },
            )
            // There are three states. With no entries for the network, an add action is offered;
            // with entries but no match, a no-results message is shown; otherwise the list is
            // shown.
            when {
                usable.isEmpty() ->
                    EmptyState(
                        icon = Icons.Rounded.Contacts,
                        title = stringResource(R.string.settings_address_book_empty_title),
                        body = stringResource(R.string.send_address_book_empty_network, network.displayName),
                        actionLabel = stringResource(R.string.settings_address_book_add),
                        onAction = onAdd,
                    )
                else -> {
                    // The search field appears only when there is at least one usable entry. Its
                    // zIndex of 1 draws it above the list below it.
                    AddressBookSearchField(
                        query = query,
                        onQueryChange = { query = it },
                        modifier = Modifier.zIndex(1f).padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                    if (results.isEmpty()) {
                        // The query is trimmed so that surrounding spaces are not echoed back in
                        // the no-results message.
                        val trimmed = query.trim()
                        EmptyState(
                            icon = Icons.Rounded.SearchOff,
                            title = stringResource(R.string.common_no_results_title),
                            body = stringResource(R.string.settings_address_book_no_results, trimmed),
                        )
                    } else {
                        LazyColumn {
                            // Keying by id keeps each item's state with its entry when the results
                            // change. LazyColumn requires these keys to be unique.
                            items(results, key = { it.id }) { entry ->
                                AddressBookRow(entry = entry, onClick = { onPick(entry) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * [address] with each character that differs from [other]'s character at the
 * same index bolded in [differingColor]; matching characters use
 * [matchingColor]. EVM and bech32 ("bc1") addresses compare case
 * insensitively. A space separates the [lookalikeGroups] groups.
 */
fun differenceAnnotated(
    address: String,
    other: String,
    family: ChainFamily,
    differingColor: Color,
    matchingColor: Color,
): AnnotatedString {
    // Comparison ignores case for the EVM family, or for any address whose lowercased form starts
    // with "bc1". For example, "bc1QA" against "bc1qa" matches at every index.
    val caseInsensitive = family == ChainFamily.EVM || address.lowercase().startsWith("bc1")
    val groups = lookalikeGroups(address, family)
    // Start offsets of every group but the first, where a space is inserted.
    val cutAfter = groups.runningFold(0) { acc, g -> acc + g.length }.drop(1).dropLast(1).toSet()
    return buildAnnotatedString {
        // The spaces are appended outside withStyle, so they carry no color. The annotated text is
        // longer than the address by one character per cut.
        address.forEachIndexed { index, char ->
            if (index in cutAfter) append(' ')
            // Characters are compared at the same index, with no alignment. Where other is
            // shorter, getOrNull gives null, so the extra characters count as differing and are
            // bolded.
            val matches =
                other.getOrNull(index)?.let { o ->
                    char == o || (caseInsensitive && char.lowercaseChar() == o.lowercaseChar())
                } ?: false
            withStyle(if (matches) SpanStyle(color = matchingColor) else SpanStyle(color = differingColor, fontWeight = FontWeight.Bold)) {
                append(char)
            }
        }
    }
}

/**
 * Splits [address] into 4-character comparison groups: the head keeps any
 * prefix before the [AddressLookalike] body plus four characters, the tail is
 * the last four characters, and a short final middle chunk is merged into the
 * one before it.
 */
fun lookalikeGroups(
    address: String,
    family: ChainFamily,
): List<String> {
    // The prefix length counts only when the body is non-empty and is a suffix of the address;
    // otherwise the head is just the first four characters.
    val body = AddressLookalike.body(family, address)
    val prefixLen = if (body.isNotEmpty() && address.endsWith(body)) address.length - body.length else 0
    val cut = 4
    // Too short for a separate head and tail: plain 4-character chunks.
    if (address.length < prefixLen + 2 * cut) return address.chunked(cut)
    // For a 20-character address with prefixLen 2, the head is the first 6 characters, the tail is
    // the last 4, and the middle is the 10 characters from index 6 to 16.
    val head = address.substring(0, prefixLen + cut)
    val tail = address.takeLast(cut)
    // Those 10 characters chunk into 4, 4 and 2. When the address is exactly prefixLen plus 8
    // long, the middle is empty and only the head and tail remain.
    val middle = address.substring(prefixLen + cut, address.length - cut).chunked(cut).toMutableList()
    // A lone short middle chunk stays as it is; merging needs a chunk before it. In the example,
    // 4, 4, 2 becomes 4, 6, so the groups are 6, 4, 6, 4.
    if (middle.size > 1 && middle.last().length < cut) {
        val last = middle.removeAt(middle.lastIndex)
        middle[middle.lastIndex] = middle[middle.lastIndex] + last
    }
    // The groups join back to the full address in order, which differenceAnnotated relies on for
    // its cut offsets.
    return listOf(head) + middle + tail
}

/**
 * Inline lookalike warning: a warning icon, a title, and a sentence naming
 * the saved [entry] (or [body] when given).
 */
@Composable
fun LookalikeBanner(
    entry: AddressBookEntry,
    modifier: Modifier = Modifier,
    /** Overrides the default `send_lookalike_inline` copy. */
    body: String? = null,
) {
    // The brand's negative color tints the icon and title and, at low alpha, the background.
    val negative = MelroraTheme.brand.negative
    Surface(
        modifier = modifier.fillMaxWidth().testTag("lookalike_warning"),
        shape = MaterialTheme.shapes.medium,
        // Negative color at 12% as the banner wash.
        color = negative.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Rounded.WarningAmber,
                contentDescription = stringResource(R.string.a11y_lookalike_warning),
                modifier = Modifier.size(24.dp),
                tint = negative,
            )
            // The weight lets the text column take the width left beside the icon, so long names
            // wrap instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.send_lookalike_title),
                    style = MaterialTheme.typography.titleSmall,
                    color = negative,
                )
                Spacer(Modifier.height(2.dp))
                // When body is given it replaces the default sentence, and entry is then not used
                // for any text.
                Text(
                    text = body ?: stringResource(R.string.send_lookalike_inline, entry.name),
                    style = MaterialTheme.typography.bodyMedium,
                    // Body text keeps the regular surface color on the tinted wash.
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Warning sheet for an [entered] address that looks like the [saved] entry's
 * address: both addresses are shown with their differing characters
 * highlighted. [onUseSaved] switches to the saved entry; [onContinue] is
 * enabled only after the user ticks the acknowledgement.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LookalikeWarningSheet(
    entered: String,
    saved: AddressBookEntry,
    family: ChainFamily,
    onUseSaved: () -> Unit,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
) {
    val negative = MelroraTheme.brand.negative
    // Differing characters of the saved address use the strong body color;
    // matching characters in both rows are muted.
    val savedStrong = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The acknowledgement starts unticked whenever the sheet enters composition, and it survives
    // configuration changes while shown.
    var acknowledged by rememberSaveable { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetPlacement = rememberSheetPlacement()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = sheetPlacement.modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheetPlacement.maxWidth,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The column scrolls, so both address blocks and the buttons stay reachable on short
        // screens. The navigation-bar padding keeps the buttons clear of system navigation.
        Column(
            modifier =
                Modifier
                    .zIndex(-1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tinted circle with the warning mark.
            Surface(
                shape = CircleShape,
                color = negative.copy(alpha = 0.12f),
                contentColor = negative,
            ) {
                Icon(
                    imageVector = Icons.Rounded.WarningAmber,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).padding(10.dp),
                )
            }
            Text(
                text = stringResource(R.string.send_lookalike_title),
                style = MelroraTheme.brandType.sectionDisplay,
                color = negative,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = stringResource(R.string.send_lookalike_body, saved.name),
                style = MaterialTheme.typography.bodyLarge,
            )
            // In the entered address, differing characters are bold in the negative color;
            // matching ones are muted.
            ComparedAddress(
                label = stringResource(R.string.send_lookalike_entered),
                text = differenceAnnotated(entered, saved.address, family, negative, muted),
                raw = entered,
            )
            // The arguments are swapped so that the saved address is compared against the entered
            // one. Its differing characters are bold in onSurface rather than the warning color.
            ComparedAddress(
                label = stringResource(R.string.send_lookalike_saved, saved.name),
                text = differenceAnnotated(saved.address, entered, family, savedStrong, muted),
                raw = saved.address,
            )
            // The whole row toggles the acknowledgement; at least 48dp tall.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = acknowledged,
                            role = Role.Checkbox,
                            onValueChange = { acknowledged = it },
                        ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With onCheckedChange null, the checkbox itself is not clickable. The row's
                // toggleable handles taps and announces the checkbox role, so there is a single
                // focus target.
                Checkbox(checked = acknowledged, onCheckedChange = null)
                Text(
                    text = stringResource(R.string.send_lookalike_ack),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
            }
            // Using the saved entry is the filled primary action; continuing
            // with the entered address needs the acknowledgement.
            PrimaryButton(text = stringResource(R.string.send_lookalike_use_saved), onClick = onUseSaved)
            // Continue stays disabled until the box is ticked. Neither button calls onDismiss
            // here, so closing the sheet is left to the callbacks.
            OutlineButton(
                text = stringResource(R.string.send_lookalike_continue),
                onClick = onContinue,
                enabled = acknowledged,
            )
        }
    }
}

/** One labeled address block of the lookalike sheet, description = raw address. */
@Composable
private fun ComparedAddress(
    label: String,
    text: AnnotatedString,
    raw: String,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // mergeDescendants makes the label and the address one focus stop for accessibility
        // services.
        Column(
            modifier = Modifier.padding(16.dp).semantics(mergeDescendants = true) { },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The monospace font gives every character the same width. Differing characters in the
            // two blocks line up when both addresses split into the same groups.
            Text(
                text = text,
                style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                // Spoken as the raw address, without the group spaces.
                modifier = Modifier.semantics { contentDescription = raw },
            )
        }
    }
}

/**
 * The placeholder is kept to a single line and ends with an ellipsis when it does not fit.
 */
@Composable internal fun AddressBookSearchPlaceholder() { Text(stringResource(R.string.settings_address_book_search_placeholder), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }

/**
 * This search icon has no content description, unlike the one inside AddressBookSearchField, so it
 * is treated as decorative.
 */
@Composable internal fun AddressBookSearchIcon() { Icon(imageVector = Icons.Rounded.Search, contentDescription = null) }

/**
 * The clear icon uses the generic clear-text description, not the contact-specific one built in
 * AddressBookSearchField.
 */
@Composable internal fun AddressBookClearSearchIcon() { Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(R.string.a11y_clear_text)) }

/**
 * Each of these top-level values is created once, so passing it as a composable slot supplies the
 * same lambda reference on every recomposition.
 */
internal val AddressBookSearchPlaceholderArg: @Composable () -> Unit = { AddressBookSearchPlaceholder() }

internal val AddressBookSearchIconArg: @Composable () -> Unit = { AddressBookSearchIcon() }

internal val AddressBookClearSearchIconArg: @Composable () -> Unit = { AddressBookClearSearchIcon() }

/**
 * This handle and the save-sheet handle below both draw SheetDragHandle; each has its own wrapper
 * and lambda value.
 */
@Composable private fun AddressBookListSheetDragHandle() { SheetDragHandle() }

internal val AddressBookListSheetDragHandleArg: @Composable () -> Unit = { AddressBookListSheetDragHandle() }

@Composable private fun AddressBookSaveSheetDragHandle() { SheetDragHandle() }

internal val AddressBookSaveSheetDragHandleArg: @Composable () -> Unit = { AddressBookSaveSheetDragHandle() }

/**
 * A 32dp warning glyph with 12dp padding on every side, carrying the lookalike description so it
 * is spoken.
 */
@Composable private fun AddressBookLookAlikeWarningIcon() { Icon(Icons.Rounded.WarningAmber, contentDescription = stringResource(R.string.a11y_lookalike_warning), modifier = Modifier.padding(12.dp).size(32.dp)) }

internal val AddressBookLookAlikeWarningIconArg: @Composable () -> Unit = { AddressBookLookAlikeWarningIcon() }
