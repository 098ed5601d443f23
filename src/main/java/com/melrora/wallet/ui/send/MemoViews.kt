/*
 * Composable controls and helpers for entering and explaining a memo or destination tag on the
 * send screens. Each function checks whether the NetworkMemo kind is DestinationTag and picks the
 * tag wording, numeric keyboard and monospace text for that case; every other kind takes the memo
 * path. MemoField is stateless: the caller owns the value, error and note, and gets edits back
 * through onValueChange. RecipientStateNotes turns a RecipientState into zero or more banners,
 * formatting any native-coin minimum through coinNumber. The other helpers only resolve strings
 * for the current locale.
 */
package com.melrora.wallet.ui.send

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.format.AmountFormatter
import com.melrora.wallet.kit.service.RecipientState
import com.melrora.wallet.kit.xrp.XrpAddress
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

/*
 * Memo and destination-tag controls for the send screens.
 */

/** The user-facing wording of a [MemoError], with numbers formatted for [locale]. */
fun Resources.memoErrorMessage(error: MemoError, locale: Locale): String = when (error) {
    MemoError.TagRequired -> getString(R.string.error_destination_tag_required)
    // The limit goes through a locale integer formatter, so grouping follows the user, e.g.
    // 1234567 shows as "1,234,567" in English and "1.234.567" in German.
    MemoError.TagInvalid ->
        getString(R.string.error_destination_tag_invalid, NumberFormat.getIntegerInstance(locale).format(XrpAddress.MAX_DESTINATION_TAG))
    MemoError.CommentTooLong -> getString(R.string.error_memo_too_long)
}

/** [amount] of [network]'s native coin, as a plain decimal figure */
fun coinNumber(amount: BigInteger, network: Network, locale: Locale): String =
    AmountFormatter.format(amount, Assets.nativeOf(network).decimals, locale)

/**
 * The memo/tag input field; [locked] makes it read-only
 */
@Composable
fun MemoField(
    kind: NetworkMemo,
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
    note: String? = null,
    showHelp: Boolean = true,
    imeAction: ImeAction = ImeAction.Done,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Read from composition so the counter's digits are formatted for the same locale as the rest
    // of the screen.
    val locale = currentLocale()
    // Equality test against the DestinationTag object; any other kind, Comment included, gets the
    // memo labels and keyboard.
    val isTag = kind == NetworkMemo.DestinationTag
    // When showHelp is false, help is null, so the supporting slot may show nothing unless an
    // error or note is given.
    val help = when {
        !showHelp -> null
        isTag -> stringResource(R.string.send_destination_tag_help)
        else -> stringResource(R.string.send_memo_help)
    }
    // Only Comment kinds get a counter, and it counts what MemoRules.commentBytes returns against
    // maxBytes rather than characters; e.g. a value measured at 12 against a maxBytes of 100 shows
    // "12/100".
    val counter = (kind as? NetworkMemo.Comment)?.let {
        val format = NumberFormat.getIntegerInstance(locale)
        "${format.format(MemoRules.commentBytes(value))}/${format.format(it.maxBytes)}"
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().testTag("memo_field"),
        readOnly = locked,
        textStyle = if (isTag) {
            // Tags are digits only, and monospace keeps them aligned and easy to check.
            MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace)
        } else {
            MaterialTheme.typography.bodyLarge
        },
        label = {
            Text(
                stringResource(
                    if (isTag) R.string.send_destination_tag_label else R.string.send_memo_label
                )
            )
        },
        placeholder = {
            Text(
                stringResource(
                    if (isTag) R.string.send_destination_tag_placeholder else R.string.send_memo_placeholder
                )
            )
        },
        isError = error != null,
        keyboardOptions = if (isTag) {
            // Numeric keyboard with autocorrect off; the IME action comes from the caller so a
            // form can chain focus or submit.
            KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Number,
                imeAction = imeAction
            )
        } else {
            // No auto-capitalization or autocorrect, so the keyboard does not alter the memo text
            // the user types.
            KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                imeAction = imeAction
            )
        },
        keyboardActions = keyboardActions,
        singleLine = isTag,
        maxLines = if (isTag) 1 else 3,
        shape = MaterialTheme.shapes.medium,
        supportingText = {
            // The counter sits in a right-aligned slot of its own; the text keeps clear of it
            // with end padding.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Only one message is shown, chosen by priority: an error hides the note, and the
                // note hides the help text.
                val text = error ?: note ?: help
                if (text != null) {
                    // The 56dp end padding reserves room for the counter, so a long message wraps
                    // before reaching it instead of overlapping.
                    Text(
                        text,
                        modifier = Modifier.padding(end = if (counter != null) 56.dp else 0.dp)
                    )
                }
                if (counter != null) {
                    // Aligned to the top end of the full-width Box, on the same line as the
                    // message.
                    Text(counter, modifier = Modifier.align(Alignment.TopEnd))
                }
            }
        }
    )
}

/**
 * Asks whether to send without a memo/tag or go back and add one.
 */
