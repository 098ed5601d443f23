/*
 * Compose screens that close the send flow: an outcome page shown after a broadcast, and a
 * full-screen QR scanner. SendResultScreen waits for the view model's state to hold a broadcast
 * result, then hands it to BroadcastResultPage with send-specific strings and the rejection reason
 * hidden. BroadcastResultPage turns each of the three BroadcastResult cases into an icon, colours,
 * texts and actions, and uses its own snackbar host for copy and link feedback. SendScanScreen
 * passes each decoded QR string to the view model, leaves on the first accepted scan, and limits
 * how often it explains rejected ones.
 */
package com.melrora.wallet.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.ui.common.copyToClipboard
import com.melrora.wallet.ui.common.openUrl
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.NavIcon
import com.melrora.wallet.ui.components.OutlineButton
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.QrScanner
import com.melrora.wallet.ui.onboarding.OutcomePage
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

/** Outcome of the send flow; shows nothing until a broadcast result exists. */
@Composable
fun SendResultScreen(viewModel: SendViewModel, onDone: () -> Unit) {
    // Collected with the lifecycle, so state updates only arrive while the screen is at least
    // started; each new state recomposes this function.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Until the send has produced a result this composes nothing at all; once state.result is set,
    // the next recomposition draws the page.
    val result = state.result ?: return
    // Here the rejection reason is always hidden, and the explorer button is named after the
    // asset's network explorer.
    BroadcastResultPage(
        result = result,
        successTitle = stringResource(R.string.result_success_title),
        successBody = stringResource(R.string.result_success_body, state.asset.symbol),
        rejectedBody = stringResource(R.string.result_error_body),
        onDone = onDone,
        showRejectedReason = false,
        explorerName = state.asset.network.explorer.name,
    )
}

/**
 * The outcome page of a broadcast — sent / rejected / unknown.
 */
@Composable
fun BroadcastResultPage(
    result: BroadcastResult,
    successTitle: String,
    successBody: String,
    rejectedBody: String,
    onDone: () -> Unit,
    showRejectedReason: Boolean = true,
    explorerName: String = "",
) {
    // Captured during composition because the click lambdas below run outside composition and need
    // a context for the clipboard and for opening links.
    val context = LocalContext.current
    // Passed to openUrl so the opened link can match the current theme.
    val dark = MelroraTheme.isDark
    // SnackbarHost sits in the Scaffold slot so the copy and link feedback
    // shows on this outcome page.
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends, so click handlers launch it in this composition-bound scope instead
    // of calling it directly.
    val scope = rememberCoroutineScope()
    // These strings are resolved up front because stringResource can only be called from
    // composable code, not from the onClick lambdas that use them.
    val hashCopied = stringResource(R.string.common_hash_copied)
    val linkFailed = stringResource(R.string.error_link_open_failed)
    val hashLabel = stringResource(R.string.common_transaction_hash)
    // Back leaves the outcome page the same way as the done button.
    BackHandler(onBack = onDone)
    // Sent and Unknown carry a hash and explorer link; Rejected has neither.
    val hash = when (result) {
        is BroadcastResult.Sent -> result.hash
        is BroadcastResult.Unknown -> result.hash
        is BroadcastResult.Rejected -> null
    }
    // A null explorer link means no explorer button is shown.
    val explorer = when (result) {
        is BroadcastResult.Sent -> result.explorerUrl
        is BroadcastResult.Unknown -> result.explorerUrl
        is BroadcastResult.Rejected -> null
    }

    // Only the success case uses the brand accent colours; the other cases take theme colours.
    val brand = MelroraTheme.brand
    // For actions, a Rejected result labels the primary button "done", while Sent and Unknown
    // label it "back to wallet"; both call onDone.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        OutcomePage(
            icon = when (result) {
                is BroadcastResult.Sent -> Icons.Rounded.Check
                is BroadcastResult.Rejected -> Icons.Rounded.ErrorOutline
                is BroadcastResult.Unknown -> Icons.AutoMirrored.Rounded.HelpOutline
            },
            title = when (result) {
                is BroadcastResult.Sent -> successTitle
                is BroadcastResult.Rejected -> stringResource(R.string.result_error_title)
                is BroadcastResult.Unknown -> stringResource(R.string.result_unknown_title)
            },
            body = when (result) {
                is BroadcastResult.Sent -> successBody
                is BroadcastResult.Rejected -> rejectedBody
                is BroadcastResult.Unknown -> stringResource(R.string.result_unknown_body)
            },
            note = (result as? BroadcastResult.Rejected)
                .takeIf { showRejectedReason }
                ?.reason
                ?.let { stringResource(R.string.result_error_reason, it) },
            modifier = Modifier.padding(padding),
            iconContainer = when (result) {
                is BroadcastResult.Sent -> brand.accent
                is BroadcastResult.Rejected -> MaterialTheme.colorScheme.errorContainer
                is BroadcastResult.Unknown -> MaterialTheme.colorScheme.surfaceContainerHigh
            },
            iconContent = when (result) {
                is BroadcastResult.Sent -> brand.onAccent
                is BroadcastResult.Rejected -> MaterialTheme.colorScheme.onErrorContainer
                is BroadcastResult.Unknown -> MaterialTheme.colorScheme.onSurface
            },
            extra = if (hash != null) {
                {
                    // This extra block is built only when a hash exists, so a Rejected result
                    // shows no hash pill.
                    Spacer(Modifier.height(20.dp))
                    // The transaction hash in a small monospace pill, with a
                    // copy action.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.surfaceContainer,
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        // No end padding is set because the trailing IconButton already supplies
                        // its own space at the right edge.
                        Row(
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the hash all width left over after the copy button,
                            // so a long hash wraps instead of pushing the button off the row.
                            Text(
                                text = hash,
                                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                                modifier = Modifier.weight(1f),
                            )
                            // The "copied" snackbar appears only when copyToClipboard reports
                            // success; a failed copy shows nothing.
                            IconButton(
                                onClick = {
                                    if (copyToClipboard(context, hashLabel, hash)) {
                                        // Launched, so the click returns at once while the
                                        // snackbar stays visible.
                                        scope.launch { snackbar.showSnackbar(hashCopied) }
                                    }
                                },
                            ) {
                                Icon(Icons.Rounded.ContentCopy, contentDescription = null)
                            }
                        }
                    }
                }
            } else {
                // A null extra tells OutcomePage there is nothing to add below the body.
                null
            },
            actions = {
                if (explorer != null) {
                    // Named after the network's explorer when one is known;
                    // generic otherwise.
                    val label = if (explorerName.isNotEmpty()) {
                        // A non-empty explorerName gives the named label; the empty default, used
                        // when a caller passes none, falls through to the generic label.
                        stringResource(R.string.common_view_on_explorer, explorerName)
                    } else {
                        stringResource(R.string.common_view_in_explorer)
                    }
                    // When openUrl returns false, the link could not be opened and a snackbar says
                    // so; on success nothing else happens here.
                    OutlineButton(
                        text = label,
                        onClick = {
                            if (!openUrl(context, explorer, dark)) {
                                scope.launch { snackbar.showSnackbar(linkFailed) }
                            }
                        },
                    )
                    // Separates the optional explorer button from the primary button; it is
                    // skipped together with the button when there is no link.
                    Spacer(Modifier.height(12.dp))
                }
                PrimaryButton(
                    text = stringResource(
                        if (result is BroadcastResult.Rejected) R.string.common_done
                        else R.string.result_back_to_wallet,
                    ),
                    onClick = onDone,
                )
            },
        )
    }
}

