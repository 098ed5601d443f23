/*
 * Renders the first onboarding page inside a Scaffold whose only extra slot is a snackbar host.
 * The page shows a logo that depends on the theme, a headline and subtitle, three titled points,
 * two buttons that hand control to onCreate or onImport, and a closing note. The caller owns the
 * walletRemoved flag. The screen reports the flag back through onWalletRemovedShown and shows the
 * reset notice in a snackbar. WelcomePoint draws each point from a pair of string resource ids, so
 * the text of the points lives only in resources.
 */
package com.melrora.wallet.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.Dimens
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.SecondaryButton
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

/**
 * First onboarding page: the brand, three selling points, and the choice between creating and
 * importing a wallet. After an app reset ([walletRemoved]) it shows a one-time snackbar.
 */
@Composable
fun WelcomeScreen(
    onCreate: () -> Unit,
    onImport: () -> Unit,
    walletRemoved: Boolean = false,
    onWalletRemovedShown: () -> Unit = {},
) {
    // Remembered so the same host survives recomposition; a fresh host would drop a snackbar that
    // is showing.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource is composable and cannot be called from
    // the effect's coroutine.
    val removedText = stringResource(R.string.reset_done)
    // Keyed on the flag, so the effect runs on first composition and again on each change. A false
    // value does nothing; a true one triggers the notice.
    LaunchedEffect(walletRemoved) {
        if (walletRemoved) {
            // Consumed first, so the notice shows once. The snackbar runs in the composition's
            // scope, because consuming it restarts this effect.
            onWalletRemovedShown()
            scope.launch { snackbar.showSnackbar(removedText) }
        }
    }
    // The Scaffold's content padding is applied before verticalScroll, so the scrolling column
    // stays inside the insets the Scaffold reports.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .contentWidth()
                .padding(horizontal = Dimens.margin, vertical = 24.dp),
        ) {
            // In dark theme the dedicated on-dark artwork is drawn untinted. In light theme the
            // regular mark is tinted with onBackground, so its colour follows the theme.
            val dark = MelroraTheme.isDark
            Image(
                painter = painterResource(if (dark) R.drawable.brand_mark_on_dark else R.drawable.brand_mark),
                contentDescription = stringResource(R.string.a11y_logo),
                modifier = Modifier.height(48.dp),
                colorFilter = if (dark) null else ColorFilter.tint(MaterialTheme.colorScheme.onBackground),
            )
            Spacer(Modifier.height(32.dp))
            // Marked as a heading so screen-reader users can jump to it.
            Text(
                text = stringResource(R.string.welcome_headline),
                style = MelroraTheme.brandType.onboardingHeadline,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.welcome_subtitle),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Dimens.sectionGap))
            // The three points are drawn in this order; each one is a title over a muted body.
            WelcomePoint(R.string.welcome_point_keys_title, R.string.welcome_point_keys_body)
            WelcomePoint(R.string.welcome_point_networks_title, R.string.welcome_point_networks_body)
            WelcomePoint(R.string.welcome_point_privacy_title, R.string.welcome_point_privacy_body)
            Spacer(Modifier.height(Dimens.sectionGap))
            // Create is the primary action and import the secondary one. Each button only invokes
            // its callback, so the caller decides where navigation goes.
            PrimaryButton(stringResource(R.string.welcome_create_button), onCreate)
            Spacer(Modifier.height(12.dp))
            SecondaryButton(stringResource(R.string.welcome_import_button), onImport)
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.welcome_custody_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Takes string resource ids rather than text and resolves both during composition, so the text
 * follows the current locale.
 */
@Composable
private fun WelcomePoint(title: Int, body: Int) {
    // Each point gets 8dp of vertical padding, which puts 16dp between two consecutive points.
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
