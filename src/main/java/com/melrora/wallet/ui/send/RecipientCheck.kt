package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.xrp.XrpRecipient

/**
 * Результат проверки ввода получателя. [error] — критическая ошибка, [warnings] —
 * предупреждения. [address] — адрес, прошедший проверку; null, пока ввод некорректен
 * или пуст. [xrp] — данные получателя XRP; на прочих сетях null.
 */
data class RecipientCheck(
    val address: String?,
    val error: RecipientError?,
    val warnings: Set<RecipientWarning>,
    val xrp: XrpRecipient? = null,
)
