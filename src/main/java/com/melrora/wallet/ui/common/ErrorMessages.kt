/*
 * Turns wallet-kit error values into localized user-facing strings through extension functions on
 * Resources. walletErrorMessage is the entry point for a WalletError. Simple cases map straight to
 * a string resource. Address, send-rule and custom-fee errors are passed to addressErrorMessage,
 * sendRuleMessage and customFeeIssueMessage, and customFeeIssueMessage formats its boundary value
 * through customFeeValueText. addressBookErrors works on address-book validation on its own, gives
 * at most one message per form field, and reuses addressErrorMessage for the address field. An
 * optional Asset or Network is passed through these calls so wording and amount formatting can
 * follow the chain; without it the code falls back to generic copy or unformatted numbers.
 */
package com.melrora.wallet.ui.common

import android.content.res.Resources

import com.melrora.wallet.R
import com.melrora.wallet.kit.addressbook.AddressBookError
import com.melrora.wallet.kit.addressbook.AddressBookValidation
import com.melrora.wallet.kit.bitcoin.UtxoAddressFormat
import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.format.AmountFormatter
import com.melrora.wallet.kit.service.CustomFeeField
import com.melrora.wallet.kit.service.CustomFeeIssue
import com.melrora.wallet.kit.service.CustomFeeIssueKind
import com.melrora.wallet.kit.service.ReplacementUnavailableReason
import com.melrora.wallet.kit.service.SendRule
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.kit.xrp.XrpAddress

import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

/**
 * Shared user-facing error copy for wallet-kit errors.
 */

private const val GWEI_DECIMALS = 9

/** Families that get the network-named testnet-address message. */
private val TESTNET_MESSAGE_FAMILIES = setOf(
    ChainFamily.XRP,
    ChainFamily.LITECOIN,
    ChainFamily.DOGECOIN,
    ChainFamily.TON,
)

/**
 * The [asset] context picks network-specific wording for messages that
 * depend on the network, and formats amounts in that asset.
 */
internal fun Resources.walletErrorMessage(
    error: WalletError,
    locale: Locale,
    asset: Asset? = null,
): String =
    when (error) {
        // The connectivity and response errors each map to a fixed string with no arguments, so
        // they read the same for every asset.
        WalletError.Offline -> getString(R.string.network_error_connection)
        WalletError.Timeout -> getString(R.string.network_error_timeout)
        WalletError.RateLimited -> getString(R.string.network_error_rate_limited)
        WalletError.ServiceUnavailable -> getString(R.string.network_error_unavailable)
        WalletError.InvalidResponse -> getString(R.string.network_error_invalid_response)
        WalletError.WrongChain -> getString(R.string.network_error_wrong_chain)
        is WalletError.NodeRejected -> getString(R.string.error_generic)
        is WalletError.InvalidAddress ->
            addressErrorMessage(error.error, error.detectedNetwork, asset?.network)
        WalletError.AmountZero -> getString(R.string.error_amount_zero)
        is WalletError.AmountBelowDust ->
            getString(
                R.string.error_amount_dust,
                asset?.let { DisplayFormat.amount(error.minimum, it, locale, true) }
                    ?: error.minimum.toString(),
            )
        is WalletError.InsufficientFunds -> getString(R.string.error_amount_insufficient, error.asset.symbol)
        WalletError.InsufficientFundsWithFee -> getString(R.string.error_amount_exceeds_with_fee)
        is WalletError.InsufficientFeeBalance -> getString(R.string.error_amount_insufficient_fee, error.feeAsset.symbol)
        WalletError.BalanceBelowFee -> getString(R.string.error_amount_below_fee)
        WalletError.FeeTooHigh -> getString(R.string.send_fee_error)
        is WalletError.InvalidCustomFee ->
            error.issues.firstOrNull { it.blocking }
                ?.let { customFeeIssueMessage(it, locale, asset) }
                ?: getString(R.string.error_generic)
        is WalletError.SendRuleViolation -> sendRuleMessage(error, locale, asset)
        is WalletError.ReplacementUnavailable ->
            getString(
                if (error.reason == ReplacementUnavailableReason.ALREADY_CONFIRMED) {
                    R.string.tx_replace_error_confirmed
                } else {
                    R.string.tx_replace_error_not_replaceable
                },
            )
        is WalletError.TransactionVerificationFailed -> getString(R.string.error_tx_verification_failed)
        WalletError.PreparedTransactionExpired -> getString(R.string.review_expired)
        // This case reuses the high-fee title string as its whole message.
        WalletError.HighFeeNotConfirmed ->
            getString(R.string.fee_high_title)
        WalletError.SigningFailed -> getString(R.string.error_signing_failed)
    }

