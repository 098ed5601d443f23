package com.melrora.wallet.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import com.melrora.wallet.R
import com.melrora.wallet.ui.adaptive.DetailPlaceholder

object `ComposableSingletons$WalletNavHostKt` {

    /**
     * The back stack entry is ignored; each detail placeholder shows just a fixed string.
     */
    private val `lambda$1331765873`: @Composable ((NavBackStackEntry) -> Unit) = {
        DetailPlaceholder(
            stringResource(id = R.string.home_detail_placeholder),
        )
    }

    private val `lambda$127664456`: @Composable ((NavBackStackEntry) -> Unit) = {
        DetailPlaceholder(
            stringResource(id = R.string.activity_detail_placeholder),
        )
    }

    /**
     * Icon size and gap come from ButtonDefaults so the icon and label line up like a standard
     * Material button with icon.
     */
    private val `lambda$188770381`: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(size = ButtonDefaults.IconSize),
        )
        Spacer(modifier = Modifier.width(width = ButtonDefaults.IconSpacing))
        Text(text = stringResource(id = R.string.a11y_add_custom_token))
    }

    private val `lambda$472580201`: @Composable ((NavBackStackEntry) -> Unit) = {
        DetailPlaceholder(
            stringResource(id = R.string.settings_detail_placeholder),
        )
    }

    private val `lambda$1162411691`: @Composable ((NavBackStackEntry) -> Unit) = {
        DetailPlaceholder(
            stringResource(id = R.string.settings_address_book_detail_placeholder),
        )
    }

    /**
     * Each getter returns the same stored lambda on every call.
     */
    fun `getLambda$_1331765873$app_debug`() = `lambda$1331765873`

    fun `getLambda$_127664456$app_debug`() = `lambda$127664456`

    fun `getLambda$_188770381$app_debug`() = `lambda$188770381`

    fun `getLambda$_472580201$app_debug`() = `lambda$472580201`

    fun `getLambda$_1162411691$app_debug`() = `lambda$1162411691`
}
