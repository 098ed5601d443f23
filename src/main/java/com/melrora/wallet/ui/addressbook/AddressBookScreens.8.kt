package com.melrora.wallet.ui.addressbook

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Read-only dropdown that shows the chosen network and lists every network option.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NetworkField(
    choice: NetworkChoice,
    onChange: (NetworkChoice) -> Unit,
) {
    // Open/closed state stays local to this field, not with the caller, and starts closed.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.testTag("address_book_network"),
    ) {
        // The field is read-only and ignores typed input, so its text changes only when the caller
        // passes a new choice. The PrimaryNotEditable anchor makes a tap on the field open the
        // menu instead of a keyboard.
        OutlinedTextField(
            value = networkChoiceLabel(choice),
            onValueChange = {},
            readOnly = true,
            label = { Text("Network") },
            leadingIcon = {
                NetworkChoiceIcon(
                    network = (choice as? NetworkChoice.Single)?.network,
                    isAllEvm = choice == NetworkChoice.AllEvm,
                    sizeDp = 24.dp,
                )
            },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        // Dismissing the menu by tapping outside or pressing back only closes it; onChange is not
        // called.
        ExposedDropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Items appear in the order options() returns. The current choice is listed too, and
            // picking it still calls onChange.
            NetworkChoice.options().forEach { option ->
                DropdownMenuItem(
                    onClick = {
                        onChange(option)
                        expanded = false
                    },
                    leadingIcon = {
                        NetworkChoiceIcon(
                            network = (option as? NetworkChoice.Single)?.network,
                            isAllEvm = option == NetworkChoice.AllEvm,
                            sizeDp = 24.dp,
                        )
                    },
                    text = {
                        Text(
                            networkChoiceLabel(option),
                        )
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}
