package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.service.RecipientState
import com.melrora.wallet.kit.service.SendRule

/**
 * Правило получателя по его состоянию в сети.
 */
object RecipientStateRules {
    /** Блокирующее правило по состоянию получателя или null (отправка разрешена). */
    fun blocking(state: RecipientState?): SendRule? = when (state) {
        // Получатель XRP без авторизации депозита.
        is RecipientState.Xrp ->
            if (!state.depositAuthorized) SendRule.DEPOSIT_NOT_AUTHORIZED else null

        // Получатель Solana – токен-аккаунт или программа.
        is RecipientState.Solana -> when {
            // The token-account check comes first, so its rule wins when the program flag is also
            // set. Only one rule is returned.
            state.tokenAccount -> SendRule.SOLANA_RECIPIENT_TOKEN_ACCOUNT
            state.program -> SendRule.SOLANA_RECIPIENT_PROGRAM
            else -> null
        }

        // Замороженный кошелёк получателя TON.
        is RecipientState.Ton -> if (state.frozen) SendRule.TON_RECIPIENT_FROZEN else null

        // Состояние неизвестно – не блокируем.
        null, RecipientState.None -> null
    }
}
