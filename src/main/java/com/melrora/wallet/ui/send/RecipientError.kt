package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.Network

/**
 * Критическая ошибка получателя.
 */
sealed interface RecipientError {
    /** Поле не заполнено. */
    data object Empty : RecipientError

    /** Адрес не прошёл проверку формата выбранной сети. */
    data class Invalid(val error: AddressError) : RecipientError

    /** Адрес распознан как адрес другой сети. */
    data class WrongNetwork(val detected: Network) : RecipientError
}
