package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.format.AddressFormatter
import com.melrora.wallet.kit.xrp.XrpRecipient

/**
 * Проверка ввода получателя: нормализация → формат сети [Asset.network] → предупреждения.
 */
object RecipientRules {
    /**
     * [detect] – определяет сеть, к которой относится адрес, не подошедший под
     * [Asset.network]; null, если не определена.
     * [accounts] – собственные адреса кошелька для «Свой адрес»; при null эта
     * проверка пропускается.
     */
    fun check(
        input: String,
        asset: Asset,
        accounts: WalletAccounts?,
        detect: (String, Network) -> Network?,
    ): RecipientCheck {
        val cleaned = AddressFormatter.clean(input)
        // Input that is empty after cleaning gets the Empty error, a null address and no warnings.
        if (cleaned.isEmpty()) return RecipientCheck(null, RecipientError.Empty, emptySet())

        val xrp: XrpRecipient?
        val address: String
        when (val result = AddressValidator.validate(asset.network, cleaned)) {
            is AddressValidation.Valid -> {
                // Warnings and the result use the address returned by the validator, not the
                // cleaned input.
                address = result.address
                xrp = result.xrp
            }
            is AddressValidation.Invalid -> {
                // The network guess runs only when the format check fails. A detected network
                // yields WrongNetwork instead of the format error.
                val foreign = detect(cleaned, asset.network)
                return RecipientCheck(
                    null,
                    foreign?.let(RecipientError::WrongNetwork)
                        ?: RecipientError.Invalid(result.error),
                    emptySet(),
                )
            }
        }

        val warnings = mutableSetOf<RecipientWarning>()
        if (accounts?.owns(asset.network, address) == true) warnings += RecipientWarning.OWN_ADDRESS
        // Адрес совпадает с контрактом одного из токенов этой сети.
        if (Assets.tokensOn(asset.network).any {
                // Assumes every token from tokensOn has a contract; a null one throws here.
                AddressValidator.sameAddress(asset.network, it.contract!!, address)
            }
        ) {
            warnings += RecipientWarning.TOKEN_CONTRACT
        }
        // On success the error is null. Warnings never block.
        return RecipientCheck(address, null, warnings, xrp)
    }
}
