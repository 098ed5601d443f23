/*
 * Renders three settings screens in Compose: an About page, a list of open-source licenses, and a
 * reader for the full text of one license. The About page builds its attribution and import text
 * during composition from a fixed provider list, the price config's provider names and the Solana
 * network's derivation paths, joining the lists with locale-aware list formatting. Its external
 * links all go through a local open helper that shows a snackbar when openUrl reports failure. On
 * the licenses list, entries with bundled text go to the onOpenLicense callback and the others
 * open their url directly, while LicenseTextScreen reads a raw resource once per license and shows
 * it as selectable monospace text.
 */
package com.melrora.wallet.ui.settings

import android.icu.text.ListFormatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.CurrencyExchange
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.ui.common.MelroraLinks
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.common.openUrl
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.SectionHeader
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch
import kotlin.io.bufferedReader
import kotlin.io.readText
import kotlin.text.Charsets

/** FX-rate provider attribution, shown on its own line. */
private const val FX_ATTRIBUTION = "Rates By Exchange Rate API"
/**
 * Target of the FX attribution row; it is opened through the About screen's open helper, so a
 * failure shows the same snackbar as the other links.
 */
private const val FX_ATTRIBUTION_URL = "https://www.exchangerate-api.com"

/** Legacy Litecoin derivation path, shown in the import instructions. */
private const val LITECOIN_LEGACY_PATH = "m/44'/2'/0'/0/0"

/** Blockchain providers the kit reads chain data from, as attributed in the About screen. Pure data. */
private val BLOCKCHAIN_PROVIDERS = listOf(
    "mempool.space", "Blockstream", "PublicNode", "dRPC", "BNB Chain", "Defibit", "Tenderly",
    "Base", "Arbitrum", "Blockscout", "TronGrid", "XRPL Cluster", "Ripple",
    "Litecoin Space", "Atomic Wallet", "ZelCore",
    "Solana", "toncenter", "Tonapi", "TronStack", "BlockCypher",
)

/** FX-rate provider(s) the kit fetches from, derived from [PriceConfig.DEFAULT]. */
private val PRICE_PROVIDERS: List<String> get() = PriceConfig.DEFAULT.providerNames

/** The non-default Solana (Phantom) derivation path, formatted for the import instructions. */
private val SOLANA_PHANTOM_PATH: String
    get() = Networks.SOLANA.alternateDerivationPaths.firstOrNull()?.toString() ?: "m/44'/501'/0'/0'"

