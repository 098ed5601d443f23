/*
 * Draws the trailing icon buttons of an address text field and shifts them up so they sit beside
 * the first text line rather than at the field's vertical center. The first button switches
 * between clear and paste based on hasText, while the scan and address-book buttons appear only
 * when their callbacks are given. During placement, onPlaced measures the parent's position and
 * stores the needed lift in slotTop, and the offset modifier then reads it.
 */
package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.Dimens
import kotlin.math.roundToInt

/**
 * Labels default to string resources, and lineHeight defaults to the theme's bodyLarge, so a
 * caller using another text style should pass that style's line height to keep the buttons
 * aligned.
 */
@Composable
fun AddressFieldActions(
    hasText: Boolean,
    onPaste: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    onScan: (() -> Unit)? = null,
    /**
     * Pick a saved contact to fill the address.
     */
    onAddressBook: (() -> Unit)? = null,
    addressBookEnabled: Boolean = true,
    pasteLabel: String = stringResource(R.string.a11y_paste),
    scanLabel: String = stringResource(R.string.a11y_scan_qr),
    lineHeight: TextUnit = MaterialTheme.typography.bodyLarge.lineHeight,
) {
    val density = LocalDensity.current
    // An unspecified line height falls back to 24sp, so the first-line center can still be
    // computed.
    val lineHeightDp =
        with(density) { if (lineHeight == TextUnit.Unspecified) 24.sp.toDp() else lineHeight.toDp() }
    // For instance, 16dp of top padding, a 24dp line and a 48dp touch target give 16 + 12 − 24 =
    // 4dp for firstLineTop below.
    val topPadding = OutlinedTextFieldDefaults.contentPadding().calculateTopPadding()

    // Distance from the field's top edge to the top of a touch target centered
    // on the text's first line, assuming the text starts after the field's top
    // content padding.
    val firstLineTop = with(density) {
        (topPadding + lineHeightDp / 2 - Dimens.minTouchTarget / 2).roundToPx()
    }
    // Upward shift in pixels, starting at 0, so the row is drawn unshifted until onPlaced has
    // measured it.
    var slotTop by remember { mutableIntStateOf(0) }

    val clearLabel = stringResource(R.string.a11y_clear_text)
    // Icon reads LocalContentColor by default, so every button here is tinted onSurfaceVariant.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
        // coerceAtLeast(0) only ever moves the row up: a parent at y = 40px with firstLineTop =
        // 10px gives a 30px lift, and a parent at y = 5px gives none.
        Row(
            modifier.onPlaced { coordinates ->
                // Lift the slot so the buttons line up with the first text
                // line rather than the middle of the whole field.
                coordinates.parentLayoutCoordinates?.let { parent ->
                    slotTop = (parent.positionInParent().y.roundToInt() - firstLineTop).coerceAtLeast(0)
                }
            }.offset { IntOffset(0, -slotTop) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fill slot: always shows one action so the width never changes.
            IconButton(
                onClick = if (hasText) onClear else onPaste,
                modifier = Modifier.testTag(if (hasText) "field_clear" else "field_paste"),
            ) {
                // The icon and its description switch together with onClick, so the accessibility
                // label always names the action a tap performs.
                Icon(
                    if (hasText) Icons.Rounded.Close else Icons.Rounded.ContentPaste,
                    contentDescription = if (hasText) clearLabel else pasteLabel,
                )
            }
            // Unlike the fill slot, this button is left out entirely when onScan is null, so the
            // row's width depends on which callbacks the caller passes.
            if (onScan != null) {
                IconButton(
                    onClick = onScan,
                    modifier = Modifier.testTag("field_scan"),
                ) {
                    Icon(Icons.Rounded.QrCodeScanner, contentDescription = scanLabel)
                }
            }
            if (onAddressBook != null) {
                // When addressBookEnabled is false, the button keeps its space in the row but
                // ignores clicks.
                IconButton(
                    onClick = onAddressBook,
                    modifier = Modifier.testTag("field_address_book"),
                    enabled = addressBookEnabled,
                ) {
                    Icon(
                        Icons.Rounded.Contacts,
                        contentDescription = stringResource(R.string.a11y_address_book_open),
                    )
                }
            }
        }
    }
}
