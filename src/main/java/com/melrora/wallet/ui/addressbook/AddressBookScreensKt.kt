package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookRules
import com.melrora.wallet.ui.common.currentLocale
import java.text.NumberFormat
import kotlinx.coroutines.launch

private fun onPasteClicked(context: android.content.Context, scope: kotlinx.coroutines.CoroutineScope, viewModel: AddressBookFormViewModel, snackbar: SnackbarHostState, clipboardEmpty: String) {

    val pasted = com.melrora.wallet.ui.common.readClipboardText(context);
    // Only null counts as an empty clipboard. showSnackbar suspends, so it runs in the scope.
    if ((pasted == null)) {
        scope.launch {
            snackbar.showSnackbar(clipboardEmpty);
        };
    } else {
        viewModel.onAddressPasted(pasted);
    }

}

private fun onDeleteConfirmed(viewModel: AddressBookFormViewModel, confirmDelete: androidx.compose.runtime.MutableState<Boolean>) {

    // The confirmation flag is cleared before delete runs, so the dialog closes either way.
    confirmDelete.value = false;
    viewModel.delete();
}

@Composable
private fun NameField(value: String, onChange: (String) -> Unit, error: String?) {

    val locale = currentLocale();
    // The counter measures the name after AddressBookRules normalization, so it can differ from
    // the raw character count of what was typed.
    val length = AddressBookRules.length(AddressBookRules.normalizeName(value));

    // Both numbers use the current locale's integer format, so the counter shows locale digits and
    // grouping.
    val numberFormat = NumberFormat.getIntegerInstance(locale);

    val nameCount = numberFormat.format(length);

    // The shown limit is fixed at 40 here rather than read from AddressBookRules.
    val nameLimit = numberFormat.format(40);

    OutlinedTextField(value = value, onValueChange = onChange, label = {
        Text(stringResource(R.string.settings_address_book_field_name))
    }, placeholder = {
        Text(stringResource(R.string.settings_address_book_name_placeholder))
    }, supportingText = {
        androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
            if (error != null) {
                // The end padding keeps a long error message from running under the counter, which
                // shares this Box aligned to TopEnd.
                Text(text = error, modifier = androidx.compose.ui.Modifier.padding(end = 56.dp));
            };
            Text(text = "$nameCount/$nameLimit", modifier = androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.TopEnd));
        }
    }, isError = (error != null), singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next), shape = MaterialTheme.shapes.medium, modifier = androidx.compose.ui.Modifier.fillMaxWidth().testTag("address_book_name"));
}
