package com.melrora.wallet.ui.assets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.SectionHeader

/**
 * Each of these vals holds one lambda instance that is reused on every recomposition.
 * stringResource runs inside the lambda, so text is looked up again whenever it composes.
 */
internal val addCustomTokenIcon: @Composable (() -> Unit) = @Composable {
                    Icon(
                        Icons.Rounded.Add,
                        contentDescription = stringResource(R.string.a11y_add_custom_token),
                    )
            }

internal val searchPlaceholderText: @Composable (() -> Unit) = @Composable {
                // One line with an ellipsis keeps a long placeholder from growing the search
                // field's height.
                Text(
                    stringResource(R.string.asset_manage_search_placeholder),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

internal val searchIcon: @Composable (() -> Unit) = @Composable {
                // A null description makes screen readers skip this icon as decorative.
                Icon(Icons.Rounded.Search, contentDescription = null)
            }

internal val clearSearchIcon: @Composable (() -> Unit) = @Composable {
                            // Unlike searchIcon, this icon carries a description so it is
                            // announced to screen readers.
                            Icon(
                                Icons.Rounded.Close,
                                contentDescription = stringResource(R.string.a11y_clear_search),
                            )
                    }

internal val allNetworksText: @Composable () -> Unit = @Composable { Text(stringResource(R.string.asset_manage_all_networks)) }

internal val hideZeroText: @Composable () -> Unit = @Composable { Text(stringResource(R.string.asset_manage_hide_zero)) }

internal val hideZeroFooterText: @Composable () -> Unit = @Composable { Text(stringResource(R.string.asset_manage_hide_zero_footer)) }

/**
 * The LazyItemScope receiver lets this be passed only as item content inside a lazy list.
 */
internal val availableSectionHeader: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            SectionHeader(
                                stringResource(R.string.asset_manage_section_available),
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }

internal val customSectionHeader: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            SectionHeader(
                                stringResource(R.string.asset_manage_section_custom),
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }

internal val customEmptyText: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            // Its 16.dp horizontal and 4.dp vertical padding match the detected
                            // banner's.
                            Text(
                                text = stringResource(R.string.asset_manage_custom_empty),
                                style =
                                    MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier =
                                    Modifier.padding(
                                        horizontal = 16.dp,
                                        vertical = 4.dp,
                                    ),
                            )
                        }

internal val detectedSection: @Composable (LazyItemScope.() -> Unit) =
                        @Composable {
                            // The top padding sits on the Column, so the header and banner keep no
                            // gap between them.
                            Column(
                                modifier =
                                    Modifier.padding(
                                        top = 8.dp,
                                    ),
                            ) {
                                SectionHeader(
                                    stringResource(
                                        R.string.asset_manage_section_detected,
                                    ),
                                )
                                // Both text arguments are Strings passed by position, so swapping
                                // them still compiles. Their order must follow Banner's parameter
                                // order, not the order they appear on screen.
                                Banner(
                                    stringResource(
                                        R.string.asset_detected_spam_body,
                                    ),
                                    Modifier.padding(
                                        horizontal = 16.dp,
                                        vertical = 4.dp,
                                    ),
                                    BannerTone.WARNING,
                                    stringResource(
                                        R.string.asset_detected_body,
                                    ),
                                )
                            }
                        }

internal val hiddenSectionHeader: @Composable (LazyItemScope.() -> Unit) =
                                    @Composable {
                                        SectionHeader(
                                            stringResource(
                                                R.string.asset_detected_hidden_title,
                                            ),
                                            modifier = Modifier.padding(top = 8.dp),
                                        )
                                    }

internal val addCustomButtonContent: @Composable (RowScope.() -> Unit) =
            @Composable {
                // The description is null because the Text beside it already names the action, so
                // a screen reader does not announce it twice.
                Icon(Icons.Rounded.Add, contentDescription = null)
                // The RowScope receiver lays the icon, this 8.dp gap and the label out side by
                // side.
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.asset_manage_add_custom))
            }
