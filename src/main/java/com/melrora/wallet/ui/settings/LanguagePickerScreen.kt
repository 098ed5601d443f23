/*
 * Shows a scrollable radio list of languages under a top bar with a back action. The list is one
 * follow-system row followed by every AppLanguage. The selected row comes from the store value
 * read once on first composition. Tapping a different row writes its tag and recreates the
 * activity, which rebuilds this screen with the new selection.
 */
package com.melrora.wallet.ui.settings

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.data.AppLanguage
import com.melrora.wallet.data.AppLanguageStore
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.components.BackTopAppBar

/**
 * The Language sub-screen.
 *
 * The first row (a `null` language) follows the system locale; the rest list [AppLanguage.entries].
 * Picking one stores it through [AppLanguageStore] and recreates the activity so the new locale
 * is applied.
 */
@Composable
fun LanguagePickerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // May be null when no activity hosts the composition; the choice is then still stored, but
    // nothing is recreated.
    val activity = LocalActivity.current
    // The stored language at the time the screen is opened.
    val current = remember { AppLanguageStore.current(context) }

    // Top and side insets are applied outside the scroll, while the bottom inset is padding inside
    // the scrolled content, so the last row can scroll clear of it. selectableGroup marks the rows
    // as one radio group for accessibility.
    Scaffold(
        topBar = { BackTopAppBar(title = stringResource(R.string.settings_language_title), onBack = onBack) },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding.exceptBottom())
                    .verticalScroll(rememberScrollState())
                    .contentWidth()
                    .padding(bottom = padding.calculateBottomPadding())
                    .selectableGroup(),
        ) {
            Text(
                text = stringResource(R.string.settings_language_footer),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp),
            )
            (listOf<AppLanguage?>(null) + AppLanguage.entries).forEach { lang ->
                val onClick =
                    remember(lang, context, activity) {
                        {
                            // Re-selecting the current language does nothing.
                            if (lang != current) {
                                // The follow-system row has a null lang, so it stores a null tag.
                                AppLanguageStore.setStoredTag(context, lang?.tag)
                                // This restart is needed because `current` is remembered once and
                                // never re-read, so without it the radio mark would not move.
                                activity?.recreate()
                            }
                        }
                    }
                // The RadioButton has a null onClick so the whole row is the single tap and
                // accessibility target, through selectable.
                ListItem(
                    headlineContent = { Text(stringResource(languageNameRes(lang))) },
                    trailingContent = { RadioButton(selected = lang == current, onClick = null) },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .selectable(selected = lang == current, onClick = onClick, role = Role.RadioButton),
                )
            }
        }
    }
}
