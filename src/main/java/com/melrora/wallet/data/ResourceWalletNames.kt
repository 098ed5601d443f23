package com.melrora.wallet.data

import android.content.Context
import com.melrora.wallet.R
import com.melrora.wallet.kit.wallets.WalletNameDefaults
import java.text.NumberFormat

/**
 * Wallet naming backed by localized string resources: a name for the main wallet and numbered
 * default names.
 */
class ResourceWalletNames(
    context: Context,
) : WalletNameDefaults {
    /**
     * Only the application context is kept.
     */
    private val appContext = context.applicationContext

    /**
     * Wrapped on each call rather than cached.
     */
    private fun localized(): Context = AppLanguageStore.wrap(appContext)

    override val first: String
        get() = localized().getString(R.string.common_wallet_main_name)

    override fun numbered(number: Int): String {
        val context = localized()
        // Formats with the wrapped locale, for example 1234 as "1,234" under English.
        val formatted = NumberFormat.getIntegerInstance(context.resources.configuration.locales[0]).format(number)
        return context.getString(R.string.common_wallet_default_name, formatted)
    }
}
