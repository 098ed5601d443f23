package com.melrora.wallet.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.R
import com.melrora.wallet.ui.theme.MelroraTheme

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A network's own bundled icon resource, or null when it has no icon. */
fun networkIconRes(network: Network): Int? = when (network.iconKey) {
    "arbitrum" -> R.drawable.ic_network_arbitrum
    "base" -> R.drawable.ic_network_base
    "ton" -> R.drawable.ic_network_ton
    "bitcoin" -> R.drawable.ic_currency_btc
    "ethereum" -> R.drawable.ic_currency_eth
    "solana" -> R.drawable.ic_currency_sol
    "bsc" -> R.drawable.ic_currency_bnb
    "polygon" -> R.drawable.ic_currency_pol
    "litecoin" -> R.drawable.ic_currency_ltc
    "tron" -> R.drawable.ic_currency_trx
    "xrp" -> R.drawable.ic_currency_xrp
    "dogecoin" -> R.drawable.ic_currency_doge
    else -> null
}

/**
 * The bundled coin vector for [iconKey], or null. It ignores [Asset.isToken], so callers that must not
 * show a coin vector for a token guard with `!asset.isToken`.
 */
fun currencyIconRes(iconKey: String?): Int? = when (iconKey) {
    "btc" -> R.drawable.ic_currency_btc
    "eth" -> R.drawable.ic_currency_eth
    "sol" -> R.drawable.ic_currency_sol
    "bnb" -> R.drawable.ic_currency_bnb
    "pol" -> R.drawable.ic_currency_pol
    "trx" -> R.drawable.ic_currency_trx
    "ltc" -> R.drawable.ic_currency_ltc
    "doge" -> R.drawable.ic_currency_doge
    "xrp" -> R.drawable.ic_currency_xrp
    "ton" -> R.drawable.ic_currency_ton
    "usdt" -> R.drawable.ic_currency_usdt
    "usdc" -> R.drawable.ic_currency_usdc
    else -> null
}

/**
 * Whether [asset] gets a network badge: tokens always do; native coins only when their network icon
 * differs from their coin icon.
 */
fun needsNetworkBadge(asset: Asset): Boolean =
    asset.isToken || networkIconRes(asset.network) != currencyIconRes(asset.iconKey)

/**
 * The bundled logo path for [asset] under `token-logos/`, with the stored `logos/` prefix removed,
 * or null when the asset has no logo path.
 */
private fun logoAssetPath(asset: Asset): String? {
    // With no stored logo path nothing is loaded, and the glyph falls straight to the letter
    // avatar.
    val stored = asset.logoPath ?: return null
    // For example, "logos/usdt.png" becomes "token-logos/usdt.png". A path without the prefix is
    // kept whole and just gets the folder prepended.
    return "token-logos/" + stored.removePrefix("logos/")
}

/**
 * The asset (currency) icon — a bundled coin glyph for native coins, else the token's bundled logo,
 * else a neutral letter avatar — with that asset's [Network] mark overlaid at the bottom-end, ringed
 * in [ringColor]. The network badge is shown whenever [showNetworkBadge] is set, by default when
 * [needsNetworkBadge] says so.
 */
@Composable
fun CurrencyIcon(
    asset: Asset,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    showNetworkBadge: Boolean = needsNetworkBadge(asset),
    describeNetwork: Boolean = false,
    ringColor: Color = MaterialTheme.colorScheme.surface,
) {
    // The Box doesn't clip, so the badge's 2dp offset lets it hang past the avatar's bottom-end
    // corner instead of being cut off.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.TopStart) {
        AssetGlyph(asset, size)
        if (showNetworkBadge) {
            // At the default 40dp avatar the badge is 16.8dp, and the border ring is drawn inside
            // that size.
            NetworkIcon(
                network = asset.network,
                // Badge is 42% of the avatar.
                size = size * 0.42f,
                contentDescription = if (describeNetwork) {
                    stringResource(R.string.a11y_network_badge, asset.network.displayName)
                } else {
                    // A null description keeps the badge silent to TalkBack.
                    null
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 2.dp, y = 2.dp)
                    .border(1.5.dp, ringColor, CircleShape),
            )
        }
    }
}

