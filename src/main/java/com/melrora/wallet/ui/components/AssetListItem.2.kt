package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.session.Holding

import java.math.BigDecimal
import java.math.BigInteger

private val assetListItemContent: @Composable () -> Unit = @Composable {
    Column {
        // A fully priced holding: price, fiat value and 24h change set, priceError null.
        Holding(
            asset = Assets.BTC,
            balanceAtomic = BigInteger("1523400"),
            priceError = null,
            price = BigDecimal("83965"),
            fiatValue = BigDecimal("1279.13"),
            change24hPct = BigDecimal("-0.24"),
        ).also { AssetListItem(holding = it, fiatCurrency = FiatCurrency.USD, isFirst = false, onClick = { }) }
        // A price lookup that failed offline: priceError is set and every price field stays null.
        Holding(
            asset = Assets.USDT_TRC20,
            balanceAtomic = BigInteger("98500000"),
            priceError = WalletError.Offline,
            price = null,
            fiatValue = null,
            change24hPct = null,
        ).also { AssetListItem(holding = it, fiatCurrency = FiatCurrency.USD, isFirst = false, onClick = { }) }
        // Neither a price nor an error, so the row is shown with the price still unknown.
        Holding(
            asset = Assets.ETH,
            balanceAtomic = BigInteger("420000000000000000"),
            priceError = null,
            price = null,
            fiatValue = null,
            change24hPct = null,
        ).also {
            // Only this last row passes isFirst = true, so the flag's look is shown apart from
            // list order.
            AssetListItem(
                holding = it,
                fiatCurrency = FiatCurrency.USD,
                isFirst = true,
                onClick = { },
            )
        }
    }
}

private val assetListItemSurface: @Composable () -> Unit = @Composable {
    Surface(content = assetListItemContent)
}
