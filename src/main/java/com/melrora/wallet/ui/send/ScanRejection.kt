package com.melrora.wallet.ui.send

/**
 * Причина отказа в приёме отсканированного QR.
 */
sealed interface ScanRejection {
    /**
     * Carries no details. Among these rejections only TagConflict holds data.
     */
    data object Unsupported : ScanRejection

    /** Тег X-адреса конфликтует с тегом запроса. */
    data class TagConflict(val xAddressTag: Long?) : ScanRejection

    /** Solana Pay-запрос с memo. */
    data object SolanaPayMemo : ScanRejection

    data object Expired : ScanRejection
}