/**
 * Network-specific address rejection copy. [network] is the chain the address
 * must belong to (null when no asset context is known); when it is known, the
 * format hint names that chain's address format.
 */
internal fun Resources.addressErrorMessage(
    error: AddressError,
    detected: Network?,
    network: Network?,
    input: String? = null,
): String =
    when {
        // A detected network plus a known target takes precedence over every other branch,
        // including a checksum failure, so the user learns which network the address belongs to.
        detected != null && network != null ->
            getString(R.string.error_address_wrong_network, detected.displayName, network.displayName)
        // This branch needs the raw input, which only addressBookErrors passes in this file. The
        // input is trimmed before the prefix check so surrounding spaces do not hide the prefix.
        network?.family == ChainFamily.LITECOIN &&
            input != null &&
            UtxoAddressFormat.LITECOIN.isUnsupportedPrefix(input.trim()) ->
            getString(R.string.error_address_ltc_mweb)
        // A checksum failure gets the same message whether or not a network is known.
        error == AddressError.CHECKSUM -> getString(R.string.error_address_checksum)
        error == AddressError.WRONG_NETWORK && network?.family == ChainFamily.BITCOIN ->
            getString(R.string.error_address_btc_testnet)
        // WRONG_NETWORK for a family outside the set, such as EVM or Solana, falls past the FORMAT
        // branch to the generic invalid-address message.
        error == AddressError.WRONG_NETWORK && network != null &&
            network.family in TESTNET_MESSAGE_FAMILIES ->
            getString(R.string.error_address_testnet, network.displayName)
        // The inner when lists every ChainFamily used here, so a FORMAT error with a known network
        // always gets a chain-specific hint.
        error == AddressError.FORMAT && network != null ->
            getString(
                when (network.family) {
                    ChainFamily.BITCOIN -> R.string.error_address_btc_format
                    ChainFamily.EVM -> R.string.error_address_eth_format
                    ChainFamily.TRON -> R.string.error_address_tron_format
                    ChainFamily.XRP -> R.string.error_address_xrp_format
                    ChainFamily.LITECOIN -> R.string.error_address_ltc_format
                    ChainFamily.DOGECOIN -> R.string.error_address_doge_format
                    ChainFamily.SOLANA -> R.string.error_address_sol_format
                    ChainFamily.TON -> R.string.error_address_ton_format
                },
            )
        else -> getString(R.string.error_address_invalid, network?.displayName.orEmpty())
    }

/**
 * Map a [SendRule] pre-flight rejection to localized copy. Interpolated
 * amounts are formatted with the decimals of the asset's native coin
 * (6 when no asset is given).
 */
