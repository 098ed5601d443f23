package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.TonApi
import com.melrora.wallet.kit.chains.TonApiKind

/** Run [primary] on Toncenter v3 APIs and [fallback] on any other kind. */
internal suspend fun selectReadApi(
    api: TonApi,
    primary: suspend (TonApi) -> Any?,
    fallback: (suspend (TonApi) -> Any?)?,
): Any? {
    // Any kind other than Toncenter v3 needs a fallback; a null one throws.
    if (api.kind == TonApiKind.TONCENTER_V3) return primary(api)

    return fallback!!(api)
}