/** About: app logo, version, and the non-custodial promise. */
@Composable
fun AboutScreen(onBack: () -> Unit, onLicenses: () -> Unit) {
    // Captured here because the open helper below runs in click handlers, outside composition, and
    // openUrl needs a Context.
    val context = LocalContext.current
    // Read during composition, so a locale change recomposes and rebuilds the list formatter
    // remembered on this key.
    val locale = currentLocale()
    // Used both to choose the wordmark drawable and as the dark flag passed to openUrl.
    val dark = MelroraTheme.isDark
    // Remembered so the host state survives recomposition; a new instance each pass would drop a
    // snackbar that is on screen.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends, so it needs a coroutine; this scope is tied to the composition and is
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and cannot be called from the click
    // handler where the message is shown.
    val linkFailed = stringResource(R.string.error_link_open_failed)
    // Provider lists are joined with the current locale's list formatting.
    val listFormatter = remember(locale) { ListFormatter.getInstance(locale) }
    // The app name serves as the logo's accessible description.
    val appLogoDescription = stringResource(R.string.app_name)

    // Every external link on this screen goes through this helper, so all failed opens are
    // reported the same way.
    fun open(url: String) {
        // Only a false return from openUrl triggers the snackbar; a successful open leaves the
        // screen unchanged.
        if (!openUrl(context, url, dark)) {
            // Each failure launches its own coroutine; SnackbarHostState shows one snackbar at a
            // time, so repeated failed taps queue their messages.
            scope.launch { snackbarHostState.showSnackbar(linkFailed) }
        }
    }

    // The top inset is applied outside the scroll and the bottom inset inside it, so content can
    // scroll under the bottom inset while its last item still ends 24 dp above it.
    Scaffold(
        topBar = { BackTopAppBar(stringResource(R.string.about_title), onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding.exceptBottom())
                .verticalScroll(rememberScrollState())
                .contentWidth()
                .padding(bottom = padding.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Centred header block with the wordmark, version line and non-custodial statement,
            // separated by 12 dp spacers.
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Brand wordmark: light/dark variant picked from the live theme.
                Image(
                    painter = painterResource(
                        if (dark) R.drawable.brand_wallet_wordmark_dark
                        else R.drawable.brand_wallet_wordmark_light,
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .height(24.dp)
                        .semantics { contentDescription = appLogoDescription; heading() },
                )
                Spacer(Modifier.height(12.dp))
                // The version line is a format resource filled with two fixed arguments, a version
                // name and a build number.
                androidx.compose.material3.Text(
                    stringResource(R.string.settings_version, "0.1.0", "1"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                androidx.compose.material3.Text(
                    stringResource(R.string.about_non_custodial),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The website, support and bug report rows share the same supporting label and differ
            // only in the URL they open.
            LinkRow(
                icon = Icons.Rounded.Public,
                title = stringResource(R.string.about_website),
                supporting = MelroraLinks.SITE_LABEL,
                onClick = { open(MelroraLinks.SITE) },
            )
            LinkRow(
                icon = Icons.Rounded.SupportAgent,
                title = stringResource(R.string.about_support),
                supporting = MelroraLinks.SITE_LABEL,
                onClick = { open(MelroraLinks.SUPPORT) },
            )
            // The test tag lets UI tests find this row; no other link row on this screen has one.
            LinkRow(
                icon = Icons.Rounded.BugReport,
                title = stringResource(R.string.about_bug_report),
                supporting = MelroraLinks.SITE_LABEL,
                onClick = { open(MelroraLinks.BUG_REPORT) },
                modifier = Modifier.testTag("about_bug_report"),
            )
            // The provider names are formatted into translated sentences, so each translation
            // controls the surrounding wording; in an English locale a list of A, B and C formats
            // as "A, B, and C".
            SectionHeader(stringResource(R.string.about_data_sources), modifier = Modifier.padding(top = 16.dp))
            // BLOCKCHAIN_PROVIDERS is a fixed list, while PRICE_PROVIDERS is a getter that reads
            // PriceConfig.DEFAULT again on each recomposition.
            androidx.compose.material3.Text(
                stringResource(R.string.about_data_blockchain, listFormatter.format(BLOCKCHAIN_PROVIDERS)),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // Price providers are listed on their own line.
            androidx.compose.material3.Text(
                stringResource(R.string.about_data_prices, listFormatter.format(PRICE_PROVIDERS)),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // The attribution text is embedded in the title, and supporting is null, so the row
            // has no second line.
            LinkRow(
                icon = Icons.Rounded.CurrencyExchange,
                title = stringResource(R.string.about_data_fx_rates, FX_ATTRIBUTION),
                supporting = null,
                onClick = { open(FX_ATTRIBUTION_URL) },
            )
            // The Solana line names the network's default path and the alternate path, which falls
            // back to a fixed string when the network lists none; Litecoin uses the legacy
            // constant, and TON and XRP take no arguments.
            SectionHeader(stringResource(R.string.about_import_title), modifier = Modifier.padding(top = 16.dp))
            listOf(
                stringResource(
                    R.string.about_import_sol,
                    Networks.SOLANA.derivationPath.toString(),
                    SOLANA_PHANTOM_PATH,
                ),
                stringResource(R.string.about_import_ltc, LITECOIN_LEGACY_PATH),
                stringResource(R.string.about_import_ton),
                stringResource(R.string.about_import_xrp),
            ).forEach { line ->
                androidx.compose.material3.Text(
                    line,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            // This row navigates inside the app through onLicenses instead of opening a URL, so it
            // shows a forward arrow rather than the open-in-new icon that LinkRow uses.
            ListItem(
                modifier = Modifier.clickable(onClick = onLicenses),
                headlineContent = { androidx.compose.material3.Text(stringResource(R.string.about_licenses)) },
                leadingContent = { Icon(Icons.Rounded.Description, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
            )
        }
    }
}

/** A tappable About link row with an optional supporting line. */
@Composable
private fun LinkRow(icon: ImageVector, title: String, supporting: String?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes before clickable, so tags such as the bug report test tag apply
    // to the whole clickable row; a null supporting value passes null to ListItem, which then
    // leaves out the line instead of showing empty text.
    ListItem(
        modifier = modifier.clickable(onClick = onClick),
        headlineContent = { androidx.compose.material3.Text(title) },
        supportingContent = supporting?.let { { androidx.compose.material3.Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null) },
    )
}

/**
 * The open-source licenses this wallet ships, one row each. Rows with bundled license text open
 * [LicenseTextScreen]; the others open their external page.
 */
@Composable
fun LicensesScreen(onBack: () -> Unit, onOpenLicense: (OpenSourceLicense) -> Unit) {
    // Needed only for rows without bundled text, which open their url directly from the click
    // handler.
    val context = LocalContext.current
    val dark = MelroraTheme.isDark
    // Unlike the About screen, this Scaffold has no snackbar host, and the return value of openUrl
    // is not checked below.
    Scaffold(topBar = { BackTopAppBar(stringResource(R.string.about_licenses), onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding.exceptBottom())
                .verticalScroll(rememberScrollState())
                .contentWidth()
                .padding(bottom = padding.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                stringResource(R.string.about_licenses_intro),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )
            // Rows follow the enum's declaration order, so each new OpenSourceLicense entry gets a
            // row with no change here; tapping an entry with neither text nor url does nothing,
            // and the ONEST entry takes its supporting line from a string resource instead of its
            // license field.
            OpenSourceLicense.entries.forEach { source ->
                ListItem(
                    modifier = Modifier.clickable {
                        // Sources with bundled text open the in-app reader; the others fall back to
                        // their external page.
                        if (source.text != null) onOpenLicense(source)
                        else source.url?.let { openUrl(context, it, dark) }
                    },
                    headlineContent = { androidx.compose.material3.Text(source.component) },
                    supportingContent = {
                        androidx.compose.material3.Text(
                            if (source == OpenSourceLicense.ONEST) stringResource(R.string.about_font_onest) else source.license,
                        )
                    },
                    trailingContent = {
                        if (source.text != null) {
                            // The forward arrow marks in-app navigation to the reader and is
                            // decorative, so it has no content description.
                            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
                        } else {
                            // This icon has a description so that screen readers announce the row
                            // leaves the app.
                            Icon(
                                Icons.AutoMirrored.Rounded.OpenInNew,
                                contentDescription = stringResource(R.string.a11y_opens_in_browser),
                            )
                        }
                    },
                )
            }
        }
    }
}

/** One bundled license, in full, inside the app — a selectable monospace reader. */
@Composable
fun LicenseTextScreen(license: OpenSourceLicense, onBack: () -> Unit) {
    // Taken from the composition local so the read below uses the resources of the current
    // configuration.
    val resources = LocalResources.current
    // Remembered per license, so the raw resource is read only when the license changes, not on
    // every recomposition; the read happens synchronously during composition.
    val text = remember(license) {
        // The stream is decoded as UTF-8 and closed by use even if reading throws; a license
        // without bundled text gives an empty string, so the screen shows only the title.
        license.text?.let { resId -> resources.openRawResource(resId).bufferedReader(Charsets.UTF_8).use { it.readText() } }.orEmpty()
    }
    // The app bar title is the component name, and the license name appears as the first line of
    // the body.
    Scaffold(topBar = { BackTopAppBar(license.component, onBack) }) { padding ->
        SelectionContainer(modifier = Modifier.fillMaxSize().padding(padding.exceptBottom())) {
            // Wrapping the scroll column in SelectionContainer lets the whole text be selected and
            // copied; the bottom inset is padded inside the scroll so the final lines clear it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .contentWidth()
                    .padding(16.dp)
                    .padding(bottom = padding.calculateBottomPadding()),
            ) {
                androidx.compose.material3.Text(license.license, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                // Monospace keeps the column alignment and indentation of plain-text license
                // files.
                androidx.compose.material3.Text(text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
            }
        }
    }
}
