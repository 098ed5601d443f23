package com.melrora.wallet.ui.send

/**
 * Outcome of reading a payment URI; only Ok carries a payment.
 */
sealed interface PaymentUriResult {
    data class Ok(val payment: ScannedPayment) : PaymentUriResult

    data object Unsupported : PaymentUriResult

    data object Expired : PaymentUriResult

    /** Платёжная ссылка другой сети. */
    data object WrongNetwork : PaymentUriResult

    /** Solana Pay-запрос с memo. */
    data object SolanaPayMemo : PaymentUriResult
}
