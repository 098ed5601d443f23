package com.melrora.wallet.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.melrora.wallet.R

private val searchPlaceholderText: @Composable () -> Unit = @Composable {
    // Kept to one line; a long translation ends in an ellipsis.
    Text(stringResource(R.string.common_search_assets), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

private val searchIcon: @Composable () -> Unit = @Composable {
    // Null description keeps screen readers from announcing this decorative icon.
    Icon(Icons.Rounded.Search, contentDescription = null)
}

private val clearIcon: @Composable () -> Unit = @Composable {
    // This icon clears text, so it carries a spoken label.
    Icon(Icons.Rounded.Close, stringResource(R.string.a11y_clear_text))
}

private val dragHandle: @Composable () -> Unit = @Composable {
    SheetDragHandle()
}