/**
 * The avatar glyph for [asset]: a bundled native-coin vector, else the token's logo (loaded off the
 * main thread through [LogoCache]). Anything still loading or missing falls back to a letter avatar.
 */
@Composable
private fun AssetGlyph(asset: Asset, size: Dp) {
    // A token never uses a coin vector, even when its icon key matches a coin.
    val coinIcon = currencyIconRes(asset.iconKey).takeIf { !asset.isToken }
    // Returning here means native coins never touch LogoCache or start a load.
    if (coinIcon != null) {
        Image(
            painter = painterResource(coinIcon),
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
        )
        return
    }
    val path = logoAssetPath(asset)
    // The context is read here during composition, because composition locals can't be read inside
    // the producer coroutine.
    val context = LocalContext.current
    // Start from an already cached bitmap; only load on IO when there is none.
    val cached = if (path != null) LogoCache.bitmaps[path] else null
    // The state is remembered once per call site and seeded with the cached bitmap, so a cache hit
    // draws the logo on the first frame. The `value == null` check then skips the IO load.
    val logo by produceState(initialValue = cached, path) {
        value = cached
        if (path != null && value == null) {
            // If the load yields null, the state stays null and the letter avatar remains.
            value = withContext(Dispatchers.IO) { LogoCache.load(context, path) }
        }
    }
    // Copying the delegated state into a local val lets the null check smart-cast it.
    val bitmap = logo
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        LetterAvatar(symbol = asset.symbol, size = size)
    }
}

/** Neutral disc with the symbol's leading letter — the fallback when no icon is available. */
@Composable
fun LetterAvatar(symbol: String, size: Dp, modifier: Modifier = Modifier) {
    // The leading letter up-cased so `usdc` and `USDC` share one avatar; falls back to "?" for an
    // empty symbol. `codePointAt` keeps a surrogate-pair first letter intact, where a
    // UTF-16 char slice would strand a lone high surrogate.
    val letter = symbol.trim().takeIf { it.isNotEmpty() }
        ?.let { String(Character.toChars(it.codePointAt(0))).uppercase(Locale.ROOT) }
        ?: "?"
    // Converting from Dp keeps the letter at 42% of the disc, e.g. 16.8dp on a 40dp disc, whatever
    // the user's font scale.
    val fontSize = with(LocalDensity.current) { (size * 0.42f).toSp() }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // A single line keeps a wide glyph from wrapping inside the fixed-size disc.
        Text(
            text = letter,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * A network mark — the bundled icon where [networkIconRes] has one, a letter avatar otherwise. Pass
 * [contentDescription] when the mark stands alone (a chip label); leave it null when the text beside it
 * already names the network, so TalkBack doesn't read it twice.
 */
@Composable
fun NetworkIcon(
    network: Network,
    size: Dp = 24.dp,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // The network icon comes from the network's own key, not from the asset's icon key.
    val icon = networkIconRes(network)
    if (icon != null) {
        Image(
            painter = painterResource(icon),
            contentDescription = contentDescription,
            modifier = modifier.size(size).clip(CircleShape),
        )
    } else {
        // Networks without a bundled icon show the first letter of their short name.
        LetterAvatar(symbol = network.shortName, size = size, modifier = modifier)
    }
}

@Preview(name = "CurrencyIcon")
@Composable
private fun CurrencyIconPreview() {
    MelroraTheme(darkTheme = false, dynamicColor = false) {
        Surface {
            // Every native asset comes first, then only the token entries of LEGACY_DEFAULT, then one
            // icon per network, all in a single top-aligned row.
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                content = {
                    (Assets.natives + Assets.LEGACY_DEFAULT.filter { it.isToken }).forEach { asset ->
                        CurrencyIcon(asset, Modifier.padding(end = 12.dp))
                    }
                    Networks.all.forEach { network ->
                        NetworkIcon(network, modifier = Modifier.padding(end = 4.dp))
                    }
                }
            )
        }
    }
}