internal fun Resources.sendRuleMessage(
    error: WalletError.SendRuleViolation,
    locale: Locale,
    asset: Asset? = null,
): String {
    // Example: with no asset, an amount of 20000000 base units at 6 decimals corresponds to 20
    // whole units.
    val nativeDecimals = if (asset != null) Assets.nativeOf(asset.network).decimals else 6
    // One formatted amount serves every rule below that interpolates an amount, including the
    // Solana and TON rules, and it is blank when the violation carries no amount.
    val xrpAmount = error.amount?.let { AmountFormatter.format(it, nativeDecimals, locale) }.orEmpty()
    return when (error.rule) {
        SendRule.DESTINATION_TAG_REQUIRED ->
            getString(R.string.error_destination_tag_required)
        // The message states the upper bound using the locale's integer grouping.
        SendRule.DESTINATION_TAG_INVALID ->
            getString(
                R.string.error_destination_tag_invalid,
                NumberFormat.getIntegerInstance(locale).format(XrpAddress.MAX_DESTINATION_TAG),
            )
        // When the violation has no tag, the no-tag note is shown in place of the conflict
        // message.
        SendRule.DESTINATION_TAG_CONFLICT ->
            // Name the tag in effect when it is known.
            error.tag
                ?.let { getString(R.string.error_x_address_tag_conflict, it.toString()) }
                ?: getString(R.string.send_x_address_no_tag_note)
        SendRule.SEND_TO_SELF -> getString(R.string.error_xrp_send_to_self)
        SendRule.ACCOUNT_NOT_ACTIVATED -> getString(R.string.error_xrp_account_not_activated, xrpAmount)
        SendRule.MASTER_KEY_DISABLED -> getString(R.string.error_xrp_master_key_disabled)
        SendRule.RESERVE -> getString(R.string.asset_xrp_reserve_note, xrpAmount)
        SendRule.RECIPIENT_NOT_ACTIVATED -> getString(R.string.error_xrp_activation_minimum, xrpAmount)
        SendRule.DEPOSIT_NOT_AUTHORIZED -> getString(R.string.error_xrp_deposit_not_authorized)
        SendRule.NETWORK_CONGESTED -> getString(R.string.error_xrp_network_congested)
        SendRule.SOLANA_NOT_WALLET_ACCOUNT -> getString(R.string.error_sol_not_wallet_account)
        SendRule.SOLANA_RECIPIENT_TOKEN_ACCOUNT -> getString(R.string.error_address_sol_token_account)
        SendRule.SOLANA_RECIPIENT_PROGRAM -> getString(R.string.error_sol_recipient_program)
        SendRule.SOLANA_RENT_RECIPIENT -> getString(R.string.error_sol_rent_recipient, xrpAmount)
        SendRule.SOLANA_RENT_REMAINING -> getString(R.string.error_sol_rent_remaining, xrpAmount)
        SendRule.SOLANA_FEE_AND_TOKEN_ACCOUNT -> getString(R.string.error_sol_fee_token_account, xrpAmount)
        SendRule.TOKEN_FROZEN -> getString(R.string.error_token_frozen)
        SendRule.TOKEN_RULES_CHANGED -> getString(R.string.error_token_rules_changed)
        SendRule.RECIPIENT_TOKEN_ACCOUNT_INVALID -> getString(R.string.error_recipient_token_account_invalid)
        // The kit's detail text is inserted as given, or blank when it is null.
        SendRule.TRANSACTION_WOULD_FAIL -> getString(R.string.error_transaction_would_fail, error.detail.orEmpty())
        SendRule.TON_RECIPIENT_FROZEN -> getString(R.string.error_ton_recipient_frozen)
        SendRule.TON_ACCOUNT_FROZEN -> getString(R.string.error_ton_account_frozen)
        SendRule.TON_RECIPIENT_JETTON_WALLET -> getString(R.string.error_ton_recipient_jetton_wallet)
        SendRule.JETTON_WALLET_VERIFICATION_FAILED -> getString(R.string.error_jetton_wallet_verification)
        SendRule.MEMO_TOO_LONG -> getString(R.string.error_memo_too_long)
        SendRule.TON_JETTON_FEE -> getString(R.string.error_ton_jetton_fee, xrpAmount)
    }
}

