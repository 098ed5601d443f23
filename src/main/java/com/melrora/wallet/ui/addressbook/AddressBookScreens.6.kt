package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.melrora.wallet.R
import com.melrora.wallet.ui.components.PrimaryButton

// Button row at the foot of the address book form: save, and delete for existing entries.
@Composable
private fun ColumnScope.FormButtons(
    focus: androidx.compose.ui.focus.FocusManager,
    vm: AddressBookFormViewModel,
    confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
    state: androidx.compose.runtime.State<AddressBookFormState>,
) {
    // Focus is cleared before saving so the keyboard closes before the save starts.
    PrimaryButton(
        stringResource(R.string.common_save),
        onClick = { focus.clearFocus(); vm.save() },
        loading = state.value.saving,
    )
    // Delete is offered only when isNew() is false; a new entry has nothing stored to delete.
    if (!vm.isNew()) {
        // Tapping only sets confirmDelete, leaving deletion to a confirmation step, and the button
        // is disabled while a save is running.
        TextButton(
            onClick = { confirmDelete.value = true },
            enabled = !state.value.saving,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(R.string.settings_address_book_delete),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
