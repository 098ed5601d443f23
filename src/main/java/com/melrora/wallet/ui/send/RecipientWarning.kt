package com.melrora.wallet.ui.send

/** Предупреждение о получателе; в отличие от [RecipientCheck.error] не блокирует. */
enum class RecipientWarning {
    /** Получатель – адрес этого же кошелька. */
    OWN_ADDRESS,

    /** Получатель – контракт токена этой сети. */
    TOKEN_CONTRACT,
}