/** Copy for a custom-fee validation issue; null when there is nothing to show. */
internal fun Resources.customFeeIssueMessage(
    issue: CustomFeeIssue,
    locale: Locale,
    asset: Asset? = null,
): String? {
    // The boundary is computed once for every kind and is null when the issue has no limit. Kinds
    // that need it then return null, which walletErrorMessage turns into generic copy.
    val boundary = issue.limit?.let { customFeeValueText(it, issue.field, locale, asset) }
    return when (issue.kind) {
        CustomFeeIssueKind.BELOW_NETWORK_MINIMUM ->
            boundary?.let { getString(R.string.fee_custom_error_below_minimum, it) }
        CustomFeeIssueKind.TOO_LARGE -> getString(R.string.fee_custom_error_too_large)
        CustomFeeIssueKind.PRIORITY_FEE_ABOVE_MAX_FEE ->
            getString(R.string.fee_custom_error_priority_above_max)
        CustomFeeIssueKind.GAS_LIMIT_BELOW_MINIMUM ->
            boundary?.let { getString(R.string.fee_custom_error_gas_below_minimum, it) }
        CustomFeeIssueKind.REPLACEMENT_FEE_TOO_LOW ->
            boundary?.let { getString(R.string.tx_replace_error_fee_too_low, it) }
        CustomFeeIssueKind.BELOW_SLOW_TIER -> getString(R.string.fee_custom_warning_below_slow)
        CustomFeeIssueKind.ABOVE_FAST_TIER -> getString(R.string.fee_custom_warning_overpay)
        CustomFeeIssueKind.MAX_FEE_BELOW_BASE_FEE ->
            boundary?.let { getString(R.string.fee_custom_warning_below_base_fee, it) }
        CustomFeeIssueKind.MAX_FEE_NEAR_BASE_FEE ->
            getString(R.string.fee_custom_warning_near_base_fee)
        CustomFeeIssueKind.GAS_LIMIT_BELOW_ESTIMATE ->
            boundary?.let { getString(R.string.fee_custom_warning_gas_below_estimate, it) }
        CustomFeeIssueKind.FEE_LIMIT_BELOW_ESTIMATE ->
            boundary?.let { getString(R.string.fee_custom_warning_tron_limit_low, it) }
        // NOT_APPLICABLE never produces text.
        CustomFeeIssueKind.NOT_APPLICABLE -> null
    }
}

/**
 * Formats a fee boundary in the unit its field is entered in. Without a field the value is shown
 * as a plain grouped integer.
 */
internal fun Resources.customFeeValueText(
    value: BigInteger,
    field: CustomFeeField?,
    locale: Locale,
    asset: Asset? = null,
): String =
    when (field) {
        // The safe-call check proves the asset is non-null, which is why the Doge branch can read
        // asset.network directly. The Doge rate is formatted with native decimals, while every
        // other network shows a plain integer rate.
        CustomFeeField.FEE_RATE -> if (asset?.network?.family == ChainFamily.DOGECOIN) {
            getString(
                R.string.fee_rate_doge_kb,
                AmountFormatter.format(value, Assets.nativeOf(asset.network).decimals, locale),
            )
        } else {
            getString(
                R.string.fee_rate_sat_vb,
                NumberFormat.getIntegerInstance(locale).format(value),
            )
        }
        // All three fields are shown in gwei with 9 decimals. For example, 1500000000 corresponds
        // to 1.5 gwei.
        CustomFeeField.GAS_PRICE,
        CustomFeeField.PRIORITY_FEE,
        CustomFeeField.MAX_FEE -> getString(
            R.string.fee_rate_gwei,
            AmountFormatter.format(value, GWEI_DECIMALS, locale, GWEI_DECIMALS),
        )
        // With an asset, the fee limit is shown as an amount of the network's native coin; without
        // one, the raw integer is shown.
        CustomFeeField.FEE_LIMIT -> asset
            ?.let { DisplayFormat.amount(value, Assets.nativeOf(it.network), locale, true) }
            ?: value.toString()
        // A gas limit of 21000 becomes "21,000" under an English locale.
        CustomFeeField.GAS_LIMIT, null -> NumberFormat.getIntegerInstance(locale).format(value)
    }

