package com.melrora.wallet.ui.components

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrora.wallet.R

private suspend fun readQrImage(context: Context, uri: Uri, snackbar: SnackbarHostState, resources: Resources, decoding: MutableState<Boolean>, severalFirst: MutableState<String?>, onScanned: State<(String) -> Unit>) {
    val result = try {
        readQrFromImage(context.contentResolver, uri)
    } finally {
        decoding.value = false
    }
    // When several codes are found, the first is held in severalFirst instead of going to
    // onScanned.
    when (result) {
        is QrImageResult.Found -> if (result.several) severalFirst.value = result.text else onScanned.value(result.text)
        QrImageResult.NoCode -> snackbar.showSnackbar(resources.getString(R.string.send_scan_image_no_qr))
        QrImageResult.Unreadable -> snackbar.showSnackbar(resources.getString(R.string.send_scan_image_error))
    }
}
