package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.ui.components.listItemContainer
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

/**
 * Swiping from end to start calls onDelete right away, with no confirmation step. The start-to-end
 * swipe is disabled, so only that one direction can dismiss the row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeToDeleteRow(
    entry: AddressBookEntry,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    selected: Boolean = false,
) {
    val dismissState = rememberSwipeToDismissBoxState()
    // reset() is a suspend function and onDismiss is a plain callback, so the reset needs a
    // coroutine scope tied to this composition.
    val scope = rememberCoroutineScope()
    val color = MelroraTheme.brand.negative
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        onDismiss = {
            onDelete()
            // Bring the row back to its resting position after the swipe.
            scope.launch { dismissState.reset() }
        },
        backgroundContent = {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(color)
                        .padding(horizontal = 24.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The icon sits at the end edge, where the end-to-start swipe uncovers the
                // background first. It is tinted onError to stand out against the negative brand
                // color.
                Icon(
                    imageVector = Icons.Rounded.Delete,
                    contentDescription = stringResource(R.string.common_delete),
                    tint = MaterialTheme.colorScheme.onError,
                )
            }
        },
        content = {
            AddressBookRow(
                entry = entry,
                onClick = onClick,
                onDelete = onDelete,
                selected = selected,
                containerColor = listItemContainer(selected),
            )
        },
    )
}

/**
 * A back press or a tap outside the dialog calls onDismiss, the same as Cancel. Only the confirm
 * button calls onConfirm.
 */
@Composable
private fun DeleteEntryDialog(
    entry: AddressBookEntry,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.settings_address_book_delete_title, entry.name),
            )
        },
        text = {
            Text(text = stringResource(R.string.settings_address_book_delete_body))
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(text = stringResource(R.string.common_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.common_cancel))
            }
        },
    )
}