/**
 * Resolve [AddressBookValidation] field errors to copy. One message per
 * field; the most specific error wins. Without a [network] an invalid
 * address gets the EVM address copy; with one it gets the network-specific
 * address message.
 */
internal fun Resources.addressBookErrors(
    invalid: AddressBookValidation.Invalid,
    network: Network?,
    locale: Locale,
    /**
     * The entry's address as typed; used for the address message and to
     * read the tag of an X-address.
     */
    address: String? = null,
): AddressBookFieldErrors {
    // Each field's when checks errors in a fixed order, so when several apply only the first
    // listed produces text.
    val errors = invalid.errors
    val name =
        when {
            // An empty name outranks too-long, which outranks invalid.
            AddressBookError.NAME_EMPTY in errors -> getString(R.string.settings_address_book_error_name_empty)
            // The length limit is interpolated as a locale-formatted integer.
            AddressBookError.NAME_TOO_LONG in errors ->
                getString(
                    R.string.settings_address_book_error_name_too_long,
                    NumberFormat.getIntegerInstance(locale).format(40),
                )
            AddressBookError.NAME_INVALID in errors -> getString(R.string.settings_address_book_error_name_invalid)
            else -> null
        }
    val addressText =
        when {
            // An empty address outranks an invalid one, and both outrank a duplicate.
            AddressBookError.ADDRESS_EMPTY in errors -> getString(R.string.settings_address_book_error_address_empty)
            AddressBookError.ADDRESS_INVALID in errors ->
                if (network == null) {
                    getString(R.string.settings_address_book_error_evm_invalid)
                } else {
                    addressErrorMessage(
                        // Without a specific parser error, fall back to the
                        // chain's format hint.
                        invalid.addressError ?: AddressError.FORMAT,
                        invalid.detectedNetwork,
                        network,
                        address,
                    )
                }
            // The duplicate's name is blank when the validation result has no matching entry.
            AddressBookError.DUPLICATE in errors ->
                getString(
                    R.string.settings_address_book_error_duplicate,
                    invalid.duplicate?.name.orEmpty(),
                )
            else -> null
        }
    // Any of these three errors gives the same save-failed copy, shown apart from the per-field
    // messages.
    val general =
        if (AddressBookError.TOO_MANY_ENTRIES in errors || AddressBookError.NOT_FOUND in errors ||
            AddressBookError.ALL_EVM_NOT_EVM in errors
        ) {
            getString(R.string.settings_address_book_error_save)
        } else {
            null
        }
    val memo = when {
        // Invalid memo copy reuses the destination-tag message with the maximum tag.
        AddressBookError.MEMO_INVALID in errors ->
            getString(
                R.string.error_destination_tag_invalid,
                NumberFormat.getIntegerInstance(locale).format(XrpAddress.MAX_DESTINATION_TAG),
            )
        AddressBookError.MEMO_TOO_LONG in errors -> getString(R.string.error_memo_too_long)
        // Name the X-address tag when it can be read from the address.
        AddressBookError.MEMO_CONFLICT in errors -> {
            // The tag is read by validating the address again. Only a Valid result with an XRP
            // part supplies it, so a missing network or address, or a failed parse, falls back to
            // the no-tag note.
            val tag = if (network != null && address != null) {
                (AddressValidator.validate(network, address) as? AddressValidation.Valid)
                    ?.xrp?.tag
            } else {
                null
            }
            tag?.let { getString(R.string.error_x_address_tag_conflict, it.toString()) }
                ?: getString(R.string.send_x_address_no_tag_note)
        }
        else -> null
    }
    // Each field is null when none of its errors are present, so a caller can show a message only
    // where one exists.
    return AddressBookFieldErrors(name, addressText, general, memo)
}
