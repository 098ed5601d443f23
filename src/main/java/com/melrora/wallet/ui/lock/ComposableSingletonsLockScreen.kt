package com.melrora.wallet.ui.lock

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.theme.MelroraTheme

// ============ SLOT LAMBDAS ============

internal object ComposableSingletonsLockScreen {

// ===== slot: biometricsIcon =====
internal val biometricsIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Fingerprint,
        contentDescription = stringResource(R.string.biometrics_unlock_button),
    )
}

// ===== slot: brandMark =====
internal val brandMarkLambda: @Composable () -> Unit = {
    // In light mode the mark is tinted to onBackground; the dark variant is drawn as is.
    val dark = MelroraTheme.isDark
    Image(
        painter = painterResource(if (dark) R.drawable.brand_mark_on_dark else R.drawable.brand_mark),
        contentDescription = stringResource(R.string.a11y_logo),
        modifier = Modifier.height(48.dp),
        colorFilter = if (dark) null else ColorFilter.tint(MaterialTheme.colorScheme.onBackground),
    )
    Spacer(Modifier.height(24.dp))
}

// ===== slot: resetTitle =====
internal val resetTitleLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.reset_title),
        color = MaterialTheme.colorScheme.error,
    )
}

// ===== slot: cancel =====
internal val cancelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

// ===== slot: forgot =====
internal val forgotLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.passcode_forgot))
}

// ===== slot: forgotBody =====
internal val forgotBodyLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.passcode_forgot_body_reset_app))
}
}
