package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R

/** Preview: the passcode dots and keypad on a surface. */
internal val passcodePadPreview = @Composable {
    // The content is read when this lambda runs, not when the file initializes, so declaring it
    // further down is fine.
    Surface(content = passcodePadPreviewContent)
}

internal val passcodePadPreviewContent = @Composable {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PasscodeDots(3, 0)
        Spacer(Modifier.size(32.dp))
        // The callbacks do nothing, so taps in the preview never change the dots.
        PasscodePad(
            onDigit = {},
            onBackspace = {},
        )
    }
}

/** Content of the keypad's delete key. */
internal val backspaceKeyContent = @Composable {
    Box(contentAlignment = Alignment.Center) {
        // The auto-mirrored icon flips in right-to-left layouts, and the description lets screen
        // readers announce the key.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Backspace,
            contentDescription = stringResource(R.string.a11y_delete_digit),
        )
    }
}
