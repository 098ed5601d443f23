package com.melrora.wallet.kit.wallets

/** Id callback that does nothing and yields no result. */
internal suspend fun ignoreId(id:String):Unit? = null