@Composable
fun MemoMissingDialog(kind: NetworkMemo, onSendWithout: () -> Unit, onAdd: () -> Unit) {
    val isTag = kind == NetworkMemo.DestinationTag
    // Dismissing by tapping outside or going back calls onAdd, so leaving the dialog never sends
    // without a memo; only the confirm button calls onSendWithout.
    AlertDialog(
        onDismissRequest = onAdd,
        title = {
            Text(
                stringResource(
                    if (isTag) R.string.send_destination_tag_missing_title else R.string.send_memo_missing_title
                )
            )
        },
        text = {
            Text(
                stringResource(
                    if (isTag) R.string.send_destination_tag_missing_body else R.string.send_memo_missing_body
                )
            )
        },
        confirmButton = {
            TextButton(onClick = onSendWithout) {
                Text(
                    stringResource(
                        if (isTag) R.string.send_destination_tag_missing_confirm else R.string.send_memo_missing_confirm
                    )
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onAdd) {
                Text(
                    stringResource(if (isTag) R.string.send_destination_tag_add else R.string.send_memo_add)
                )
            }
        }
    )
}

/**
 * Everything one [RecipientState] says worth telling the user, as banners in a column.
 */
@Composable
fun RecipientStateNotes(state: RecipientState, asset: Asset, modifier: Modifier = Modifier) {
    // The locale is used only to format minimum amounts in the XRP and Solana notes.
    val locale = currentLocale()
    // The asset's network is passed to coinNumber, which looks up the native coin's decimals, so
    // minimums show in the coin even when the asset is a token.
    val native = asset.network
    // Banners stack with 8dp spacing; the Column is still placed when no branch emits anything.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (state) {
            // No recipient information means no banners.
            RecipientState.None -> Unit
            is RecipientState.Ton -> when {
                // Frozen is checked first, so a frozen and inactive recipient shows only the
                // error.
                state.frozen -> Banner(stringResource(R.string.error_ton_recipient_frozen), tone = BannerTone.ERROR)
                !state.active -> Banner(
                    stringResource(R.string.send_ton_inactive_recipient_body),
                    tone = BannerTone.WARNING,
                    title = stringResource(R.string.send_ton_inactive_recipient_title)
                )
            }
            is RecipientState.Solana -> when {
                // Token-account and program recipients are exclusive errors; only when neither
                // holds does the else branch run, where several notes can appear.
                state.tokenAccount -> Banner(stringResource(R.string.error_address_sol_token_account), tone = BannerTone.ERROR)
                state.program -> Banner(stringResource(R.string.error_sol_recipient_program), tone = BannerTone.ERROR)
                else -> {
                    // An off-curve address gets its own warning, and the rent note below can still
                    // follow it.
                    if (!state.onCurve) {
                        Banner(stringResource(R.string.send_sol_program_address_warning), tone = BannerTone.ERROR)
                    }
                    // The rent note appears only for native-coin sends to an account that does not
                    // exist yet, and only when a minimum amount is known.
                    if (!state.exists && !asset.isToken) {
                        state.minimumAmount?.let { minimum ->
                            Banner(
                                stringResource(R.string.error_sol_rent_recipient, coinNumber(minimum, native, locale)),
                                tone = BannerTone.INFO
                            )
                        }
                    }
                }
            }
            is RecipientState.Xrp -> {
                // These three checks are independent, so one XRP recipient can show an error, an
                // info note and a warning together.
                if (!state.depositAuthorized) {
                    Banner(stringResource(R.string.error_xrp_deposit_not_authorized), tone = BannerTone.ERROR)
                }
                // The activation note is skipped when minimumAmount is null, even for an
                // unactivated account.
                if (!state.activated) {
                    state.minimumAmount?.let { minimum ->
                        Banner(
                            stringResource(R.string.send_xrp_new_account_note, coinNumber(minimum, native, locale)),
                            tone = BannerTone.INFO
                        )
                    }
                }
                if (state.disallowsXrp) {
                    Banner(stringResource(R.string.send_xrp_incoming_disallowed_warning), tone = BannerTone.WARNING)
                }
            }
        }
    }
}

/**
 * A note for an XRP recipient typed as an X-address, telling which tag (or no tag at all) the
 * parsed address carries; `null` unless [recipient] actually is an X-address
 */
@Composable
fun xAddressNote(recipient: RecipientCheck): String? {
    // Returns null both when there is no parsed XRP address and when the address is a classic one
    // rather than an X-address.
    val parsed = recipient.xrp?.takeIf { it.isXAddress } ?: return null
    return when (val tag = parsed.tag) {
        // The tag is shown with toString, so it appears as plain digits without locale grouping.
        null -> stringResource(R.string.send_x_address_no_tag_note)
        else -> stringResource(R.string.send_x_address_tag_note, tag.toString())
    }
}

/**
 * The review sheet's row label for the memo/tag field.
 */
@Composable
fun memoRowLabel(kind: NetworkMemo): String = stringResource(
    if (kind == NetworkMemo.DestinationTag) R.string.send_destination_tag_label else R.string.send_memo_label
)
