package com.melrora.wallet.ui.addressbook

import android.content.Context
import android.icu.text.ListFormatter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.ui.common.addressBookErrors
import com.melrora.wallet.ui.components.AddressFieldActions
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.send.MemoField
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * Draws the form fields, or a spinner or error state in their place. Any error text comes from the
 * view model's visible problems, so a null result means no field is marked.
 */
@Composable
private fun ColumnScope.addressBookFormBody(
    viewModel: AddressBookFormViewModel,
    locale: Locale,
    state: State<AddressBookFormState>,
    resources: android.content.res.Resources,
    context: Context,
    scope: CoroutineScope,
    clipboardEmpty: String,
    snackbar: SnackbarHostState,
) {
    // Load, load-error, and missing states replace the form.
    if (state.value.loading) {
        Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Returning here keeps the form fields from composing while the entry is still loading.
        return
    } else if (state.value.loadFailed || state.value.missing) {
        EmptyState(
            icon = Icons.Rounded.ErrorOutline,
            title = stringResource(R.string.error_title),
            message = stringResource(R.string.settings_address_book_error_load),
        )
        // A failed load and a missing entry share one error state, and the form is never shown for
        // either.
        return
    }
    val choice = viewModel.choice
    val problems = viewModel.visibleProblems()
    // Resolve once per validation pass; each field reads its own message.
    val errors = problems?.let {
        // Only a single-network choice passes a network for the messages; AllEvm passes null.
        addressBookErrors(resources, it, (choice as? NetworkChoice.Single)?.network, locale, viewModel.address)
    }
    Spacer(Modifier.height(8.dp))
    // remember(viewModel) keeps the same callback across recompositions and makes a new one only
    // when the view model changes.
    NameField(viewModel.name, remember(viewModel) { { viewModel.onNameChange(it) } }, errors?.name)
    Spacer(Modifier.height(12.dp))
    NetworkField(choice, remember(viewModel) { { viewModel.onNetworkChange(it) } })
    if (choice == NetworkChoice.AllEvm) {
        // Name every EVM chain that the one address covers.
        val evmNetworks = NetworkChoice.evmNetworks
        // ListFormatter joins the names with the locale's separators and conjunction, so in
        // English three names A, B and C read "A, B, and C".
        val eligible = evmNetworks.map { it.displayName }
        Text(
            text = stringResource(
                R.string.settings_address_book_all_evm_note,
                ListFormatter.getInstance(locale).format(eligible),
            ),
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(12.dp))
    // Monospace address field with the clear and paste actions.
    OutlinedTextField(
        value = viewModel.address,
        onValueChange = remember(viewModel) { { viewModel.onAddressChange(it) } },
        label = { Text(stringResource(R.string.common_address)) },
        placeholder = {
            when (choice) {
                NetworkChoice.AllEvm -> Text(stringResource(R.string.settings_address_book_evm_placeholder))
                is NetworkChoice.Single ->
                    Text(stringResource(R.string.send_recipient_placeholder, choice.network.displayName))
            }
        },
        trailingIcon = {
            AddressFieldActions(
                hasContent = viewModel.address.isNotEmpty(),
                onPaste = remember(context, scope, clipboardEmpty, viewModel) {
                    { pasteFromClipboard(context, scope, viewModel, snackbar, clipboardEmpty) }
                },
                onClear = remember(viewModel) { { viewModel.onAddressChange("") } },
            )
        },
        supportingText = { errors?.address?.let { Text(it) } },
        isError = errors?.address != null,
        singleLine = false,
        maxLines = 3,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        shape = MaterialTheme.shapes.medium,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Next,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("address_book_address"),
    )
    // Networks with a memo (XRP destination tag) get a second field. An X-address carries
    // the tag inside the address, so the tag field mirrors it read-only.
    val memo = (choice as? NetworkChoice.Single)?.network?.memo
    if (memo != null) {
        Spacer(Modifier.height(12.dp))
        // The cast holds because memo is non-null only for a Single choice. Validation runs again
        // on every recomposition, so the tag always matches the address as typed.
        val validation = AddressValidator.validate((choice as NetworkChoice.Single).network, viewModel.address)
        // Only a valid X-address carries the encoded destination tag.
        val xAddress = (validation as? AddressValidation.Valid)?.xrp
        // The field is read-only only when the address both validates and is an X-address. An
        // invalid or classic address leaves the memo editable.
        val readOnly = xAddress?.isXAddress() == true
        // While read-only, the field shows the tag from the address and not the stored memo. An
        // X-address with no tag shows an empty field.
        MemoField(
            memo = memo,
            value = if (readOnly) xAddress!!.tag?.toString().orEmpty() else viewModel.memo,
            onValueChange = remember(viewModel) { { viewModel.onMemoChange(it) } },
            error = errors?.memo,
            readOnly = readOnly,
            readOnlyNote = when {
                !readOnly -> null
                // !readOnly is checked first, so the later branches run only when xAddress is a
                // valid X-address.
                xAddress.tag == null -> stringResource(R.string.send_x_address_no_tag_note)
                else -> stringResource(R.string.send_x_address_tag_note, xAddress.tag.toString())
            },
            imeAction = ImeAction.Next,
        )
    }
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = viewModel.note,
        onValueChange = remember(viewModel) { { viewModel.onNoteChange(it) } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_address_book_field_note)) },
        placeholder = { Text(stringResource(R.string.settings_address_book_note_placeholder)) },
        supportingText = { Text(stringResource(R.string.settings_address_book_note_footer)) },
        singleLine = false,
        maxLines = 4,
        shape = MaterialTheme.shapes.medium,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Done,
        ),
    )
    // General errors belong to no single field, so they appear once below the note.
    if (errors?.general != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = errors.general,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