/** QR scanning full-screen. */
@Composable
fun SendScanScreen(viewModel: SendViewModel, onBack: () -> Unit) {
    // Read for the asset's network name, which appears in the scan error messages.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // SnackbarHost lives in the Scaffold slot so messages show above the
    // camera surface.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Fallback message used when the view model gives no specific rejection for a scan.
    val invalid = stringResource(R.string.send_scan_invalid, state.asset.network.displayName)
    // Resources are used inside the scan callback because stringResource cannot be called there.
    val resources = LocalResources.current
    // Messages for unusable scans are shown at most once every three seconds.
    var lastInvalidAt by remember { mutableLongStateOf(0L) }
    // Set on the first accepted scan so that later callbacks are ignored while the screen is
    // leaving.
    var accepted by remember { mutableStateOf(false) }

    // The snackbar host sits in the Scaffold slot, so the black container shows behind the
    // scanner.
    Scaffold(
        topBar = {
            BackTopAppBar(title = stringResource(R.string.send_scan_qr), onBack = onBack, navIcon = NavIcon.CLOSE)
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Color.Black, // camera view — edge-to-edge dark
    ) { padding ->
        QrScanner(
            onScanned = { raw: String ->
                if (!accepted) {
                    // onScanned returns true when the view model accepts the scanned text; the
                    // screen then closes through onBack.
                    if (viewModel.onScanned(raw)) {
                        accepted = true // other frames may decode in the same pass
                        onBack()
                    } else {
                        // Wall-clock throttle. lastInvalidAt starts at 0, so the first rejection
                        // always shows. After a message at 10_000 ms, one at 12_000 is dropped
                        // (gap 2_000), and one at 13_001 shows. A gap of exactly 3_000 is also
                        // dropped, because the test is strictly greater.
                        val now = System.currentTimeMillis()
                        if (now - lastInvalidAt > 3_000) {
                            // Updated only when a message is actually shown, so a steady stream of
                            // bad frames still produces one message every three seconds rather
                            // than none.
                            lastInvalidAt = now
                            // scanRejection is asked only after onScanned has refused the text,
                            // and only when a message will be shown, to choose the wording. A
                            // TagConflict carrying a tag names that tag; without a tag it gives
                            // the no-tag note.
                            val message = when (val rejection = viewModel.scanRejection(raw)) {
                                is ScanRejection.TagConflict -> rejection.xAddressTag?.let { tag ->
                                    resources.getString(R.string.error_x_address_tag_conflict, tag.toString())
                                } ?: resources.getString(R.string.send_x_address_no_tag_note)
                                ScanRejection.Expired -> resources.getString(R.string.send_scan_expired)
                                ScanRejection.SolanaPayMemo -> resources.getString(R.string.send_scan_sol_memo)
                                // The unsupported message names the current asset's network, like
                                // the generic invalid message.
                                ScanRejection.Unsupported -> resources
                                    .getString(R.string.send_scan_unsupported, state.asset.network.displayName)
                                null -> invalid
                            }
                            // Launched so the scanner callback returns at once instead of waiting
                            // for the snackbar to be dismissed.
                            scope.launch { snackbar.showSnackbar(message) }
                        }
                    }
                }
            },
            snackbar = snackbar,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        )
    }
}
